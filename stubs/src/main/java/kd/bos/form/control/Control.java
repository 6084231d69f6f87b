package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Stand-in of the host platform: a control of a form layout, with the plug-ins listening to it. */
public class Control {

    private final String key;
    private final List<AbstractFormPlugin> listeners = new ArrayList<>();

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public List<AbstractFormPlugin> getListeners() {
        return listeners;
    }
}
