// Stand-in for NetEase live player's task scheduler, used by StatisticsManager.java: one background
// thread per executor name, running posted tasks in order.
package com.netease.neliveplayer.util.thread;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskScheduler {
    private static final TaskScheduler INSTANCE = new TaskScheduler();
    private final Map<String, Worker> workers = new HashMap<>();

    public static TaskScheduler getInstance() {
        return INSTANCE;
    }

    public synchronized Worker getExecutor(String name) {
        Worker worker = workers.get(name);
        if (worker == null) {
            worker = new Worker(name);
            workers.put(name, worker);
        }
        return worker;
    }

    public static class Worker {
        private final ExecutorService executor;

        Worker(String name) {
            executor = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, name);
                t.setDaemon(true);
                return t;
            });
        }

        public void post(Runnable task) {
            executor.execute(task);
        }
    }
}
