/*
 * Public entry point of the SDK. init resolves an app key, stores the application and config in
 * the shared TraceState and restores the saved InitState. Unless a run is in progress or has
 * already succeeded, it then starts clipboard watching and submits an InitTask to the shared
 * executor. getInstall acts on that state: it stores the caller's listener in TraceState and
 * retries or starts a task as needed, so init must come first or it throws. getWakeUp is
 * independent of init's task: it decodes parameters straight from a launch URI and reports them
 * synchronously.
 */
package com.wellania.apptracesdk;

import android.app.Application;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.wellania.apptracesdk.codec.ParamsDecoder;
import com.wellania.apptracesdk.install.ClipInfo;
import com.wellania.apptracesdk.install.ClipboardHelper;
import com.wellania.apptracesdk.install.ExecutorHolder;
import com.wellania.apptracesdk.install.InitState;
import com.wellania.apptracesdk.install.InitTask;
import com.wellania.apptracesdk.install.TraceState;
import com.wellania.apptracesdk.install.WebParamData;
import com.wellania.apptracesdk.listener.AppInstallListener;
import com.wellania.apptracesdk.listener.AppWakeUpListener;

public class AppTrace {

    /**
     * init SDK, appKey read from AndroidManifest.xml <meta-data android:name="cn.apptrace.APP_KEY" android:value="YOUR APP KEY"/>
     * @param context context
     */
    public static void init(Context context) {
        // A null context throws rather than defaulting; the key read here may be empty, in which
        // case checkData looks it up again and throws if it is still empty.
        if (context != null) {
            Configuration configuration = new Configuration();
            configuration.setAppKey(getAppKeyFromManifest(context));
            init(context, configuration);
        } else {
            throw new IllegalArgumentException("Context 不能为空, 初始化失败");
        }
    }

    /**
     * init SDK
     * @param context context
     * @param config SDK config
     */
    public static void init(Context context, Configuration config) {
        if (context != null) {
            //1.初始化上下文
            TraceState traceState = TraceState.getInstance();
            // Stores the application context rather than the caller's context; getAppContext and
            // ClipboardHelper read this field, so it must be set before the steps below.
            traceState.application = (Application) context.getApplicationContext();
            // A null config is replaced by defaults plus the manifest key, so init(context, null)
            // behaves like init(context).
            if (config == null) {
                config = new Configuration();
                config.setAppKey(getAppKeyFromManifest(context));
            }
            //2.设置初始 config
            traceState.config = config;
            //3.校验
            checkData(config, context);
            //4.读取历史数据
            InitState cacheState = InitState.tryRestore();
            // tryRestore returns null both when nothing is saved and when the saved JSON is
            // unreadable; either case counts as a first start.
            if (cacheState == null) {
                cacheState = InitState.NOT_INITIALIZED;
            }
            traceState.initState = cacheState;
            //5.非重复初始化，才启动初始化
            if (!InitState.INITIALIZING.equals(cacheState) && cacheState.code != InitState.SUCCESS.code) {
                //6.只在第一次初始化时改变状态
                if (cacheState.isNotInitialized()) {
                    // Only NOT_INITIALIZED is moved to INITIALIZING and saved; a restored FAILED
                    // state stays FAILED while the new task runs, so getInstall keeps taking its
                    // retry branch until the state changes.
                    traceState.initState = InitState.INITIALIZING.save();
                }
                //7.读取伪装数据
                ClipboardHelper.instance.startWatching(context);
                //8.初始化任务线程
                ExecutorHolder.getInstance().executor.execute(new InitTask());
            }
        } else {
            throw new IllegalArgumentException("Context 不能为空， 初始化失败");
        }
    }

    /**
     * 记录伪装数据
     * @param clipData clipData类
     */
    public static void setTraceData(ClipData clipData) {
        TraceState.getInstance().clipData = clipData;
    }

    /**
     * 判断是否为渠道伪装数据
     * @param clipData clipData类
     * @return true/false
     */
    public static boolean isTrackData(ClipData clipData) {
        ClipInfo info = ClipInfo.parse(clipData);
        if (info == null) {
            return false;
        }
        return info.clipType == ClipInfo.ClipData_Web_Type || info.clipType == ClipInfo.ClipData_App_Type;
    }

