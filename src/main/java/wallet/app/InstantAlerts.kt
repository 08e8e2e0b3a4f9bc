/*
 * Stores the instant-alerts switch in preferences, starts or stops InstantService to match it, and
 * checks or requests the battery-optimization exemption.
 */
package wallet.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager

/**
 * Instant alerts: when turned on, [InstantService] is started as a
 * foreground service.
 */
object InstantAlerts {

    /**
     * Boolean key in the xts-ui preferences; when it is absent, the switch reads as off.
     */
    private const val PREF = "instantAlerts"

    /**
     * Defaults to false, so alerts stay off until set enables them.
     */
    fun on(ctx: Context): Boolean =
        ctx.getSharedPreferences("xts-ui", Context.MODE_PRIVATE).getBoolean(PREF, false)

    fun set(ctx: Context, enabled: Boolean) {
        ctx.getSharedPreferences("xts-ui", Context.MODE_PRIVATE).edit()
            .putBoolean(PREF, enabled).apply()
        // The write is applied before start, which reads it back through on.
        if (enabled) start(ctx)
        else ctx.stopService(Intent(ctx, InstantService::class.java))
    }

    /** Starts the service if it was turned on. */
    fun start(ctx: Context) {
        if (!on(ctx)) return
        try {
            // Start failures are swallowed, and the caller gets no signal.
            ctx.startForegroundService(Intent(ctx, InstantService::class.java))
        } catch (_: Exception) {
        }
    }

    fun unrestricted(ctx: Context): Boolean =
        ctx.getSystemService(PowerManager::class.java)!!
            .isIgnoringBatteryOptimizations(ctx.packageName)

    fun askUnrestricted(ctx: Context) {
        // If the app is already exempt, no settings prompt is shown.
        if (unrestricted(ctx)) return
        try {
            ctx.startActivity(
                Intent(
                    android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:${ctx.packageName}"),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (_: Exception) {
        }
    }
}
