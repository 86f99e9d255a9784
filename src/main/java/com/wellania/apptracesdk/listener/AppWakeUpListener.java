package com.wellania.apptracesdk.listener;

import com.wellania.apptracesdk.AppData;

public interface AppWakeUpListener {
    void onWakeUpFinish(AppData appData);
}
