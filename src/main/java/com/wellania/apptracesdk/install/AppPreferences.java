package com.wellania.apptracesdk.install;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's SharedPreferences, one per process, made on first use, so init must have set the
 * application before.
 */
public final class AppPreferences {
    private static AppPreferences instance;
    public final SharedPreferences prefs;

    private AppPreferences(Context context) {
        prefs = context.getSharedPreferences("apptrace_sdk", Context.MODE_PRIVATE);
    }

    public static synchronized AppPreferences getInstance() {
        if (instance == null) {
            instance = new AppPreferences(TraceState.getInstance().getAppContext());
        }
        return instance;
    }

    public final void save(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
