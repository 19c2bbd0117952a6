/*
 * Schedules a Runnable once or repeatedly after a delay in milliseconds, running it on a Timer
 * thread or posting it to the main thread. Each call creates its own Timer. The returned
 * TaskCancel stops that Timer directly or when a bound lifecycle event arrives through
 * LifecycleUtil.
 */
package com.lib.base.util;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import java.util.Timer;
import java.util.TimerTask;

public class TaskUtil {

    /**
     * Bound to the main Looper when the class loads, so UI tasks run on the main thread whatever
     * thread scheduled them.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());

    public static TaskCancel runOnUI(Runnable task) {
        return run(task, 0, 0, true);
    }

    public static TaskCancel runOnUI(Runnable task, long delay) {
        return run(task, delay, 0, true);
    }

    public static TaskCancel runOnUI(Runnable task, long delay, long period) {
        return run(task, delay, period, true);
    }

    public static TaskCancel run(Runnable task) {
        return run(task, 0, 0, false);
    }

    public static TaskCancel run(Runnable task, long delay) {
        return run(task, delay, 0, false);
    }

    public static TaskCancel run(Runnable task, long delay, long period) {
        return run(task, delay, period, false);
    }

    /**
     * Timer.schedule rejects a negative delay with IllegalArgumentException. A period above zero
     * gives fixed-delay repetition rather than fixed-rate.
     */
    private static TaskCancel run(Runnable task, long delay, long period, boolean isRunOnUI) {
        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // A posted task sits in the Handler queue. Cancelling the Timer afterwards does
                // not remove a post that is already queued.
                if (isRunOnUI) {
                    mHandler.post(task);
                } else {
                    task.run();
                }
                // A one-shot task ends its Timer thread once it has run.
                if (period <= 0) timer.cancel();
            }
        };
        if (period > 0) {
            timer.schedule(timerTask, delay, period);
        } else {
            timer.schedule(timerTask, delay);
        }

        // All three methods stop the same Timer. Timer.cancel may be called repeatedly with no
        // further effect, so manual and lifecycle cancellation can safely overlap.
        return new TaskCancel() {
            @Override
            public void bindLifecycle(LifecycleOwner lifecycle) {
                LifecycleUtil.addOnDestroyListener(lifecycle, timer::cancel);
            }

            @Override
            public void bindLifecycle(LifecycleOwner lifecycle, Lifecycle.Event event) {
                LifecycleUtil.addOnAllListener(lifecycle, event, event1 -> timer.cancel());
            }

            @Override
            public void cancel() {
                timer.cancel();
            }
        };
    }

    public interface TaskCancel {
        void bindLifecycle(LifecycleOwner lifecycle);
        void bindLifecycle(LifecycleOwner lifecycle, Lifecycle.Event event);
        void cancel();
    }
}
