/*
 * Reads the battery level. On Android N and later it asks BatteryManager directly; on earlier
 * versions it registers a BatteryReceiver and blocks for up to one second waiting for it.
 */
package com.wellania.apptracesdk.install;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class BatteryMonitor {

    /**
     * A single shared instance. Each broadcast read waits on a fresh one-count latch, so a later
     * read gets the current level; level keeps the last value read.
     */
    public static final BatteryMonitor instance = new BatteryMonitor();
    public CountDownLatch latch = new CountDownLatch(1);
    public int level = 0;

    /**
     * Requires init to have set the application, since getAppContext dereferences it. If the
     * receiver does not answer within a second, or the wait is interrupted, the previous level is
     * returned.
     */
    public final int readBatteryLevel() {
        Context context = TraceState.getInstance().getAppContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            level = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        } else {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            // A new latch is installed before registering, so the receiver counts down this read's
            // latch rather than one that is already spent.
            this.latch = new CountDownLatch(1);
            context.registerReceiver(new BatteryReceiver(this, context), intentFilter);
            try {
                this.latch.await(1, TimeUnit.SECONDS);
            } catch (Exception e) {
                Log.e("apptracesdk", "battery countdown error:" + e.getMessage());
            }
        }
        return level;
    }

}
