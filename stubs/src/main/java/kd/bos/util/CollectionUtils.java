package kd.bos.util;

import java.util.Collection;

/** Stand-in of the host platform: plain, only the members the plug-ins call. */
public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }
}
