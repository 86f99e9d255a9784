package com.wellania.apptracesdk.listener;

import com.wellania.apptracesdk.AppData;
import com.wellania.apptracesdk.AppTraceException;

/**
 * Both calls arrive on the main thread.
 */
public interface AppInstallListener {
    void onInstallFinish(AppData appData);

    void onError(AppTraceException e);
}
