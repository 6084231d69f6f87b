package kd.bos.util;

/** Stand-in of the host platform: plain, only the members the plug-ins call. */
public class StringUtils {

    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }
}
