/*
 * Works straight on one bill record, with no events and no metadata. An entry is found by
 * searching the head's collections and then their rows' collections for the key. A field's entry
 * is the first collection with a row that holds it, so a field absent from every row cannot be
 * reached by row index.
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Stand-in of the host platform: the data model of a form over one bill record. Entries are the
 * head's collections, sub-entries the collections of their rows; a field's entry is the one whose
 * rows hold it. What the form is told is kept in {@link #told}.
 */
public class BillModel implements IDataModel {

    public final List<String> told = new ArrayList<>();
    private final DynamicObject bill;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public BillModel(DynamicObject bill) {
        this.bill = bill;
    }

    @Override
    public DynamicObject getDataEntity() {
        return bill;
    }

    /**
     * includeEntry is ignored in this stub, which always returns the same record with whatever
     * entries it already carries.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return bill;
    }

    /** The entry named key on the head, or the sub-entry under the parent row (-1: current row). */
    private DynamicObjectCollection entry(String key, int parentRow) {
        if (key == null) {
            return null;
        }
        if (bill.get(key) instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) bill.get(key);
        }
        for (Map.Entry<String, Object> head : bill.getValues().entrySet()) {
            if (head.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection parents = (DynamicObjectCollection) head.getValue();
                if (parents.stream().anyMatch(row -> row.get(key) instanceof DynamicObjectCollection)) {
                    int parent = parentRow < 0 ? getEntryCurrentRowIndex(head.getKey()) : parentRow;
                    return parent < parents.size() ? parents.get(parent).getDynamicObjectCollection(key) : new DynamicObjectCollection();
                }
            }
        }
        return null;
    }

    /** The name of the entry or sub-entry whose rows hold the field. */
    private String entryOf(String field) {
        for (Map.Entry<String, Object> head : bill.getValues().entrySet()) {
            if (head.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) head.getValue()) {
                    if (row.containsProperty(field)) {
                        return head.getKey();
                    }
                    for (Map.Entry<String, Object> sub : row.getValues().entrySet()) {
                        if (sub.getValue() instanceof DynamicObjectCollection
                                && ((DynamicObjectCollection) sub.getValue()).stream().anyMatch(r -> r.containsProperty(field))) {
                            return sub.getKey();
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String key) {
        DynamicObjectCollection rows = entry(key, -1);
        return rows != null ? rows : bill.getDynamicObjectCollection(key);
    }

    @Override
    public int getEntryRowCount(String key) {
        return getEntryEntity(key).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String key) {
        return currentRows.getOrDefault(key, 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String key, int row) {
        currentRows.put(key, row);
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return bill.containsProperty(key) || entry(key, -1) != null || entryOf(key) != null ? () -> key : null;
    }

    @Override
    public Object getValue(String key) {
        return bill.get(key);
    }

    @Override
    public Object getValue(String key, int row) {
        return getValue(key, row, -1);
    }

    @Override
    public Object getValue(String key, int row, int parentRow) {
        return entry(entryOf(key), parentRow).get(row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        bill.set(key, value);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        setValue(key, value, row, -1);
    }

    /**
     * In this stub the value is only written and no property-changed event reaches the plug-ins,
     * unlike the platform's model.
     */
    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        entry(entryOf(key), parentRow).get(row).set(key, value);
    }

    @Override
    public void deleteEntryRows(String key, int[] rows) {
        DynamicObjectCollection entry = getEntryEntity(key);
        Arrays.stream(rows).distinct().boxed().sorted((a, b) -> b - a).forEach(row -> entry.remove((int) row));
        for (int i = 0; i < entry.size(); i++) {
            entry.get(i).set("seq", i + 1);
        }
    }

    @Override
    public void beginInit() {
        told.add("beginInit");
    }

    @Override
    public void endInit() {
        told.add("endInit");
    }
}
