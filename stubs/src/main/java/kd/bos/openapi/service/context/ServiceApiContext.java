// Stand-in of the host's context of the open-API call being served: the answer's HTTP status, per thread.
package kd.bos.openapi.service.context;

public class ServiceApiContext {
    private static final ThreadLocal<Response> RESPONSE = ThreadLocal.withInitial(Response::new);

    public static Response getResponse() {
        return RESPONSE.get();
    }

    /** The host starts each call with a fresh answer. */
    public static void reset() {
        RESPONSE.remove();
    }

    public static class Response {
        private int httpStatus = 200;

        public int getHttpStatus() {
            return httpStatus;
        }

        public void setHttpStatus(int httpStatus) {
            this.httpStatus = httpStatus;
        }
    }
}
