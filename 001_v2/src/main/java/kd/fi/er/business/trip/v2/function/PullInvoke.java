/*
 * Extends the push call to store its answer. Each JSON object of the answer becomes one record of
 * the scheme's entity, filled from the "out" rows, and the records are saved.
 */
package kd.fi.er.business.trip.v2.function;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Pushes, then saves each answer object as a record of the scheme's entity, filled by the "out"
 * rows of the field mapping.
 */
public class PullInvoke extends PushInvoke {

    @Override
    public Object execute(Map<String, Object> params) {
        Object answer = super.execute(params);
        // A failed push has already set status "B", so nothing is saved.
        if (answer == null) {
            return null;
        }
        List<DynamicObject> infos = new ArrayList<>();
        // An array gives one record per element, and any other answer counts as one element. An
        // element that is not a JSON object fails the cast, which invoke records as a failed run.
        for (Object one : answer instanceof JSONArray ? (JSONArray) answer : Collections.singletonList(answer)) {
            JSONObject json = (JSONObject) one;
            DynamicObject info = new DynamicObject(EntityMetadataCache.getDataEntityType(scheme.getString("entity")));
            for (DynamicObject row : fieldRows("out")) {
                // A plugin row gets the plugin's value, computed with the answer object as its
                // params; any other row takes the answer field named in jsonfield.
                info.set(row.getString("billfield"),
                        StringUtils.isNotEmpty(row.getString("plugin")) ? pluginValue(row, json) : json.get(row.getString("jsonfield")));
            }
            infos.add(info);
        }
        List<DynamicObject> saved = saveInfos(infos);
        // When businessIsContinue gives false, the parsed answer is returned instead, though the
        // records are still saved.
        return businessIsContinue() ? saved : answer;
    }

    protected List<DynamicObject> saveInfos(Object infos) {
        List<DynamicObject> records = (List<DynamicObject>) infos;
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        return records;
    }

    public Boolean businessIsContinue() {
        return Boolean.TRUE;
    }
}
