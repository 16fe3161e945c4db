// Stand-in of the host's HTTP status constants for open-API answers.
package kd.bos.openapi.common.constant;

public enum HttpStatus {
    OK(200), BAD_REQUEST(400), NOT_FOUND(404), NOT_ACCEPTABLE(406), INTERNAL_SERVER_ERROR(500);

    private final int statusCode;

    HttpStatus(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
