package kd.bos.form;

/** Stand-in of the host platform: plain, only the members the plug-ins call. */
public enum ShowType {
    Floating
}
