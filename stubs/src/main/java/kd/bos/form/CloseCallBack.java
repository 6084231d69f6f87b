package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Stand-in of the host platform: whom to call back, and with which action id, when a form closes. */
public class CloseCallBack {

    private final AbstractFormPlugin plugin;
    private final String actionId;

    public CloseCallBack(AbstractFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public AbstractFormPlugin getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
