/*
 * Finds an install id hidden in clipboard data, trying three sources in order: the ClipData handed
 * to AppTrace.setTraceData, a JSON copy saved in AppPreferences, then the live system clipboard.
 * startWatching, called from init, obtains the clipboard manager and either reads at once through
 * a given Activity or registers lifecycle callbacks. A successful early read releases a one-count
 * latch that readClipData waits on for up to a second. A successful live read is saved, so later
 * calls stop at the second source.
 */
package com.wellania.apptracesdk.install;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.wellania.apptracesdk.codec.ParamsDecoder;
import com.wellania.apptracesdk.lifecycle.ClipboardActivityCallbacks;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class ClipboardHelper {

    public final TraceState traceState;
    public final AppPreferences storage;
    public ClipboardManager clipboardManager;
    /**
     * One-shot: after its single count-down, every later await returns immediately; until then
     * each readClipData waits up to the full second.
     */
    public final CountDownLatch latch = new CountDownLatch(1);

    public ClipboardHelper() {
        lifecycleCallbacks = new ClipboardActivityCallbacks();
        traceState = TraceState.getInstance();
        storage = AppPreferences.getInstance();
    }

    /**
     * Built during static initialization, so the TraceState and AppPreferences singletons are
     * fetched at that moment.
     */
    public static final ClipboardHelper instance = new ClipboardHelper();

    /**
     * 获取伪装数据
     * @return 解析的installId
     */
    public final String readClipData() {
        //1.通过 setTraceData 传递的 ClipData
        ClipData clipData = traceState.clipData;
        if (clipData != null) {
            ClipInfo info = ClipInfo.parse(clipData);
            if (isTrackData(info)) {
                return extractInstallId(info);
            }
        }
        //2.本地剪切数据缓存
        String clipCache = storage.prefs.getString("apptrace_clip_data", "");
        // The cache holds the JSON written by readPrimaryClip, with keys pbText, pbHtml and
        // pbType; if it does not parse, info stays null and the lookup falls through to the live
        // clipboard.
        if (!TextUtils.isEmpty(clipCache)) {
            ClipInfo info = null;
            try {
                JSONObject jsonObject = new JSONObject(clipCache);
                info = new ClipInfo();
                if (jsonObject.has("pbText")) {
                    info.textPlain = jsonObject.optString("pbText");
                }
                if (jsonObject.has("pbHtml")) {
                    info.htmlText = jsonObject.optString("pbHtml");
                }
                if (jsonObject.has("pbType")) {
                    info.clipType = jsonObject.optInt("pbType");
                }
            } catch (JSONException ignored) {

            }
            if (isTrackData(info)) {
                return extractInstallId(info);
            }
        }
        //3.剪切板监听数据
        String clipText;
        // The await's boolean result is ignored, so after a timeout the clipboard is read anyway;
        // an interrupt or any other error returns null instead.
        try {
            //3.1等待获取伪装数据
            latch.await(1, TimeUnit.SECONDS);
            //3.2读取剪切板 clipText
            clipText = readPrimaryClip();
        } catch (Exception e) {
            Log.e("apptracesdk", "ClipData countDown error:" + e.getMessage());
            return null;
        }
        if (!TextUtils.isEmpty(clipText)) {
            try {
                // Once a non-empty id is found, the clipboard is replaced with an empty HTML clip
                // and then set to null text; failures here are swallowed.
                if (clipboardManager != null) {
                    //3.3清除剪切板内容
                    clipboardManager.setPrimaryClip(ClipData.newHtmlText("", "", null));
                    clipboardManager.setText(null);
                }
            } catch (Exception ignore) {

            }
        }
        return clipText;
    }

    /**
     * 读取系统剪切板伪装数据
     * @return installId
     */
    public final String readPrimaryClip() {
        if (clipboardManager == null) {
            Log.e("apptracesdk", "clipboardManager is NULL");
            return null;
        }
        // Reads only while the tracked Activity has window focus, since Android 10 and later block
        // clipboard reads by apps without focus; with no Activity recorded, it returns null.
        boolean focused = false;
        if (activityRef != null) {
            Activity activity = activityRef.get();
            if (activity != null) {
                focused = activity.hasWindowFocus();
            }
        }
        if (focused) {
            ClipInfo info = ClipInfo.parse(clipboardManager.getPrimaryClip());
            if (isTrackData(info)) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("pbText", info.textPlain);
                    jsonObject.put("pbHtml", info.htmlText);
                    jsonObject.put("pbType", info.clipType);
                } catch (JSONException ignored) {

                }
                // Saving the parsed fields lets a later readClipData find them at step 2 without
                // touching the clipboard.
                storage.save("apptrace_clip_data", jsonObject.toString());
                return extractInstallId(info);
            }
        }
        return null;
    }

    /**
     * A weak reference, so this singleton does not keep the Activity alive; startWatching sets it
     * when passed an Activity.
     */
    public WeakReference<Activity> activityRef = null;
    public final ClipboardActivityCallbacks lifecycleCallbacks;

    /**
     * 从剪切板数据里获取 installId
     * @param info 剪切板数据类
     * @return installId
     */
    public static String extractInstallId(ClipInfo info) {
        if (info == null) {
            return null;
        }
        String anchorID = "";
        // The web type uses the whole plain text as the anchor; any other type searches the HTML
        // for the first <a id="..."> value, with the lazy group stopping at the first quote.
        if (info.clipType == ClipInfo.ClipData_Web_Type) {
            anchorID = info.textPlain;
        } else {
            String htmlText = info.htmlText;
            String pattern = "<a\\s*id=\"(.+?)\"";
            Pattern r = Pattern.compile(pattern, Pattern.MULTILINE);
            Matcher m = r.matcher(htmlText);
            if (m.find()) {
                anchorID = m.group(1);
            }
        }
        // Returns null only for null info; a missing marker, a missing anchor or a failed decode
        // all give the empty string. Example: HTML <a id="-apptrace-ps-XYZ"> gives anchor
        // "-apptrace-ps-XYZ", and "XYZ" goes to the decoder.
        if (!anchorID.contains("-apptrace-ps-")) {
            return "";
        }

        // skip the 13-character "-apptrace-ps-" prefix
        anchorID = anchorID.substring(13);
        WebParamData webParamData = ParamsDecoder.decode(anchorID);
        if (webParamData != null) {
            return webParamData.installId;
        }
        return "";
    }

    /**
     * 判断数据是否是伪装数据
     * @param info ClipInfo
     * @return true - 是, false -不是
     */
    private static boolean isTrackData(ClipInfo info) {
        return info != null &&
            (info.clipType == ClipInfo.ClipData_Web_Type || info.clipType == ClipInfo.ClipData_App_Type);
    }

    public final void startWatching(Context context) {
        //1.未启用剪切板则跳过
        if (!traceState.config.isEnableClipboard()) {
            return;
        }
        try {
            //2.初始化 clipboardManager 系统剪切板
            clipboardManager = (ClipboardManager) TraceState.getInstance().getAppContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);
            //3.如果是 Activity, 设置 activityRef && installId.
            if (context instanceof Activity) {
                // Given an Activity, the clipboard is read immediately and the latch is released
                // only if an install id was found; otherwise the latch is left untouched here.
                activityRef = new WeakReference<>((Activity) context);
                String installId = readPrimaryClip();
                if (!TextUtils.isEmpty(installId)) {
                    latch.countDown();
                }
            } else {
                //4.设置 ActivityLifecycle listener
                traceState.application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
            }
        } catch (Throwable ignored) {

        }

    }
}
