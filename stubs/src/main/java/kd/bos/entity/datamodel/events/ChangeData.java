package kd.bos.entity.datamodel.events;

/** Stand-in of the host platform: plain, only the members the plug-ins call. */
public class ChangeData {

    private final Object newValue;

    public ChangeData(Object newValue) {
        this.newValue = newValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
