/*
 * Reads values for the trip-integration field mapping. Two readers take a value from the nested
 * "params" map, keyed by the map's "billfield" or "jsonfield" entry, and turn whole-number text
 * into a Long. getToken resolves a field mapping and calls its server's scheme named by
 * "jsonvalue". It returns the non-empty string found under "jsonfield" in the first data record.
 * When getToken fails, it sets the shared TripSyncLogParam status to "B", writes a localized
 * message and returns null; the readers never touch that object.
 */
package kd.fi.er.business.trip.v2.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.primitives.Longs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * 取值插件 - 出参取值/入参取值非一般情况的取值，需要二次调取平台接口才能获取的。
 * <p>
 * 此插件统一插件入口，分模块处理 来源请求参数 params 或者 来源 字段映射 fileMap
 *
 */
public class ParamsPlugin {
	private static final Log logger = LogFactory.getLog(ParamsPlugin.class);

	/**
	 * The holder class is initialized only when getInstance first reads it, so the single shared
	 * instance is built lazily and once, under the JVM's class-initialization guarantee.
	 */
	private static class InstanceHolder {
		private static ParamsPlugin instance = new ParamsPlugin();
	}

	public static ParamsPlugin getInstance() {
		return InstanceHolder.instance;
	}

	/**
	 * 从 入参map中 获取值，根据key取value
	 * 这里的 params是D2C的入参，billfield是出参取值参考key，此处需要进行转换。
	 * @param map
	 * @return
	 */
	public Object getValueByParams(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
		// The cast is unchecked, so a "params" entry that is not a Map fails with
		// ClassCastException here.
		Map<String, Object> params = (Map<String, Object>) map.get( "params");
		if (null == params) {
			// With no params map the result is an empty string, not null, so callers get the same
			// value as for a missing key.
			return "";
		}
		// The key comes from "billfield". A missing key or value gives "". Text that parses as a
		// long comes back as a Long, anything else (decimals, numbers past the long range) as stored.
		Object o = params.getOrDefault(map.getOrDefault("billfield", ""), "");
		if (null != Longs.tryParse(o.toString())) {
			return Long.parseLong(o.toString());
		} else {
			return o;
		}
	}
	/**
	 * 从 入参map中 获取值，根据key取value
	 * 这里的 params是D2C的入参，jsonfield是出参取值参考key，此处需要进行转换。
	 * @param map
	 * @return
	 */
	public Object getJValueByParams(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
		Map<String, Object> params = (Map<String, Object>) map.get( "params");
		if (null == params) {
			return "";
		}
		// Same lookup and Long conversion as getValueByParams, but keyed by "jsonfield", so both
		// keys can be read from one params map.
		Object o = params.getOrDefault(map.getOrDefault("jsonfield", ""), "");
		if (null != Longs.tryParse(o.toString())) {
			return Long.parseLong(o.toString());
		} else {
			return o;
		}
	}

	/**
	 * 从平台获取 带有有效期的TOKEN原始字符串
	 * 这里的 billfield是映射规则参数标识。
	 * jsonfield -- 要获取的响应参数名
	 * jsonvalue -- 调用映射表域的卡发方案的名称。
	 * @param map
	 * @return
	 */
	public Object getToken(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {

		logger.info(tripSyncLogParam.getTraceid());

		// The field mapping supplies the server reference whose "number" picks the endpoint below
		// and whose own "number" appears in every failure message.
		DynamicObject  fieldmapping = TripCommonUtil.getFieldmap(map, tripSyncLogParam);
		if (null == fieldmapping) {
			logger.info("字段映射未配置。");
			tripSyncLogParam.setStatus("B");
			tripSyncLogParam.setMessage(ResManager.loadKDString("字段映射未配置。","AbstractPushInvoke_01","fi-er-business"));
			return null;
		}

		if (null == map.get("jsonvalue")) {
			logger.info("查询条件 jsonvalue 为空。");
			tripSyncLogParam.setStatus("B");
			tripSyncLogParam.setMessage(ResManager.loadKDString("查询条件 jsonvalue 为空。","ParamsPlugin_01","fi-er-business"));
			return null;
		}

		if (null == map.get("jsonfield")) {
			logger.info("查询条件 jsonfield 为空。");
			tripSyncLogParam.setStatus("B");
			tripSyncLogParam.setMessage(ResManager.loadKDString("查询条件 jsonfield 为空。","ParamsPlugin_02","fi-er-business"));
			return null;
		}

		// The scheme named by "jsonvalue" is called with an empty parameter map, so the call
		// depends only on the mapping and the scheme name.
		Object list = TripCommonUtil.invoke(fieldmapping.getDynamicObject("server").getString("number"),
				null,
				null, map.get("jsonvalue").toString(), new HashMap<>(1));

		// Any result that is not a List, including null, goes to the final branch and is reported
		// with its JSON text.
		if (list instanceof List) {
			List<Map<String, Object>> ls = (List<Map<String, Object>>) list;

			Map<String, Object> result = ls.get(0);

			// A missing "success" flag counts as false, so the call is treated as failed unless
			// the first result states success explicitly.
			if (null == result || !(boolean) result.getOrDefault("success", false)) {
				tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("%1$s,%2$s商旅字段映射按编号获取异常%3$s","AbstractPullInvoke_23","fi-er-business"), fieldmapping.getString("number"),
						map.get("jsonvalue").toString(), JSON.toJSONString(ls)));
				tripSyncLogParam.setStatus("B");
				return null;
			}

			Object success = result.get("success");
			Object data = result.get("data");

			// Once the check above passes, success is already a true Boolean, so this branch in
			// effect only turns away a null "data".
			if (success instanceof Boolean && null != data) {
				// The data is round-tripped through JSON text to get a JSONArray whatever its
				// runtime type. Only its first element is read; an empty array reads as an empty
				// object, which fails below.
				JSONArray jsonArray = JSON.parseArray(JSON.toJSONString(data));
				JSONObject json = jsonArray.isEmpty() ? new JSONObject() : jsonArray.getJSONObject(0);
				// 只记录返回的字段名，避免令牌写入日志
				logger.info("商旅集成,查询条件插件，方案返回:{},获取值key:{},{}", json.keySet(), map.get("jsonfield"), map.get("jsonvalue").toString());
				// For example, with jsonfield "token" and a first record {"token":"abc"}, the
				// method returns "abc". A missing key or an empty string is a failure that logs
				// the record's JSON.
				if (null != json.getString(map.get("jsonfield").toString()) && !json.getString(map.get("jsonfield").toString()).isEmpty()) {
					return json.getString(map.get("jsonfield").toString());
				} else {
					tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("%1$s,%2$s商旅字段映射按编号获取异常 :json:%3$s","AbstractPullInvoke_18","fi-er-business"), fieldmapping.getString("number"),
							map.get("jsonvalue").toString(), JSON.toJSONString(json)));
					tripSyncLogParam.setStatus("B");
					return null;
				}
			} else {
				tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("%1$s,%2$s商旅字段映射按编号获取异常 :result:%3$s","AbstractPullInvoke_19","fi-er-business"), fieldmapping.getString("number"),
						map.get("jsonvalue").toString(), JSON.toJSONString(result)));
				tripSyncLogParam.setStatus("B");
				return null;
			}
		} else {
			logger.info("商旅集成,接口,方案返回数据异常");
			tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("%1$s,%2$s商旅字段映射按编号获取异常%3$s","AbstractPullInvoke_23","fi-er-business"), fieldmapping.getString("number"),
					map.get("jsonvalue").toString(), JSON.toJSONString(list)));
			tripSyncLogParam.setStatus("B");
			return null;
		}
	}
}
