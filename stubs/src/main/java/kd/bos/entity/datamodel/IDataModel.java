/*
 * Interface only: declares the model's entity, entry-row and field access, with no behaviour
 * behind it.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Stand-in of the host platform: plain, only the members the plug-ins call. */
public interface IDataModel {

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    DynamicObjectCollection getEntryEntity(String key);

    int getEntryRowCount(String key);

    int getEntryCurrentRowIndex(String key);

    void setEntryCurrentRowIndex(String key, int row);

    IDataEntityProperty getProperty(String key);

    Object getValue(String key);

    Object getValue(String key, int row);

    Object getValue(String key, int row, int parentRow);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    void setValue(String key, Object value, int row, int parentRow);

    void deleteEntryRows(String key, int[] rows);

    void beginInit();

    void endInit();
}
