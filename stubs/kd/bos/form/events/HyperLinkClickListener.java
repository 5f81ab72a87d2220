// Stands in for the host platform: told of clicks on the hyperlink cells of an entry.
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent evt);
}
