package kd.fi.er.business.trip.supplier.travelno1.systemexternal;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

public class TravelNoOneSync {

    /**
     * Logs in with the account of the CHAILVYIHAO trip service; the access token, or null when
     * there is no account or no token came back.
     */
    public static String getLoginToken() {
        Map<String, String> account = TripCommonUtil.getTripServiceInfo(Supplier.CHAILVYIHAO.name());
        if (account == null) {
            return null;
        }
        JSONObject request = new JSONObject();
        request.put("username", account.get("appkey"));
        request.put("password", account.get("appsecret"));
        JSONObject answer = JSONObject.parseObject(HttpServiceHelper.PostData(TripCommonUtil.getTravelNoOneApiUrl("loginUrlKey"), request.toJSONString()));
        return answer == null ? null : answer.getString("access_token");
    }
}
