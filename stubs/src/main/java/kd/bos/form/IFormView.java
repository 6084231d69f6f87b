package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

/** Stand-in of the host platform: plain, only the members the plug-ins call. */
public interface IFormView {

    String getEntityId();

    IDataModel getModel();

    IFormView getParentView();

    Control getControl(String key);

    void setEnable(Boolean enable, String... keys);

    void setVisible(Boolean visible, String... keys);

    void showTipNotification(String message);

    void updateView();

    void updateView(String key, int row);

    void showForm(MobileFormShowParameter parameter);
}
