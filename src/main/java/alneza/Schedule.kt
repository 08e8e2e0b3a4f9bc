/*
 * Names the scheduled tasks and their timing constants, and draws randomized gaps so events do not
 * fire on a fixed clock.
 */
package alneza

import kotlin.math.ln

object Schedule {

    const val SCAN = "scan"
    const val CHECK_ANNOUNCEMENTS = "check_announcements"
    const val ROTATE_PREKEY = "rotate_prekey"
    const val SEND_DECOY = "send_decoy"

    const val FOREGROUND_SCAN_S = 6.0
    const val REPLY_SCAN_S = 3.0

    const val FIRST_ANNOUNCE_S = 0.75 * 60
    const val ANNOUNCE_INTERVAL_S = 6.0 * 60 * 60

    const val DECOY_DROPS_PER_DAY = 10_000

    const val REAL_MESSAGE_RESERVE_DROPS = 200_000

    const val JITTER = 0.4

    const val DAY_S = 24.0 * 60 * 60

    // Exponentially distributed gap, so decoys arrive as a Poisson process at the budgeted rate.
    fun nextDecoyGap(
        perDayDrops: Int,
        dropsPerDecoy: Int,
        random: Random = SecureRandom,
    ): Double {
        // The rate is drops per day over drops per decoy, floored at one decoy a day; 10_000 / 500
        // gives 20 a day, a mean gap of 86400 / 20 = 4320 s.
        val ratePerS = maxOf(1.0, perDayDrops.toDouble() / maxOf(1, dropsPerDecoy)) / DAY_S
        var u = random.nextDouble()
        // Keeps 1 - u above zero so ln never sees 0.
        if (u >= 1.0) u = 0.9999999999
        return -ln(1.0 - u) / ratePerS
    }

    fun jitter(baseS: Double, fraction: Double = JITTER, random: Random = SecureRandom): Double {
        // sway is uniform in [-fraction, fraction); a 300 s base with 0.4 gives 180 to 420 s.
        val sway = (random.nextDouble() * 2 - 1) * fraction
        return baseS * (1 + sway)
    }

    fun scanIntervalS(replyPending: Boolean, foreground: Boolean): Double? = when {
        replyPending -> REPLY_SCAN_S
        foreground -> FOREGROUND_SCAN_S
        else -> null
    }
}
