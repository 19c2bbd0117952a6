/*
 * Wraps one Retrofit call. enqueue sets up the lifecycle binding and loading on the main thread,
 * then sends. send re-enqueues a clone after network failures while retries remain, and deliver
 * hands the final result to the callback on the main thread after finish dismisses the loading.
 * The mCanceled flag, set by the returned handle or the lifecycle, stops each later retry and
 * delivery.
 */
package com.lib.base.http.core;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.google.gson.stream.MalformedJsonException;
import com.lib.base.http.callback.BaseCallback;
import com.lib.base.util.LifecycleUtil;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sends a Retrofit call with retries, a loading indicator and a lifecycle binding. The loading
 * and the callback run on the main thread; after cancel no callback is delivered.
 */
public class HttpCall<T> {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final long RETRY_DELAY = 1000;

    /**
     * Each retry's clone replaces this, so cancel reaches the latest attempt.
     */
    private volatile Call<T> mCall;
    private long mRetryCount;
    private HttpLoading mLoading;
    private LifecycleOwner mOwner;
    private Lifecycle.Event mEvent;

    private volatile boolean mCanceled;
    // Touched on the main thread only.
    private boolean mShown;
    private boolean mFinished;

    private HttpCall(Call<T> call) {
        mCall = call;
    }

    public static <T> HttpCall<T> create(Call<T> call) {
        return new HttpCall<>(call);
    }

    /**
     * Network failures are retried this many times; Long.MAX_VALUE retries until success.
     */
    public HttpCall<T> retryCount(long count) {
        mRetryCount = count;
        return this;
    }

    public HttpCall<T> loading(HttpLoading loading) {
        mLoading = loading;
        return this;
    }

    /**
     * Cancels the call when owner reaches event (ON_DESTROY when event is null).
     */
    public HttpCall<T> bindLifecycle(LifecycleOwner owner, Lifecycle.Event event) {
        mOwner = owner;
        mEvent = event;
        return this;
    }

    /**
     * The setup runs at once on the main thread but is only posted from other threads, while send
     * starts immediately, so the answer can arrive first; the !mFinished check then keeps the
     * loading from appearing after the result.
     */
    public HttpCancel enqueue(BaseCallback<T> callback) {
        runOnMain(() -> {
            if (mCanceled) {
                return;
            }
            if (mOwner != null) {
                // For an owner already destroyed, send still enqueues the now cancelled call, and
                // mCanceled discards its result.
                if (mOwner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
                    cancel();
                    return;
                }
                LifecycleUtil.addOnAllListener(mOwner, mEvent != null ? mEvent : Lifecycle.Event.ON_DESTROY,
                        event -> cancel());
            }
            if (mLoading != null && !mFinished) {
                mShown = true;
                mLoading.show();
            }
        });
        send(mCall, callback, mRetryCount);
        return this::cancel;
    }

    private void send(Call<T> call, BaseCallback<T> callback, long retries) {
        mCall = call;
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> c, Response<T> response) {
                // Every HTTP answer, error codes included, is delivered without retry.
                deliver(() -> callback.onResponse(c, response));
            }

            @Override
            public void onFailure(Call<T> c, Throwable t) {
                if (mCanceled) {
                    return;
                }
                // With retryCount(2), two IOException failures are each resent a second later on a
                // clone, since a Retrofit call runs only once, and the third is delivered. Parse
                // errors and other exceptions are delivered at once.
                if (retries > 0 && t instanceof IOException && !(t instanceof MalformedJsonException)) {
                    MAIN.postDelayed(() -> {
                        // cancel may arrive during the delay.
                        if (!mCanceled) {
                            send(c.clone(), callback, retries - 1);
                        }
                    }, RETRY_DELAY);
                } else {
                    deliver(() -> callback.onFailure(c, t));
                }
            }
        });
    }

    private void deliver(Runnable result) {
        runOnMain(() -> {
            if (!mCanceled) {
                // finish runs first, so the loading is gone before the callback's code runs.
                finish();
                result.run();
            }
        });
    }

    private void cancel() {
        mCanceled = true;
        mCall.cancel();
        // cancel may run on any thread; finish is posted to the main thread, and its mFinished
        // guard turns repeated cancels into one dismiss.
        runOnMain(this::finish);
    }

    private void finish() {
        if (!mFinished) {
            mFinished = true;
            if (mShown) {
                mLoading.dismiss();
            }
        }
    }

    private static void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MAIN.post(runnable);
        }
    }
}
