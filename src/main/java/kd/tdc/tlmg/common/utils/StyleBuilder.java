package kd.tdc.tlmg.common.utils;

import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;

/**
 * Builds the style of a control: createStyleBuilder().withMargin(...).build().
 */
public class StyleBuilder {

    private final Style style = new Style();

    public static StyleBuilder createStyleBuilder() {
        return new StyleBuilder();
    }

    /**
     * Sets the margins, each as a CSS length such as "4px".
     */
    public StyleBuilder withMargin(String top, String right, String bottom, String left) {
        Margin margin = new Margin();
        margin.setTop(top);
        margin.setRight(right);
        margin.setBottom(bottom);
        margin.setLeft(left);
        style.setMargin(margin);
        return this;
    }

    public Style build() {
        return style;
    }
}
