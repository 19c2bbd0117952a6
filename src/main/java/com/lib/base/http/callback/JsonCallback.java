package com.lib.base.http.callback;

/**
 * A plain JSON body with no AppResult envelope; also usable directly as a retrofit2.Callback.
 */
public abstract class JsonCallback<T> extends BaseCallback<T> {
}
