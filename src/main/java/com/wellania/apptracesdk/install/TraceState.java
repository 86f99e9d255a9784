/*
 * Process-wide singleton shared by AppTrace, ClipboardHelper and BatteryMonitor, holding the
 * application, config, handed-in clip data, init state and pending install listener.
 */
package com.wellania.apptracesdk.install;

import android.app.Application;
import android.content.ClipData;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.wellania.apptracesdk.Configuration;
import com.wellania.apptracesdk.listener.AppInstallListener;

public final class TraceState {
    public Application application;
    public Configuration config;
    public ClipData clipData;
    /**
     * Volatile, so a state written on one thread, such as the executor's, is seen by other
     * threads.
     */
    public volatile InitState initState;
    public AppInstallListener installListener;
    public final Handler handler;
    public static final TraceState instance = new TraceState();

    public TraceState() {
        this.initState = InitState.NOT_INITIALIZED;
        this.handler = new Handler(Looper.getMainLooper());
    }

    public static TraceState getInstance() {
        return instance;
    }

    /**
     * Throws NullPointerException until init has stored the application.
     */
    public final Context getAppContext() {
        return application.getApplicationContext();
    }

}
