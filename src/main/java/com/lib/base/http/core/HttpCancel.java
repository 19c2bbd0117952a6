/*
 * Stops a call started by HttpCall.enqueue and suppresses its callback.
 */
package com.lib.base.http.core;

public interface HttpCancel {
    void cancel();
}
