package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickEvent;

/** Stand-in of the host platform: a toolbar; a click on an item reaches its listeners. */
public class Toolbar extends Control {

    private final List<String> clicked = new ArrayList<>();

    public Toolbar(String key) {
        super(key);
    }

    public void itemClick(String itemKey, String operationKey) {
        clicked.add(itemKey);
        getListeners().forEach(plugin -> plugin.itemClick(new ItemClickEvent(this, itemKey, operationKey)));
    }

    public List<String> getClicked() {
        return clicked;
    }
}
