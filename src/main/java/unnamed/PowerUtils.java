/*
 * Reports the device power state as a bit mask. Bit 0b01 means plugged into AC, USB or wireless
 * power, and bit 0b10 means the device is interactive. It returns -1 when the context, application
 * context or PowerManager is missing. Plug state is read from the sticky battery-changed broadcast
 * without registering a receiver.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;

/**
 * Device power info
 */
public final class PowerUtils {

    public static final IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

    public static long lastUpdate;
    public static float batteryLevel = Float.NaN;

    /**
     * Returns power state
     * @param context context used for getting battery level
     * @return -1 in case if power state is unknown, otherwise device power state:
     * ~~~java 
     *  2 - interactive, 1 - charging 
     * ~~~
     */
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    public static int getPowerState(final Context context) {
        if (context == null || context.getApplicationContext() == null) {
            return -1;
        }

        int powerState = 0;

        // With a null receiver, registerReceiver only returns the current sticky battery intent. A
        // null result is treated as unplugged.
        final Intent powerIntent = context.getApplicationContext().registerReceiver(null, batteryFilter);

        final int chargePlug = powerIntent == null ? 0 : powerIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

        final boolean chargingUsingPlug = (chargePlug & (BatteryManager.BATTERY_PLUGGED_AC | BatteryManager.BATTERY_PLUGGED_USB | BatteryManager.BATTERY_PLUGGED_WIRELESS)) != 0;

        if (chargingUsingPlug) {
            powerState |= 0b01;
        }

        final PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        if (powerManager == null) {
            // This returns -1 even if the charging bit was already set.
            return -1;
        }

        boolean interactive = powerManager.isInteractive();
        if (interactive) {
            powerState |= 0b10;
        }

        // Example: plugged in with the screen on gives 0b11, which is 3; unplugged and not
        // interactive gives 0.
        return powerState;
    }
}
