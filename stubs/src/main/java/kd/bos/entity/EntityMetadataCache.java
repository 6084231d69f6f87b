package kd.bos.entity;

/** Stand-in of the host platform: plain, only the members the plug-ins call. */
public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String name) {
        return new MainEntityType(name);
    }
}
