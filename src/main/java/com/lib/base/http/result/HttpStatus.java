package com.lib.base.http.result;

/**
 * Outcome of a request: the server's envelope code (SUCCESS, ERROR_SERVER, CONFLICT_LOGIN) or a
 * transport failure (ERROR_HTTP, ERROR_NET, ERROR_PARSE).
 */
public enum HttpStatus {
    SUCCESS,
    ERROR_SERVER,
    /**
     * Comes from code 401 in AppResult.getStatus.
     */
    CONFLICT_LOGIN,
    ERROR_HTTP,
    ERROR_NET,
    ERROR_PARSE
}
