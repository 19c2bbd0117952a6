package com.lib.base.http.result;

/**
 * The server's envelope: {"code": 200, "message": "...", "data": ...}. Code 200 is success and
 * code 401 means the login is no longer valid (logged in elsewhere); any other code is a failure.
 */
public class AppResult<T> {

    public static final int CODE_SUCCESS = 200;
    public static final int CODE_CONFLICT_LOGIN = 401;

    /**
     * Filled from JSON. An absent code stays 0, which getStatus maps to ERROR_SERVER.
     */
    private int code;
    private String message;
    private T data;

    /**
     * Set only for failures that never reached the envelope (network, HTTP or parse errors).
     */
    private transient HttpStatus status;

    public AppResult() {
    }

    public AppResult(HttpStatus status, String message) {
        this.status = status;
        this.message = message;
    }

    public T getData() {
        return data;
    }

    /**
     * Never null; a missing message gives "".
     */
    public String getMessage() {
        return message == null ? "" : message;
    }

    public HttpStatus getStatus() {
        // A transport status wins over code, which stays 0 in such a result.
        if (status != null) {
            return status;
        }
        if (code == CODE_SUCCESS) {
            return HttpStatus.SUCCESS;
        }
        return code == CODE_CONFLICT_LOGIN ? HttpStatus.CONFLICT_LOGIN : HttpStatus.ERROR_SERVER;
    }
}
