/*
 * One-shot receiver for a battery broadcast: it writes the level into its BatteryMonitor, releases
 * the monitor's current latch and unregisters itself through the context it was given.
 */
package com.wellania.apptracesdk.install;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

public final class BatteryReceiver extends BroadcastReceiver {

    public final BatteryMonitor battery;
    public final Context context;

    public BatteryReceiver(BatteryMonitor battery, Context context) {
        this.battery = battery;
        this.context = context;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // A missing extra yields 0.
        battery.level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        battery.latch.countDown();
        this.context.unregisterReceiver(this);
    }
}
