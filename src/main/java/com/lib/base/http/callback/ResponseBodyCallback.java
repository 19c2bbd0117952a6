package com.lib.base.http.callback;

import okhttp3.ResponseBody;

/**
 * The raw body, left open for the receiver to read (and close) on any thread.
 */
public abstract class ResponseBodyCallback extends BaseCallback<ResponseBody> {
}
