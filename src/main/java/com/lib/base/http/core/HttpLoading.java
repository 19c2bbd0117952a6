/*
 * Declares two no-argument callbacks, show and dismiss, for implementers to supply.
 */
package com.lib.base.http.core;

public interface HttpLoading {
    void show();

    void dismiss();
}
