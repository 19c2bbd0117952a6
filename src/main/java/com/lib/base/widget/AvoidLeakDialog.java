package com.lib.base.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import java.lang.ref.WeakReference;

/**
 * A Dialog that holds its cancel, dismiss and show listeners weakly. The Messages a Dialog keeps
 * for them can outlive it in another thread's message pool, and would otherwise keep the
 * listener's owner (such as a DialogFragment) from being collected. Listeners must be held
 * strongly by their owner.
 */
public class AvoidLeakDialog extends Dialog {

    public AvoidLeakDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public void setOnCancelListener(OnCancelListener listener) {
        // The Dialog keeps only the wrapper; the caller's listener is reachable just through the
        // weak reference.
        super.setOnCancelListener(listener == null ? null : new WeakListener(listener));
    }

    @Override
    public void setOnDismissListener(OnDismissListener listener) {
        super.setOnDismissListener(listener == null ? null : new WeakListener(listener));
    }

    @Override
    public void setOnShowListener(OnShowListener listener) {
        super.setOnShowListener(listener == null ? null : new WeakListener(listener));
    }

    /**
     * Implements all three interfaces so one wrapper type serves every setter.
     */
    private static class WeakListener implements OnCancelListener, OnDismissListener, OnShowListener {

        /**
         * Held as Object. Each cast below matches the setter that created the wrapper.
         */
        private final WeakReference<Object> mListener;

        WeakListener(Object listener) {
            mListener = new WeakReference<>(listener);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            Object listener = mListener.get();
            // Once the listener has been collected, the callback is dropped without notice.
            if (listener != null) {
                ((OnCancelListener) listener).onCancel(dialog);
            }
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            Object listener = mListener.get();
            if (listener != null) {
                ((OnDismissListener) listener).onDismiss(dialog);
            }
        }

        @Override
        public void onShow(DialogInterface dialog) {
            Object listener = mListener.get();
            if (listener != null) {
                ((OnShowListener) listener).onShow(dialog);
            }
        }
    }
}
