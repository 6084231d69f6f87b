package kd.bos.logging;

/** Stand-in of the host platform: plain, only the members the plug-ins call. */
public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log(type.getSimpleName());
    }
}
