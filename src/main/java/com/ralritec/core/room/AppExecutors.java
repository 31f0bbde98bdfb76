/*
 * Bundles three executors: one for disk work, one for network work and one that runs tasks on the
 * Android main thread.
 */
package com.ralritec.core.room;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class AppExecutors {

    private final Executor diskExecutor;
    private final Executor networkExecutor;
    private final Executor mainThreadExecutor;

    /**
     * Package-private so classes in this package can supply their own executors.
     */
    AppExecutors(Executor diskExecutor, Executor networkExecutor, Executor mainThreadExecutor) {
        this.diskExecutor = diskExecutor;
        this.networkExecutor = networkExecutor;
        this.mainThreadExecutor = mainThreadExecutor;
    }

    public Executor getDiskExecutor() {
        return diskExecutor;
    }

    public Executor getNetworkExecutor() {
        return networkExecutor;
    }

    public Executor getMainThreadExecutor() {
        return mainThreadExecutor;
    }

    /**
     * Default setup: a single disk thread, so disk tasks run one at a time in submission order,
     * plus a pool of three network threads.
     */
    public AppExecutors() {
        this(Executors.newSingleThreadExecutor(), Executors.newFixedThreadPool(3), new MainThreadExecutor());
    }

    public static class MainThreadExecutor implements Executor {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            // Posting queues the task on the main looper and returns at once without waiting for
            // it to run.
            handler.post(command);
        }
    }
}
