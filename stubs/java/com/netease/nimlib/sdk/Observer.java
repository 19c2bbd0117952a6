// Stand-in for the NetEase IM SDK (com.netease.nimlib): an event listener of the observer services.
package com.netease.nimlib.sdk;

public interface Observer<T> {
    void onEvent(T t);
}
