package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.MainEntityType;

/** Stand-in of the host platform: plain, only the members the plug-ins call. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final MainEntityType rowType;

    public DynamicObjectCollection() {
        this(new MainEntityType("entry"));
    }

    public DynamicObjectCollection(MainEntityType rowType) {
        this.rowType = rowType;
    }

    /** Adds a row whose seq (1-based) is its place. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        add(row);
        row.set("seq", size());
        return row;
    }
}
