package com.wellania.apptracesdk.install;

import android.provider.Settings;
import android.text.TextUtils;

import com.wellania.apptracesdk.AppData;
import com.wellania.apptracesdk.AppTraceException;
import com.wellania.apptracesdk.Configuration;
import com.wellania.apptracesdk.listener.AppInstallListener;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Queued by init and getInstall: asks the trace server for the params of the install ID found by
 * ClipboardHelper, saves SUCCESS or FAILED and hands the result to the install listener on the
 * main thread.
 */
public final class InitTask implements Runnable {
    // the trace server asked when Configuration.setOwnServer is not set
    public static final String DEFAULT_SERVER = "https://api.deeplink.example";

    @Override
    public final void run() {
        TraceState traceState = TraceState.getInstance();
        Configuration config = traceState.config;
        try {
            String installId = ClipboardHelper.instance.readClipData();
            if (installId == null) {
                installId = "";
            }
            int battery = BatteryMonitor.instance.readBatteryLevel();
            String server = TextUtils.isEmpty(config.getOwnServer()) ? DEFAULT_SERVER : config.getOwnServer();
            StringBuilder url = new StringBuilder(server)
                .append("/install?appKey=").append(URLEncoder.encode(config.getAppKey(), "utf-8"))
                .append("&installId=").append(URLEncoder.encode(installId, "utf-8"))
                .append("&battery=").append(battery);
            if (config.isAndroidId()) {
                String androidId = Settings.Secure.getString(traceState.getAppContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
                if (androidId != null) {
                    url.append("&androidId=").append(URLEncoder.encode(androidId, "utf-8"));
                }
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
            conn.setConnectTimeout(config.getConnectTimeout());
            conn.setReadTimeout(config.getReadTimeout());
            ParamsResponse response;
            try {
                response = ResponseParser.parseResponse(conn);
            } finally {
                conn.disconnect();
            }
            if (response.status == 200) {
                traceState.initState = InitState.SUCCESS.save();
                AppData appData = new AppData();
                appData.setParams(response.params);
                deliver(appData, null);
            } else {
                fail(new AppTraceException(response.status + " " + response.message));
            }
        } catch (Exception e) {
            fail(new AppTraceException(e.getMessage(), e));
        }
    }

    private static void fail(AppTraceException e) {
        TraceState.getInstance().initState = InitState.FAILED.save();
        deliver(null, e);
    }

    // hands the result to the install listener, if any, on the main thread
    private static void deliver(final AppData appData, final AppTraceException e) {
        TraceState.getInstance().handler.post(new Runnable() {
            @Override
            public void run() {
                AppInstallListener listener = TraceState.getInstance().installListener;
                if (listener == null) {
                    return;
                }
                if (e == null) {
                    listener.onInstallFinish(appData);
                } else {
                    listener.onError(e);
                }
            }
        });
    }
}
