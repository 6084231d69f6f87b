/*
 * Holds a form id, close callback and open style; nothing here opens a form.
 */
package kd.bos.form;

/** Stand-in of the host platform: plain, only the members the plug-ins call. */
public class MobileFormShowParameter {

    private final OpenStyle openStyle = new OpenStyle();
    private String formId;
    private CloseCallBack closeCallBack;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public static class OpenStyle {

        private ShowType showType;

        public ShowType getShowType() {
            return showType;
        }

        public void setShowType(ShowType showType) {
            this.showType = showType;
        }
    }
}
