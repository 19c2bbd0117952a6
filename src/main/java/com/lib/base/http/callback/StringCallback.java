package com.lib.base.http.callback;

/**
 * The body as text.
 */
public abstract class StringCallback extends BaseCallback<String> {
}
