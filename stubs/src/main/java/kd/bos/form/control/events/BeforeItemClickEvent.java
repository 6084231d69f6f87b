package kd.bos.form.control.events;

/** Stand-in of the host platform: plain, only the members the plug-ins call. */
public class BeforeItemClickEvent extends BeforeClickEvent {

    private final String itemKey;

    public BeforeItemClickEvent(Object source, String itemKey) {
        super(source);
        this.itemKey = itemKey;
    }

    public String getItemKey() {
        return itemKey;
    }
}
