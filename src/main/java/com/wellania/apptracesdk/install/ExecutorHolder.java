package com.wellania.apptracesdk.install;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One background thread, so InitTasks run one after another.
 */
public final class ExecutorHolder {
    private static final ExecutorHolder instance = new ExecutorHolder();
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static ExecutorHolder getInstance() {
        return instance;
    }
}
