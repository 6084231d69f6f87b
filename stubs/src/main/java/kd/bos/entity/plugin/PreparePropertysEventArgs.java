package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/** Stand-in of the host platform: plain, only the members the plug-ins call. */
public class PreparePropertysEventArgs {

    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
