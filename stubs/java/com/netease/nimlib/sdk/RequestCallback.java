// Stand-in for the NetEase IM SDK (com.netease.nimlib): the answer of an asynchronous call.
package com.netease.nimlib.sdk;

public interface RequestCallback<T> {
    void onSuccess(T result);

    void onFailed(int code);
}
