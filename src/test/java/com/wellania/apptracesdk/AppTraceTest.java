package com.wellania.apptracesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;
import com.wellania.apptracesdk.install.AppPreferences;
import com.wellania.apptracesdk.install.ClipboardHelper;
import com.wellania.apptracesdk.install.ExecutorHolder;
import com.wellania.apptracesdk.install.InitState;
import com.wellania.apptracesdk.install.ResponseParser;
import com.wellania.apptracesdk.install.TraceState;
import com.wellania.apptracesdk.listener.AppInstallListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppTraceTest {
    private Application app;
    private HttpServer server;
    private final List<String> queries = new CopyOnWriteArrayList<>();
    private volatile int httpCode = 200;
    private volatile String body = "{\"status\":200,\"message\":\"ok\",\"data\":{\"installId\":\"i1\",\"params\":\"ch=7\"}}";
    private AppData installed;
    private AppTraceException error;
    private final AppInstallListener listener = new AppInstallListener() {
        @Override
        public void onInstallFinish(AppData appData) {
            installed = appData;
        }

        @Override
        public void onError(AppTraceException e) {
            error = e;
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TraceState traceState = TraceState.getInstance();
        traceState.application = app;
        traceState.config = null;
        traceState.clipData = null;
        traceState.installListener = null;
        traceState.initState = InitState.NOT_INITIALIZED;
        AppPreferences.getInstance().prefs.edit().clear().commit();
        ClipboardHelper.instance.clipboardManager = null;
        ClipboardHelper.instance.activityRef = null;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            queries.add(exchange.getRequestURI().getRawQuery());
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(httpCode, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String serverUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private Configuration config() {
        return new Configuration().setAppKey("key1").setOwnServer(serverUrl());
    }

    private static String marker(String installId, String params) {
        String json = "{\"installId\":\"" + installId + "\",\"params\":\"" + params + "\"}";
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),
            Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private static void drain() throws Exception {
        ExecutorHolder.getInstance().executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initTakesTheManifestKeyAndThrowsWithoutOne() throws Exception {
        try {
            AppTrace.init(null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            AppTrace.init(app);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        Bundle metaData = new Bundle();
        metaData.putString("cn.apptrace.APP_KEY", "manifestKey");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
            .applicationInfo.metaData = metaData;
        // a stored SUCCESS keeps init from asking the default server
        InitState.SUCCESS.save();
        AppTrace.init(app);
        assertEquals("manifestKey", TraceState.getInstance().config.getAppKey());
    }

    @Test
    public void initPersistsInitializingAndARestoredSuccessStartsNothing() throws Exception {
        AppTrace.setTraceData(ClipData.newPlainText("", "-apptrace-ps-" + marker("i1", "")));
        AppTrace.init(app, config());
        assertEquals(InitState.INITIALIZING, InitState.tryRestore());
        drain();
        assertEquals(1, queries.size());
        assertEquals(InitState.SUCCESS, InitState.tryRestore());

        AppTrace.init(app, config());
        drain();
        assertEquals(1, queries.size());
    }

    @Test
    public void getInstallBeforeInitThrows() {
        try {
            AppTrace.getInstall(listener);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void getInstallSendsTheTraceDataInstallIdAndHandsOnTheParams() throws Exception {
        AppTrace.setTraceData(ClipData.newPlainText("", "-apptrace-ps-" + marker("inst-9", "x")));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "aid1");
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE))
            .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 57);
        AppTrace.init(app, config().setAndroidId(true));
        AppTrace.getInstall(listener);
        drain();
        assertEquals("appKey=key1&installId=inst-9&battery=57&androidId=aid1", queries.get(0));
        assertEquals("ch=7", installed.getParams());
        assertNull(error);
    }

    @Test
    public void aServerErrorReachesOnErrorAndTheNextGetInstallInitialisesAgain() throws Exception {
        body = "{\"status\":500,\"message\":\"busy\"}";
        AppTrace.setTraceData(ClipData.newPlainText("", "-apptrace-ps-" + marker("i1", "")));
        AppTrace.init(app, config());
        AppTrace.getInstall(listener);
        drain();
        assertEquals("500 busy", error.getMessage());
        assertEquals(InitState.FAILED, InitState.tryRestore());

        body = "{\"status\":200,\"message\":\"ok\",\"data\":{\"installId\":\"i1\",\"params\":\"again\"}}";
        AppTrace.getInstall(listener);
        drain();
        assertEquals(2, queries.size());
        assertEquals("again", installed.getParams());
        assertEquals(InitState.SUCCESS, TraceState.getInstance().initState);
    }

    @Test
    public void anApplicationInitFindsTheClipboardMarkerThroughAResumedActivity() throws Exception {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "-apptrace-ps-" + marker("clip-1", "")));
        CountDownLatch hold = new CountDownLatch(1);
        ExecutorHolder.getInstance().executor.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        AppTrace.init(app, config());
        Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true);
        hold.countDown();
        drain();
        assertTrue(queries.get(0), queries.get(0).contains("installId=clip-1&"));
        assertFalse(AppTrace.isTrackData(clipboard.getPrimaryClip()));
    }

    @Test
    public void isTrackDataLooksForTheMarker() {
        assertTrue(AppTrace.isTrackData(ClipData.newPlainText("", "-apptrace-ps-abc")));
        assertTrue(AppTrace.isTrackData(ClipData.newHtmlText("", "t", "<a id=\"-apptrace-ps-abc\">")));
        assertFalse(AppTrace.isTrackData(ClipData.newPlainText("", "hello")));
        assertFalse(AppTrace.isTrackData(null));
    }

    @Test
    public void getWakeUpHandsOnTheParamsOfADeepLinkOnly() {
        List<String> params = new CopyOnWriteArrayList<>();
        AppTrace.getWakeUp(new Intent(Intent.ACTION_VIEW,
            Uri.parse("https://deeplink.example/x/pm/" + marker("", "ch=wake"))), appData -> params.add(appData.getParams()));
        AppTrace.getWakeUp(new Intent(Intent.ACTION_VIEW,
            Uri.parse("https://other.example/x/pm/" + marker("", "ch=other"))), appData -> params.add(appData.getParams()));
        AppTrace.getWakeUp(new Intent(Intent.ACTION_VIEW,
            Uri.parse("https://deeplink.example/x/pm/not-json")), appData -> params.add(appData.getParams()));
        assertEquals(1, params.size());
        assertEquals("ch=wake", params.get(0));
    }

    @Test
    public void responseParserGivesMinusTwoForABadBodyAndTheHttpCodeOtherwise() throws Exception {
        body = "not json";
        assertEquals(-2, ResponseParser.parseResponse(
            (HttpURLConnection) new URL(serverUrl() + "/install").openConnection()).status);
        httpCode = 503;
        assertEquals(503, ResponseParser.parseResponse(
            (HttpURLConnection) new URL(serverUrl() + "/install").openConnection()).status);
    }
}
