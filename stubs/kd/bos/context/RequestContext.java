// Stands in for the host platform: the current user and the trace id of the current request.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    private static final RequestContext CONTEXT = new RequestContext();

    private volatile long currUserId = 1L;
    private volatile String traceId = UUID.randomUUID().toString();

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getTraceId() {
        return traceId;
    }

    /**
     * Starts a new request: it gets a trace id of its own.
     */
    public void beginRequest() {
        traceId = UUID.randomUUID().toString();
    }
}
