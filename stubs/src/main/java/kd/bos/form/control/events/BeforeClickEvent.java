package kd.bos.form.control.events;

import java.util.EventObject;

/** Stand-in of the host platform: plain, only the members the plug-ins call. */
public class BeforeClickEvent extends EventObject {

    private boolean cancel;

    public BeforeClickEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
