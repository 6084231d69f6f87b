/*
 * Opens a Ctrip company sub-account through the inherited pull flow and adjusts both the request
 * and the saved data. querycriteria adds a second push config with ConfigType "2". saveInfos
 * patches the first record, runs the inherited save, masks platform credentials in the logged
 * request, and stores an account setting on success. It reads the inherited tripSyncLogParam after
 * the parent save, so its checks see whatever that save recorded.
 */
package kd.fi.er.business.trip.v2.server.ctrip;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.function.PullInvoke;

/**
 * description: 处理携程公司子账户的开通功能
 */
public class CtripTripAutoOpenedInvoke extends PullInvoke {

    @Override
    public Object execute(Map<String, Object> params) {
        return super.execute(params);
    }

    @Override
    protected List<DynamicObject> saveInfos(Object infos) {
        // 此处保存携程的平台配置信息，按需
        List<DynamicObject> needSaveData = (List<DynamicObject>) infos;
        // A null or empty list skips every adjustment and returns the parent's result directly.
        if (CollectionUtils.isEmpty(needSaveData)) {
            return super.saveInfos(infos);
        }

        // Only the first record is changed; any further records are saved as given.
        DynamicObject serverData = needSaveData.get(0);
        serverData.set("setcostorg",0);
        serverData.set("syncreqbillsettleorg",0);

        // 再次获取一遍平台配置
        DynamicObject server = QueryServiceHelper.queryOne("er_biz_info", "platformsn,platformid",
                new QFilter[]{new QFilter("number", "=", "XIECHENG") });
        // Without an "XIECHENG" platform record, the record keeps its incoming platform sn and id.
        if (server != null) {
            serverData.set("platformsn",server.getString("platformsn"));
            serverData.set("platformid",server.getString("platformid"));
        }
        // 先正常走保存流程
        List list = super.saveInfos(infos);
        // These are read after the parent save, so they show that call's status, response and
        // request.
        String result = tripSyncLogParam.getStatus();
        Object responsedata = tripSyncLogParam.getResponsedata();
        Object requestdata = tripSyncLogParam.getRequestdata();

        // 手动处理下请求参数，脱敏下PlatFormId,PlatFormSN字段
        if (requestdata != null) {
            JSONObject jsonObject = JSONObject.parseObject(requestdata.toString());
            // Masking happens only when both keys are present, and the parsed object replaces the
            // logged request only in that case.
            if (jsonObject.containsKey("PlatformId") && jsonObject.containsKey("PlatformSN")) {
                jsonObject.put("PlatformId","******");
                jsonObject.put("PlatformSN","******");
                tripSyncLogParam.setRequestdata(jsonObject);
            }
        }

        // 此处判断下，如果没有异常信息、返回码为0的，则保存主/子账户设置
        if (responsedata != null && StringUtils.isNotEmpty(result) && !"B".equals(result)) {
            JSONObject jsonObject = JSONObject.parseObject(responsedata.toString());
            // fastjson's getIntValue gives 0 for a missing ErrorCode, so a response without one
            // also counts as success.
            if (jsonObject.getIntValue("ErrorCode") == 0) {
                Map<String, String> corpMap = TripCommonUtil.getTripServiceInfo("XIECHENG");
                // Without service info, no account setting is stored, but the saved list is still
                // returned.
                if (corpMap == null) {
                    return list;
                }
                MainEntityType type = EntityMetadataCache.getDataEntityType("er_corpaccountsetting");
                DynamicObject dynamicObject = new DynamicObject(type);
                dynamicObject.set("number", corpMap.get("orationid"));
                dynamicObject.set("name", ResManager.loadKDString("携程主/子账户设置","CtripTripAutoOpenedInvoke_1","fi-er-business"));
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
                // One entry row is always added. It stays unfilled when the response has no
                // AccountList.
                DynamicObject entry = entryentity.addNew();
                JSONArray accountList = jsonObject.getJSONArray("AccountList");
                if (accountList != null && accountList.size() > 0) {
                    JSONObject accountData = accountList.getJSONObject(0);
                    // Only the first account's id is used; it is stored as an int in
                    // mainaccountname, and the root org becomes the related org.
                    int accountID = accountData.getIntValue("AccountID");
                    entry.set("mainaccountname",accountID);
                    Long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
                    entry.set("accountrelorg",rootOrgId);
                }
                // The account setting is saved on its own, after the parent save has already run.
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            }
        }
        return list;
    }

    // 复制第一条推送配置，追加一条 ConfigType 为 2 的配置
    @Override
    protected JSONObject querycriteria() {
        JSONObject requestJson = super.querycriteria();
        JSONArray corpPushConfigList = requestJson.getJSONArray("CorpPushConfigList");
        if (corpPushConfigList != null) {
            JSONObject jsonObject = corpPushConfigList.getJSONObject(0);
            // Cloning keeps the original entry unchanged. A list of one config becomes two,
            // identical except that the second has ConfigType "2".
            JSONObject newJson = (JSONObject) jsonObject.clone();
            newJson.put("ConfigType","2");
            // The new entry is appended in place, so the returned requestJson carries it.
            corpPushConfigList.add(newJson);
        }
        return requestJson;
    }

    @Override
    public Boolean businessIsContinue() {
        // The result is always false, whatever the pull produced.
        return Boolean.FALSE;
    }
}
