package org.apache.bdsp.client;

/**
 * A failed call: the HTTP status code (0 when none came back) and the response body.
 */
public class ApiException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int    code;
    private final String responseBody;

    public ApiException(String message, Throwable cause) {
        super(message, cause);
        this.code         = 0;
        this.responseBody = null;
    }

    public ApiException(int code, String message, String responseBody) {
        super(message);
        this.code         = code;
        this.responseBody = responseBody;
    }

    public int getCode() {
        return code;
    }

    public String getResponseBody() {
        return responseBody;
    }
}
