package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Stand-in of the host platform: the action id a form is closed with. */
public class CloseCallBack {

    private final String actionId;

    /** The plug-in is called back by whoever closes the form. */
    public CloseCallBack(AbstractFormPlugin plugin, String actionId) {
        this.actionId = actionId;
    }

    public String getActionId() {
        return actionId;
    }
}
