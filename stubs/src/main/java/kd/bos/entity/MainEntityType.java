package kd.bos.entity;

/** Stand-in of the host platform: plain, only the members the plug-ins call. */
public class MainEntityType {

    private final String name;

    public MainEntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
