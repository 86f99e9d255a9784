package com.wellania.apptracesdk.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import com.wellania.apptracesdk.install.ClipboardHelper;
import com.wellania.apptracesdk.install.TraceState;

import java.lang.ref.WeakReference;

/**
 * Registered by startWatching for a context that is not an Activity. Each resumed activity gets
 * the clipboard read that startWatching gives an Activity; once an install ID is found the latch
 * is released and these callbacks unregister. Made inside ClipboardHelper's constructor, so only
 * the callbacks touch ClipboardHelper.instance.
 */
public final class ClipboardActivityCallbacks implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityResumed(Activity activity) {
        ClipboardHelper helper = ClipboardHelper.instance;
        helper.activityRef = new WeakReference<>(activity);
        if (!TextUtils.isEmpty(helper.readPrimaryClip())) {
            helper.latch.countDown();
            TraceState.getInstance().application.unregisterActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
