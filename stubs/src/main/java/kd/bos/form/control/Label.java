package kd.bos.form.control;

/** Stand-in of the host platform: plain, only the members the plug-ins call. */
public class Label extends Control {

    private String text = "";

    public Label(String key) {
        super(key);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
