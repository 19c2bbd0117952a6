/*
 * Registers a lifecycle observer that fires a callback on its first occurrence of a chosen event.
 * The observer removes itself on that event or on destroy, so it never stays on a destroyed
 * lifecycle.
 */
package com.lib.base.util;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * One-shot lifecycle listeners; each observer removes itself once its event (or destroy) comes.
 * Call on the main thread.
 */
public class LifecycleUtil {

    public static void addOnDestroyListener(LifecycleOwner owner, Runnable listener) {
        // With ON_DESTROY as the event, the removal and the call happen on the same event.
        addOnAllListener(owner, Lifecycle.Event.ON_DESTROY, event -> listener.run());
    }

    public static void addOnAllListener(LifecycleOwner owner, Lifecycle.Event event, OnEventListener listener) {
        // A null owner registers nothing, so the listener is never called.
        if (owner == null) {
            return;
        }
        owner.getLifecycle().addObserver(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event e) {
                if (e == event || e == Lifecycle.Event.ON_DESTROY) {
                    // The observer is removed before the listener runs, so it cannot fire twice.
                    source.getLifecycle().removeObserver(this);
                }
                if (e == event) {
                    listener.onEvent(e);
                }
            }
        });
    }

    public interface OnEventListener {
        void onEvent(Lifecycle.Event event);
    }
}
