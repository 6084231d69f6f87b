/*
 * Confirms selected reconciliation bills with an external travel supplier, either DIDI or
 * CHAILVYIHAO, from inside a validator, so the remote call and the status update both happen while
 * the operation is being validated. The validator first reduces each selected number to its base,
 * which is the text before the first "-". It then loads every er_checkingbill record of that
 * supplier whose number is the base itself or the base plus "-" and a suffix, and groupData groups
 * these records by base number. For CHAILVYIHAO, groupCount then counts detail rows per base
 * number. One request body is built per group and sent by sendRequest, and dealResultMap uses the
 * per-base-number results to mark successful records, save them and report failures on the
 * selected entities.
 */
package kd.fi.er.opplugin.trip.checking;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiServiceUtil;
import kd.fi.er.business.trip.supplier.travelno1.systemexternal.TravelNoOneSync;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.common.ExternalConstants;

import org.apache.commons.lang3.StringUtils;

/**
 * 对账单确认操作插件
 */
public class CheckingBillConfirmOp extends AbstractOperationServicePlugIn {
    /**
     * Separator between a base bill number and its suffix; every stripping step cuts at its first
     * occurrence, so "B1-2-3" reduces to "B1".
     */
    private String splitSign = "-";

    private static Log logger = LogFactory.getLog(CheckingBillConfirmOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds the fields the validator reads from the selected entities so they are loaded with
        // each data entity; the full records are queried again later by number.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billnum");
        fieldKeys.add("billstatusname");
        fieldKeys.add("server");
        fieldKeys.add("operationtype");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // The confirmation itself runs inside this validator: it calls the supplier and saves
        // records, and only failures reported by the supplier become validation errors.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] billEntitys = this.getDataEntities();
                // Stays null when no selected bill yields a usable number, which makes the whole
                // confirmation block below skip.
                List<String> billExpressionList = null;
                // 供应商
                String server = "";

                for (ExtendedDataEntity billEntity : billEntitys) {
                    DynamicObject bill = billEntity.getDataEntity();

                    String serverName = bill.getString("server");

                    String erpBillNum = bill.getString("billnum");

                    // Suffix stripping here applies only to these two suppliers, e.g. "B1-2"
                    // becomes "B1"; other suppliers keep the full number.
                    if ((Supplier.DIDI.name().equalsIgnoreCase(serverName)
                            || Supplier.CHAILVYIHAO.name().equalsIgnoreCase(serverName))
                            && erpBillNum.contains(splitSign)) {
                        // 滴滴,差旅壹号账单号去除后缀
                        erpBillNum = erpBillNum.substring(0, erpBillNum.indexOf(splitSign));
                    }

                    // A number that starts with the separator, such as "-5", becomes empty after
                    // stripping and is skipped like a missing number.
                    if (StringUtils.isEmpty(erpBillNum)) {
                        continue;
                    }
                    if (billExpressionList == null) {
                        billExpressionList = Lists.newArrayListWithCapacity(16);
                    }
                    // One supplier is used for the whole query: the last selected bill with a
                    // non-empty server wins, so bills of another supplier in the same selection
                    // are excluded by the server filter.
                    if (StringUtils.isNotEmpty(serverName)) {
                        server = serverName;
                    }
                    // The base number itself and, through "-%", every stored record split from it,
                    // including suffixed siblings the user did not select; a longer number that only
                    // starts with it is not matched.
                    billExpressionList.add(erpBillNum);
                    billExpressionList.add(erpBillNum + splitSign + "%");
                }

                if (CollectionUtils.isNotEmpty(billExpressionList)) {

                    QFilter qFilter = new QFilter("server", "=", server);
                    // The patterns are or-ed among themselves first, so each stays within the supplier.
                    QFilter billNumFilter = null;
                    int index = 0;
                    for (String billNum : billExpressionList) {
                        // The first pattern creates the filter and later ones are attached to it;
                        // the list is never empty here, so billNumFilter is set before the and
                        // below uses it.
                        if (index == 0) {
                            index += 1;
                            billNumFilter = QFilter.like("billnum", billNum);
                        } else {
                            billNumFilter.or(QFilter.like("billnum", billNum));
                        }
                    }
                    qFilter.and(billNumFilter);

                    // 客户勾选的所有选中数据
                    DynamicObject[] allSelectedListData = BusinessDataServiceHelper.load("er_checkingbill",
                            "operationtype,id,settlementamount,server,billnum,billstatusname,formid", new QFilter[] { qFilter });

                    // Filled by groupData as a second output, mapping each loaded record's formid
                    // to the full, unstripped numbers of its records; groupCount reads it, so
                    // groupData must run first.
                    Map<String, List<String>> formIdAndBillNumMap = Maps.newHashMapWithExpectedSize(16);

                    // 按照账单号分组
                    Map<String, List<DynamicObject>> groupBillData = groupData(allSelectedListData, formIdAndBillNumMap);

                    Set<Map.Entry<String, List<DynamicObject>>> entries = groupBillData.entrySet();

                    // Stays empty for DIDI; for CHAILVYIHAO a base number with no detail rows gets
                    // no entry, so the count passed on for it is null.
                    Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(16);

                    // 差旅壹号,按照表单id分组统计每个账单号的明细数
                    if (Supplier.CHAILVYIHAO.name().equals(server)) {
                        // 表单的编码
                        Set<String> formIds = Arrays.stream(allSelectedListData)
                                .filter(dynamicObject -> dynamicObject != null && StringUtils.isNotEmpty(dynamicObject.getString("formid")))
                                .map(dynamicObject -> dynamicObject.getString("formid")).collect(Collectors.toSet());

                        countMap = groupCount(formIdAndBillNumMap, formIds);

                    }

                    JSONArray jsonArray = new JSONArray();
                    //循环对账单,构建参数
                    for (Map.Entry<String, List<DynamicObject>> entry : entries) {
                        String billNum = entry.getKey();
                        List<DynamicObject> bills = entry.getValue();
                        // Each base-number group yields one CHAILVYIHAO body, and all bodies
                        // travel together in one request.
                        if (Supplier.CHAILVYIHAO.name().equals(server)) {
                            // 差旅壹号
                            JSONObject jsonObject = buildTravelNoOneConfirmBodyParams(billNum, bills, countMap.get(billNum));
                            jsonArray.add(jsonObject);
                        } else if (Supplier.DIDI.name().equals(server)) {
                            // 滴滴
                            JSONObject jsonObject = buildDiDiConfirmBodyParams(billNum);
                            // The loop ends after the first group in hash-map order, so with
                            // several DIDI base numbers selected only one is sent; the others get
                            // no result entry and are neither updated nor reported.
                            jsonArray.add(jsonObject);
                            // 滴滴一次传递一个对账单的确认
                            break;
                        }

                    }
                    // 发起请求,返回结果
                    Map<String, String> resultMap = sendRequest(server, jsonArray);
                    // 对结果进行处理,更新账单的状态并返回处理信息；
                    dealResultMap(billEntitys, server, allSelectedListData, resultMap);
                }
            }

