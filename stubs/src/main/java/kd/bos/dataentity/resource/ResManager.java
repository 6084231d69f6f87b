package kd.bos.dataentity.resource;

/** Stand-in of the host platform: one language, so a resource is its own text. */
public class ResManager {

    public static String loadKDString(String text, String key, String module, Object... args) {
        return text;
    }
}
