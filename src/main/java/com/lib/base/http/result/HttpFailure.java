/*
 * Holds an HttpStatus and a message, both fixed at construction and exposed only through getters.
 */
package com.lib.base.http.result;

public class HttpFailure {

    private final HttpStatus status;
    private final String message;

    public HttpFailure(HttpStatus status, String message) {
        this.status = status;
        this.message = message;
    }

    public HttpStatus getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
