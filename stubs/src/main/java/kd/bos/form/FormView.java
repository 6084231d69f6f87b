package kd.bos.form;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.BillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Stand-in of the host platform: the view of a bill form over its model, with the controls its
 * layout declares. What it is told is kept in the model's "told" list.
 */
public class FormView implements IFormView {

    private final String entityId;
    private final BillModel model;
    private final Map<String, Control> controls = new HashMap<>();
    private final IFormView parentView;

    public FormView(String entityId, BillModel model, IFormView parentView, Control... controls) {
        this.entityId = entityId;
        this.model = model;
        this.parentView = parentView;
        Arrays.stream(controls).forEach(control -> this.controls.put(control.getKey(), control));
    }

    /** Hands the plug-in this view and lets it register its listeners. */
    public <T extends AbstractFormPlugin> T addPlugin(T plugin) {
        plugin.setView(this);
        plugin.registerListener(new EventObject(this));
        return plugin;
    }

    private void tell(String what, Object... args) {
        model.told.add(what + " " + Arrays.deepToString(args));
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public Control getControl(String key) {
        return controls.get(key);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        tell("setEnable", enable, keys);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        tell("setVisible", visible, keys);
    }

    @Override
    public void showTipNotification(String message) {
        tell("tip", message);
    }

    @Override
    public void updateView() {
        tell("updateView");
    }

    @Override
    public void updateView(String key, int row) {
        tell("updateView", key, row);
    }

    /**
     * Only the form id, show type and action id are written to the told list. No form opens,
     * whereas the platform's view shows the form, and nothing closes it or calls the plug-in back.
     */
    @Override
    public void showForm(MobileFormShowParameter parameter) {
        tell("showForm", parameter.getFormId(), parameter.getOpenStyle().getShowType(), parameter.getCloseCallBack().getActionId());
    }
}
