// Stand-in for the NetEase IM SDK (com.netease.nimlib): the pending result of a longer service
// call.
package com.netease.nimlib.sdk;

public interface AbortableFuture<T> extends InvocationFuture<T> {
}
