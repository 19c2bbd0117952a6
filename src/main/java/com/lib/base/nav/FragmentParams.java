package com.lib.base.nav;

import java.io.Serializable;

/**
 * The value handed to a fragment's newInstance(FragmentParams); it travels in an Intent, so it
 * must be Serializable.
 */
public class FragmentParams<T> implements Serializable {

    /**
     * T must be Serializable as well, or the Intent cannot be written.
     */
    private final T params;

    public FragmentParams(T params) {
        this.params = params;
    }

    public T getParams() {
        return params;
    }
}
