/*
 * Relaunches the realtime listener when the device finishes booting or this app is replaced. It
 * ignores every other broadcast action and leaves the on/off check to the service itself.
 */
package wallet.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// Restart the realtime listener after the phone boots or the app is updated. The service stops
// itself again when Instant alerts are off.
class InstantStarter : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED ||
            intent.action == Intent.ACTION_MY_PACKAGE_REPLACED) InstantAlerts.start(context)
    }
}