    /**
     * 获取安装渠道参数
     * @param listener 结果回调
     */
    public static void getInstall(final AppInstallListener listener) {
        TraceState traceState = TraceState.getInstance();
        final InitState initState = traceState.initState;
        //1.未初始化
        if (initState.isNotInitialized()) {
            // getInstall branches on the in-memory state that init set from storage; calling it
            // before init throws here.
            throw new IllegalArgumentException("未初始化，请先调用 init 进行初始化");
        } else if (initState.isInitFailed()) {
            //2.初始化失败
            Log.e("apptracesdk", "初始化失败，尝试再次初始化");
            // Retrying reuses the stored application context and config. In every branch that does
            // not throw, the listener field is overwritten, so only the most recent listener is
            // kept.
            init(traceState.getAppContext(), traceState.config);
            traceState.installListener = listener;
        } else if (initState.isInitializing()) {
            //3.初始化中，缓存请求
            Log.e("apptracesdk", "正在初始化中，暂缓 getInstall 的请求");
            traceState.installListener = listener;
        } else {
            //4.开启请求
            traceState.installListener = listener;
            // Reached when the state is SUCCESS or any other code (for example SUCCESS restored
            // from storage); a fresh InitTask is submitted for this request.
            ExecutorHolder.getInstance().executor.execute(new InitTask());
        }
    }

    /**
     * 处理从落地页唤起的情况
     * @param intent 启动的intent
     * @param wakeUpListener 唤起回调
     */
    public static void getWakeUp(Intent intent, final AppWakeUpListener wakeUpListener) {
        if (wakeUpListener == null) {
            Log.e("apptracesdk", "getWakeUp wakeUpListener 是空");
            return;
        }
        TraceState traceState = TraceState.getInstance();
        Context context = traceState.getAppContext();
        if (context == null) {
            Log.e("apptracesdk", "context is null, please invoke ShareTrace.init(context) first.");
            return;
        }
        // Only a URI whose path contains "/pm/" and whose host equals the literal below is
        // handled; anything else, including a missing URI, returns without calling the listener.
        Uri data = intent.getData();
        if (data == null) {
            return;
        }
        String path = data.getPath();
        if (TextUtils.isEmpty(path) || !path.contains("/pm/")) {
            return;
        }
        String host = data.getHost();
        if (TextUtils.isEmpty(host) || !"deeplink.example".equals(host)) {
            return;
        }

        if (!TextUtils.isEmpty(path)) {
            int index = path.indexOf("/pm/");
            // Everything after the first "/pm/" is the encoded payload: for path "/a/pm/XYZ",
            // indexOf gives 2 and substring(6) yields "XYZ". A null decode result also leaves the
            // listener uncalled.
            String encodedParams = path.substring(index + 4);
            WebParamData webParamData = ParamsDecoder.decode(encodedParams);
            if (webParamData != null) {
                AppData appData = new AppData();
                appData.setParams(webParamData.param);
                wakeUpListener.onWakeUpFinish(appData);
            }
        }

    }

    private static void checkData(Configuration config, Context context) {
        //校验AppKey
        if (TextUtils.isEmpty(config.getAppKey())) {
            // An empty key falls back to the manifest value, which is written back into the config
            // object TraceState already holds.
            String appKey = getAppKeyFromManifest(context);
            if (TextUtils.isEmpty(appKey)) {
                throw new IllegalArgumentException("AppKey 不能为空，初始化失败");
            }
            config.setAppKey(appKey);
        }
    }

    private static String getAppKeyFromManifest(Context context) {
        String appKey = "";
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            if (null != bundle && bundle.containsKey("cn.apptrace.APP_KEY")) {
                // String.valueOf accepts any meta-data type, so a numeric value becomes its
                // decimal text; a missing key or a failed package lookup leaves the empty string.
                appKey = String.valueOf(bundle.get("cn.apptrace.APP_KEY"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appKey;
    }
}
