package kd.fi.er.business.trip.exception;

/**
 * The sync log of one scheme run: status "A" done, "B" failed, with the message and the data
 * sent and answered.
 */
public class TripSyncLogParam {

    private String traceid;
    private String status;
    private String message;
    private Object requestdata;
    private Object responsedata;

    public TripSyncLogParam(String traceid) {
        this.traceid = traceid;
    }

    public String getTraceid() {
        return traceid;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getRequestdata() {
        return requestdata;
    }

    public void setRequestdata(Object requestdata) {
        this.requestdata = requestdata;
    }

    public Object getResponsedata() {
        return responsedata;
    }

    public void setResponsedata(Object responsedata) {
        this.responsedata = responsedata;
    }
}
