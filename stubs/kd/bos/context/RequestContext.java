/*
 * Stand-in for the platform's RequestContext: the current thread's request. Threads that set the
 * same trace id belong to one request.
 */
package kd.bos.context;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private String traceId;

    private long orgId;

    /**
     * Never null: a thread's first call makes an empty context (no trace id, org id 0).
     */
    public static RequestContext get() {
        return CURRENT.get();
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
