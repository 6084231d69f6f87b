/*
 * Sends one scheme call. execute builds a JSON request from the scheme's "in" field rows and the
 * caller's parameters and posts it to the scheme's url. It records request, answer and status in
 * the shared TripSyncLogParam and returns the parsed answer. init must run first, since every step
 * reads the scheme and log it sets.
 */
package kd.fi.er.business.trip.v2.function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.v2.plugin.ParamsPlugin;

/**
 * Posts a scheme's request, built from the "in" rows of its field mapping, to the scheme's url.
 */
public class PushInvoke {

    protected DynamicObject scheme;
    protected TripSyncLogParam tripSyncLogParam;
    protected Map<String, Object> params;

    public void init(DynamicObject scheme, TripSyncLogParam tripSyncLogParam) {
        this.scheme = scheme;
        this.tripSyncLogParam = tripSyncLogParam;
    }

    public Object execute(Map<String, Object> params) {
        // Kept in a field because querycriteria reads it.
        this.params = params;
        String request = querycriteria().toJSONString();
        String answer = HttpServiceHelper.PostData(scheme.getString("url"), request);
        // Request and answer are recorded before the null check, so a failed post is still logged
        // with what was sent.
        tripSyncLogParam.setRequestdata(request);
        tripSyncLogParam.setResponsedata(answer);
        if (answer == null) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("%s接口无返回。", "AbstractPushInvoke_02", "fi-er-business"), scheme.getString("url")));
            return null;
        }
        // A plugin may have set "B" while the request was built, and that failure is kept even
        // though the post answered.
        if (!"B".equals(tripSyncLogParam.getStatus())) {
            tripSyncLogParam.setStatus("A");
        }
        // Object text gives a JSONObject and array text a JSONArray.
        return JSON.parse(answer);
    }

    /**
     * One key per "in" row: the ParamsPlugin method named in "plugin", else the parameter named in
     * "billfield", else "jsonvalue".
     */
    protected JSONObject querycriteria() {
        // true keeps insertion order, so the request lists fields in the order of the rows.
        JSONObject request = new JSONObject(true);
        for (DynamicObject row : fieldRows("in")) {
            String billfield = row.getString("billfield");
            Object value;
            if (StringUtils.isNotEmpty(row.getString("plugin"))) {
                value = pluginValue(row, params);
            } else if (params != null && params.containsKey(billfield)) {
                value = params.get(billfield);
            } else {
                value = row.get("jsonvalue");
            }
            request.put(row.getString("jsonfield"), value);
        }
        return request;
    }

    protected List<DynamicObject> fieldRows(String paramType) {
        // The scheme must have a field mapping; its rows are split by paramtype, "in" for requests
        // and "out" for answers.
        return scheme.getDynamicObject("fieldmap").getDynamicObjectCollection("entryentity").stream()
                .filter(row -> paramType.equals(row.getString("paramtype"))).collect(Collectors.toList());
    }

    protected Object pluginValue(DynamicObject row, Map<String, Object> values) {
        Map<String, Object> map = new HashMap<>(4);
        map.put("params", values);
        map.put("billfield", row.get("billfield"));
        map.put("jsonfield", row.get("jsonfield"));
        map.put("jsonvalue", row.get("jsonvalue"));
        try {
            // plugin names a public ParamsPlugin method taking the map and the log. An unknown
            // name, or an exception thrown inside it, becomes an IllegalStateException, which
            // invoke records as a failed run.
            return ParamsPlugin.class.getMethod(row.getString("plugin"), Map.class, TripSyncLogParam.class)
                    .invoke(ParamsPlugin.getInstance(), map, tripSyncLogParam);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
