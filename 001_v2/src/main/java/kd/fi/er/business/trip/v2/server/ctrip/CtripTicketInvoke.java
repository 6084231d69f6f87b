/*
 * Wraps the inherited push execution in a per-request local cache, under the "CTRIP_TICKET" group
 * and the current trace id.
 */
package kd.fi.er.business.trip.v2.server.ctrip;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.v2.function.PushInvoke;
import kd.fi.er.business.utils.ActionLocalCache;

/**
 * 针对携程的订单项目的推送接口做个缓存
 *
 */
public class CtripTicketInvoke extends PushInvoke {

    private static Log logger = LogFactory.getLog(CtripTicketInvoke.class);

    @Override
    public Object execute(Map<String, Object> params){
        // The lambda supplies super.execute as the loader for that trace-id key.
        return ActionLocalCache.get().get("CTRIP_TICKET", RequestContext.get().getTraceId(), () -> {
            return super.execute(params);
        });
    }

}
