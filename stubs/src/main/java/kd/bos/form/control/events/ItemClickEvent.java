package kd.bos.form.control.events;

import java.util.EventObject;

/** Stand-in of the host platform: plain, only the members the plug-ins call. */
public class ItemClickEvent extends EventObject {

    private final String itemKey;

    public ItemClickEvent(Object source, String itemKey, String operationKey) {
        super(source);
        this.itemKey = itemKey;
    }

    public String getItemKey() {
        return itemKey;
    }
}
