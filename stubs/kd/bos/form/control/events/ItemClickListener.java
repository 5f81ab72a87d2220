// Stands in for the host platform: told of clicks on the items of a toolbar or tab page.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ItemClickListener {

    default void itemClick(EventObject evt) {
    }
}
