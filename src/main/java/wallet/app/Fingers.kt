package wallet.app

import android.os.SystemClock

/** Coordinates when the fingerprint prompt is shown automatically for a
 *  given wallet. */
object Fingers {
    lateinit var store: Bio

    /** The wallet last auto-prompted for, and when. This keeps it to one
     *  automatic prompt per wallet per 30 s window. */
    private var lastAuto: Pair<String, Long>? = null

    fun mayAutoAsk(walletId: String): Boolean {
        val now = SystemClock.elapsedRealtime()
        val last = lastAuto
        // Asking for another wallet restarts the window. Refused asks leave the timestamp
        // unchanged. elapsedRealtime ignores changes to the wall clock.
        if (last != null && last.first == walletId && now - last.second < 30_000) return false
        lastAuto = walletId to now
        return true
    }
}