            private void dealResultMap(ExtendedDataEntity[] billEntitys, String server, DynamicObject[] allSelectedListData,
                    Map<String, String> resultMap) {
                // An empty map, from an unsupported supplier, an empty body list or a response
                // that gave no entries, means nothing is saved and no error is added.
                if (resultMap == null || resultMap.isEmpty()) {
                    return;
                }
                // 请求接口成功,更新对账单状态并返回处理信息
                for (DynamicObject dynamicObject : allSelectedListData) {
                    String billnum = dynamicObject.getString("billnum");
                    // The suffix is stripped here for every supplier, which matches the keys
                    // sendRequest produces for the two suppliers that yield results.
                    if (billnum.contains(splitSign)) {
                        // 去除后缀
                        billnum = billnum.substring(0, billnum.indexOf(splitSign));
                    }
                    // 请求返回的结果,判断接口请求是否成功
                    String result = resultMap.get(billnum);
                    // Records whose base number got "success" take billstatusname "3"; the others
                    // keep their loaded status but are still saved below.
                    if (StringUtils.isNotEmpty(result) && result.equals("success")) {
                        dynamicObject.set("billstatusname", "3");
                    }
                }
                // This saves every loaded record, including unselected siblings matched by the
                // split-number pattern.
                SaveServiceHelper.save(allSelectedListData);

                for (ExtendedDataEntity billEntity : billEntitys) {
                    DynamicObject bill = billEntity.getDataEntity();
                    String erpBillNum = bill.getString("billnum");
                    // Uses the same stripping rule as the loop in validate, so each selected bill
                    // is looked up under the key it was sent with.
                    if ((Supplier.DIDI.name().equalsIgnoreCase(server) || Supplier.CHAILVYIHAO.name().equalsIgnoreCase(server))
                            && StringUtils.isNotEmpty(erpBillNum) && erpBillNum.contains(splitSign)) {
                        // 滴滴,差旅壹号需要去除后缀
                        erpBillNum = erpBillNum.substring(0, erpBillNum.indexOf(splitSign));
                    }
                    // Only failures carry a message; a selected bill whose base number has no
                    // result, such as an unsent DIDI bill, gets no error.
                    if ((resultMap.containsKey(erpBillNum)) && !"success".equals(resultMap.get(erpBillNum))) {
                        this.addErrorMessage(billEntity, resultMap.get(erpBillNum));
                    }
                }

            }
        });
    }

    /**
     * 统计每一个账单的明细数
     * @param formIdAndBillNumMap 每个订单对应的账单信息。key为表单id, value为批次号列表
     * @param formIds 表单id列表
     * @return key 为去除后缀的批次号, value为明细数量
     */
    private Map<String, Integer> groupCount(Map<String, List<String>> formIdAndBillNumMap, Set<String> formIds) {

        Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(16);
        for (String formId : formIds) {
            List<String> billNums = formIdAndBillNumMap.get(formId);
            if (CollectionUtils.isEmpty(billNums)) {
                continue;
            }
            // Detail rows are read from the entity named by the formid value itself, filtered on
            // the unstripped numbers, with one query per form.
            DynamicObjectCollection data = QueryServiceHelper.query(formId, "id,batchno",
                    new QFilter[] { new QFilter("batchno", "in", billNums) });
            if (data.isEmpty()) {
                continue;
            }
            Map<String, List<DynamicObject>> detailCheckingBills = data.stream()
                    .collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("batchno")));
            Set<Map.Entry<String, List<DynamicObject>>> entries = detailCheckingBills.entrySet();
            for (Map.Entry<String, List<DynamicObject>> entry : entries) {
                String key = entry.getKey();
                // Counts of suffixed batches add up under their base: batches "B1-1" with 2 rows
                // and "B1-2" with 3 rows, in one form or several, give B1 = 5.
                if (key.contains(splitSign)) {
                    key = key.substring(0, key.indexOf(splitSign));
                }
                if (countMap.containsKey(key)) {
                    Integer count = countMap.get(key);
                    count += entry.getValue().size();
                    countMap.put(key, count);
                } else {
                    countMap.put(key, entry.getValue().size());
                }
            }

        }
        return countMap;
    }

    /**
     * 数据格式化处理,返回按照订单编号分组的数据
     * @param allSelectedListData 操作的所有数据
     * @param formIdAndBillNumMap  表单id和订单编号
     * @return 返回根据订单号分组后的数据
     */
    private Map<String, List<DynamicObject>> groupData(DynamicObject[] allSelectedListData,
            Map<String, List<String>> formIdAndBillNumMap) {
        Map<String, List<DynamicObject>> groupBillData = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject dynamicObject : allSelectedListData) {
            String billNum = dynamicObject.getString("billnum");
            if (StringUtils.isEmpty(billNum)) {
                continue;
            }
            // For example, "B1-2" joins the group "B1"; records with an empty number are left out
            // of both maps.
            if (billNum.contains(splitSign)) {
                // 去除后缀
                billNum = billNum.substring(0, billNum.indexOf(splitSign));
            }
            if (groupBillData.containsKey(billNum)) {
                groupBillData.get(billNum).add(dynamicObject);
            } else {
                List<DynamicObject> dataList = Lists.newArrayListWithCapacity(16);
                dataList.add(dynamicObject);
                groupBillData.put(billNum, dataList);
            }

            // 将表单id和批次号分组, 用于查找订单对应的批次号与明细的数量
            String formId = dynamicObject.getString("formid");
            // A null or empty formid is still stored as a key here, but groupCount never reads it
            // because its form list holds only non-empty ids.
            if (formIdAndBillNumMap.containsKey(formId)) {
                List<String> billNumList = formIdAndBillNumMap.get(formId);
                // The unstripped number is stored because groupCount matches detail rows on their
                // full batch number.
                billNumList.add(dynamicObject.getString("billnum"));
            } else {
                List<String> billNumList = Lists.newArrayListWithCapacity(16);
                billNumList.add(dynamicObject.getString("billnum"));
                formIdAndBillNumMap.put(formId, billNumList);
            }
        }
        return groupBillData;
    }

    /***
     *
     * @param server 供应商
     * @param jsonArray 发送数据列表
     * @return Map<String, String> 发送的对账单是否成功,其中key为对账单号,value为是否成功的信息或错误信息.
     */
    private Map<String, String> sendRequest(String server, JSONArray jsonArray) {
        String errcodeKey = "";
        String errMsgKey = "errmsg";
        String responseData = "";
        // Other suppliers and an empty body list give an empty map, which dealResultMap treats as
        // nothing to do.
        if (!StringUtils.equalsAny(server, Supplier.CHAILVYIHAO.name(), Supplier.DIDI.name())) {
            return Maps.newHashMap();
        }
        if (jsonArray == null || jsonArray.size() == 0) {
            return Maps.newHashMap();
        }
        Map<String, String> resultMap = Maps.newHashMapWithExpectedSize(16);
        switch (server) {
            case "CHAILVYIHAO":
                errcodeKey = "errcode";
                JSONObject jsonObject = new JSONObject();
                // 获取token
                jsonObject.put("access_token", TravelNoOneSync.getLoginToken());

                // 对账单确认数据
                jsonObject.put("data", jsonArray);
                // 日志中隐藏token
                JSONObject logObject = new JSONObject(Maps.newHashMap(jsonObject));
                logObject.put("access_token", "***");
                logger.info("商旅集成,差旅壹号确认账单,上送数据postdata: " + SerializationUtils.toJsonString(logObject));

                // 发送请求
                responseData = HttpServiceHelper.PostData(TripCommonUtil.getTravelNoOneApiUrl("batchConfirmCheckingBillUrlKey"),
                        SerializationUtils.toJsonString(jsonObject));
                logger.info("差旅壹号确认账单返回{}", responseData);
                // If parsing gives null, dealTravelNoOneResult adds nothing and the map stays
                // empty.
                JSONObject travelNoOneJson = JSONObject.parseObject(responseData);

                dealTravelNoOneResult(jsonArray, errcodeKey, resultMap, travelNoOneJson);

                break;
            case "DIDI":
                // 滴滴只会一次请求一个
                String postData = SerializationUtils.toJsonString(jsonArray.getJSONObject(0));

                errcodeKey = "errno";
                responseData = HttpServiceHelper.PostData(ExternalConstants.DIDIURLMAP.get("billConfirmKey"), postData);
                // 获得返回参数
                JSONObject didiJson = JSONObject.parseObject(responseData);

                JSONObject requestJson = JSONObject.parseObject(postData);
                // The result key is the bill_id read back from the posted body, the stripped base
                // number, so it lines up with the lookups in dealResultMap.
                String bill_id = requestJson.getString("bill_id");

                // An errno of "0" means success; any other code stores errmsg as the error text,
                // and a null parsed response stores nothing.
                if (didiJson != null && !didiJson.getString(errcodeKey).equals("0")) {
                    resultMap.put(bill_id, didiJson.getString(errMsgKey));
                } else if (didiJson != null) {
                    resultMap.put(bill_id, "success");
                }

                break;
            default:
        }
        return resultMap;
    }

    /**
     * 处理差旅壹号确认返回结果
     * @param jsonArray 上送数据
     * @param errcodeKey 错误码
     * @param resultMap  结果数据展示
     * @param travelNoOneJson 请求返回数据
     */
    private void dealTravelNoOneResult(JSONArray jsonArray, String errcodeKey, Map<String, String> resultMap,
            JSONObject travelNoOneJson) {
        // Distinct numbers that were sent, used later to fill in failures for any number the
        // response leaves out.
        Set<String> billNoSet = Sets.newHashSetWithExpectedSize(16);
        for (int i = 0; i < jsonArray.size(); i++) {
            String billNo = jsonArray.getJSONObject(i).getString("billNo");
            billNoSet.add(billNo);
        }
        List<String> billNoList = new ArrayList<>(billNoSet);

        if (travelNoOneJson != null) {
            Object result = travelNoOneJson.get("result");
            // Without a result object the response cannot be matched to bills, so every sent
            // number gets the generic failure message.
            if (result == null) {
                logger.info("返参解析异常{}", travelNoOneJson);
                for (String billNo : billNoList) {
                    resultMap.put(billNo, String.format(ResManager.loadKDString("账单确认失败。", "CheckingBillConfirmOp_02", "fi-er-formplugin", new Object[0]), billNo));
                }
                return;
            }
            // The result maps each bill number to an object whose left field is "true" on success
            // and whose right field holds the supplier's message otherwise.
            Map<String, JSONObject> returnResultMap = (Map<String, JSONObject>)result;

            Set<Map.Entry<String, JSONObject>> entries = returnResultMap.entrySet();

            for (Map.Entry<String, JSONObject> entry : entries) {
                String billNo = entry.getKey();
                JSONObject value = entry.getValue();
                String left = value.getString("left");
                if ("true".equals(left)) {
                    resultMap.put(billNo, "success");
                    continue;
                }
                // 已经是这个状态,直接返回成功
                String right = value.getString("right");
                // A message saying the bill is already confirmed or locked, in its localized
                // wording, also counts as success, so a repeated confirmation does not report an
                // error.
                if (
                    right.contains(ResManager.loadKDString("已确认", "OrderBillListForEM_11", "fi-er-formplugin", new Object[0]))
                    || right.contains(ResManager.loadKDString("已锁定", "CheckingBillConfirmOp_03", "fi-er-formplugin", new Object[0]))
                ) {
                    resultMap.put(billNo, "success");
                } else {
                    resultMap.put(billNo, right);
                }
            }

            // 上送数据与返回结果对比,移除已经处理过的返回结果,剩下的则为上送的,未处理的,且未返回错误信息,则默认为确认失败
            Set<String> resultBillNos = resultMap.keySet();
            // resultMap starts empty in sendRequest, so its keys are exactly the numbers the
            // response answered; sending B1 and B2 with only B1 answered leaves B2 marked as
            // failed.
            billNoList.removeAll(resultBillNos);
            if (CollectionUtils.isNotEmpty(billNoList)) {
                billNoList.forEach(v -> resultMap.put(v,ResManager.loadKDString("账单确认失败。", "CheckingBillConfirmOp_02", "fi-er-formplugin", new Object[0])));
            }
        }
    }

    /**构建差旅壹号对账单确认参数*/
    private JSONObject buildTravelNoOneConfirmBodyParams(String billNum, List<DynamicObject> dynamicObjects, Integer count){
        // 查找授权账户的CorpNo
        Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(Supplier.CHAILVYIHAO.name());
        // corpNo comes from the supplier's stored service info under the key orationid.
        String companyId  = supplierMap.get("orationid");
        JSONObject dataObject = new JSONObject();
        // 账单编码
        dataObject.put("billNo", billNum);
        // 操作类型固化传1
        dataObject.put("confirmType", 1);
        // 目前该业务只支持确认, 1确认
        dataObject.put("confirmState", 1);
        // 当前操作人
        String userName = RequestContext.get().getUserName();
        dataObject.put("corpConfirmName", userName);
        // 企业id
        dataObject.put("corpNo", companyId);
        // 配置开启后, 需要存在totalConsumeNum & consumeMoney
        if (TripSyncConfigUtil.getBoolean("ttrip_orderbill_confirm")) {
            dataObject.put("totalConsumeNum", count);
            // 结算金额为该账单所有记录的结算金额之和
            BigDecimal settlementAmount = dynamicObjects.stream().map(v -> v.getBigDecimal("settlementamount")).reduce(BigDecimal::add).get();
            // A total equal to zero at any scale, such as 0.00, is sent as plain BigDecimal.ZERO.
            dataObject.put("consumeMoney", BigDecimal.ZERO.compareTo(settlementAmount) == 0 ? BigDecimal.ZERO : settlementAmount);
        }

        return dataObject;
    }

    /**
     * Builds the signed DIDI confirmation body for one base bill number from the stored appkey,
     * orationid and reservedfield1 values and a cached token.
     */
    private JSONObject buildDiDiConfirmBodyParams(String billNum) {
        // 获取滴滴授权账户信息
        Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(Supplier.DIDI.name());
        String client_id = supplierMap.get("appkey");
        String company_id = supplierMap.get("orationid");
        // Unix time in whole seconds.
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        JSONObject jsonObject = new JSONObject();

        String signKey = supplierMap.get("reservedfield1"); // 获取signkey

        // 获取access_token
        String access_token = DiDiServiceUtil.getCacheToken(new Date());
        // Without a cached token, the exception aborts the operation before any request is sent.
        if (access_token == null) {
            throw new KDBizException(ResManager.loadKDString("商旅集成，无法获取滴滴token，请检查配置。", "CheckingBillConfirmOp_12", "fi-er-opplugin", new Object[0]));
        }

        jsonObject.put("bill_id", billNum);
        jsonObject.put("client_id", client_id);
        jsonObject.put("company_id", company_id);
        jsonObject.put("access_token", access_token);
        jsonObject.put("timestamp", timestamp);

        // The sign covers the five fields put so far; it must be added last, because a field added
        // after this call would not be covered.
        String sign = DiDiServiceUtil.genSign(jsonObject, signKey);
        jsonObject.put("sign", sign);

        // 日志中隐藏token
        JSONObject logObject = new JSONObject(Maps.newHashMap(jsonObject));
        // Masks the token only in the separate copy, so the returned body still carries the real
        // token.
        logObject.put("access_token", "***");
        logger.info("商旅集成,差旅壹号确认账单,上送数据postdata: " + SerializationUtils.toJsonString(logObject));

        return jsonObject;
    }

}
