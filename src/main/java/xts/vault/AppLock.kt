package xts.vault

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import alneza.Random
import alneza.SecureRandom
import xts.i18n.Words

/**
 * App lock: a passcode gate with an optional fingerprint. The passcode is kept only as its own
 * Argon2 hash (PASSCODE cost by default), and wrong tries are met with a progressive cooldown:
 * after every 5 wrong tries you wait 1, 5, 15, then 60 min, the last step repeating.
 *
 * The state is sealed by the device layer. Cooldowns start on the monotonic clock.
 */
class AppLock(
    private val files: VaultFiles,
    private val device: DeviceLayer,
    private val clocks: Clocks,
    private val random: Random = SecureRandom,
    private val cost: KdfCost = KdfCost.PASSCODE,
) {
    /** What a passcode check resolved to. */
    sealed class Result {
        data object Ok : Result()
        data class Wrong(val triesBeforeWait: Int) : Result()
        data class Wait(val untilMillis: Long) : Result()
    }

    /** The passcode itself failed the format rule. */
    class BadPasscode(message: String) : IllegalArgumentException(message)

    var fingerprint: Boolean
        get() = state()?.bool("bio") ?: false
        set(value) {
            // With no passcode set there is no state, so this does nothing.
            state()?.let { save(it.with("bio" to value)) }
        }

    val isSet: Boolean get() = files.read(FILE) != null

    /**
     * Sets a new passcode after [checkFormat]. Counters and cooldown are reset; the fingerprint and
     * auto-lock settings are kept.
     */
    fun setPasscode(code: String) {
        checkFormat(code)
        // A fresh salt each time gives the same passcode a new hash.
        val salt = random.bytes(16)
        val hash = PasswordLayer.key(code, salt, cost)
        val prior = state()
        save(buildJsonObject {
            put("hash", hex(hash)); put("salt", hex(salt))
            put("ops", cost.opsLimit); put("mem", cost.memBytes)
            put("fails", 0); put("level", 0); put("waitFrom", 0L); put("waitFor", 0L)  // cooldown: monotonic start + length
            put("bio", if (prior != null) prior.bool("bio") else false)
            put("autoLock", if (prior != null) prior.int("autoLock") else DEFAULT_AUTO_LOCK)
        })
        hash.fill(0u)
    }

    /** When the running wait ends on the wall clock, or null if there is none. */
    fun waitingUntil(): Long? {
        val s = state() ?: return null
        return left(s)
    }

    /** The passcode. Right: counters cleared, [Ok]. Wrong: counted; every 5th wrong try starts a wait. */
    fun check(code: String): Result {
        val s = state() ?: error(Words.t("applock_no_passcode_set", "no passcode set"))
        // A try during a wait returns Wait without hashing or counting, so it neither adds a fail
        // nor extends the wait.
        left(s)?.let { return Result.Wait(it) }
        val salt = unhex(s.str("salt"))
        // Uses the cost stored with the hash, so a hash made at an earlier cost still checks after
        // [cost] changes.
        val hash = PasswordLayer.key(code, salt, KdfCost(s.long("ops"), s.int("mem")))
        val match = sameBytes(hash, unhex(s.str("hash")))
        hash.fill(0u)
        if (match) {
            // A right passcode also clears the level, so the next cooldown starts again at 1 min.
            save(s.with("fails" to 0, "level" to 0, "waitFrom" to 0L, "waitFor" to 0L))
            return Result.Ok
        }
        val fails = s.int("fails") + 1
        // fails is never reset by a wait, only by a right passcode, so the 6th wrong try gives
        // Wrong(4) again and the 10th starts the next wait.
        if (fails % PER_ROUND != 0) {
            save(s.with("fails" to fails))
            return Result.Wrong(PER_ROUND - fails % PER_ROUND)
        }
        val level = s.int("level")
        // The level is clamped to the last step: levels 0, 1, 2 wait 1, 5 and 15 min, and level 3
        // or more waits 60 min, e.g. 5 × 60_000 = 300_000 ms.
        val waitMs = WAITS_MIN[minOf(level, WAITS_MIN.lastIndex)] * 60_000L
        // The start is taken on the monotonic clock so that moving the wall clock cannot shorten
        // the wait. The returned wall time only tells the caller when it ends.
        save(s.with("fails" to fails, "level" to level + 1, "waitFrom" to clocks.sinceBoot(), "waitFor" to waitMs))
        return Result.Wait(clocks.wall() + waitMs)
    }

    /** Auto-lock timeout in minutes; must be one of [AUTO_LOCK_CHOICES]. */
    var autoLockMinutes: Int
        get() = state()?.int("autoLock") ?: DEFAULT_AUTO_LOCK
        set(value) {
            require(value in AUTO_LOCK_CHOICES)
            // Like [fingerprint], this does nothing while no passcode is set.
            state()?.let { save(it.with("autoLock" to value)) }
        }

    private fun state(): JsonObject? = files.read(FILE)?.let { parseObject(device.open(ALIAS, it)) }

    /** The wall-clock end of the running wait, whose remainder is measured on the monotonic clock; null if none. */
    private fun left(s: JsonObject): Long? =
        waitLeft(s.long("waitFrom"), s.long("waitFor"), clocks.sinceBoot()).takeIf { it > 0 }?.let { clocks.wall() + it }

    private fun save(s: JsonObject) = files.write(FILE, device.seal(ALIAS, s.toString().encodeToByteArray()))

    /**
     * A missing key throws NullPointerException.
     */
    private fun JsonObject.bool(key: String): Boolean = this[key]!!.jsonPrimitive.boolean

    private fun JsonObject.int(key: String): Int = this[key]!!.jsonPrimitive.int

    private fun JsonObject.long(key: String): Long = this[key]!!.jsonPrimitive.long

    /** A copy of this state with the given entries replaced or added. */
    private fun JsonObject.with(vararg pairs: Pair<String, Any>): JsonObject = buildJsonObject {
        // With a repeated key, the last pair wins.
        val changes = mapOf(*pairs)
        for ((key, value) in this@with) {
            if (key !in changes) put(key, value)
        }
        for ((key, value) in changes) {
            when (value) {
                is Int, is Long -> put(key, value as Number)
                is Boolean -> put(key, value)
                else -> put(key, value.toString())
            }
        }
    }

    companion object {
        const val FILE = "lock"
        const val ALIAS = "xts-lock"
        const val PER_ROUND = 5
        /** Allowed auto-lock timeouts, in minutes. */
        val AUTO_LOCK_CHOICES = listOf(0, 1, 5, 15)
        /** Default auto-lock timeout, in minutes. */
        const val DEFAULT_AUTO_LOCK = 1
        val WAITS_MIN = listOf(1L, 5L, 15L, 60L) // the last step repeats

        /** 4 to 8 digits, not all the same digit and not a straight ascending or descending run. */
        @Suppress("NestedBlockDepth")
        fun checkFormat(code: String) {
            // Only ASCII digits pass.
            if (code.length !in 4..8 || !code.all { it in '0'..'9' }) {
                throw BadPasscode(Words.t("applock_4_to_8_digits", "4 to 8 digits"))
            }
            if (code.toSet().size == 1) {
                throw BadPasscode(Words.t("applock_not_all_the_same_digit", "not all the same digit"))
            }
            // Also rejects the wrap-arounds "7890" and "0987", e.g. "2345" fails but "1357"
            // passes.
            if ("01234567890".contains(code) || "09876543210".contains(code)) {
                throw BadPasscode(Words.t("applock_not_a_straight_run_of_digits", "not a straight run of digits"))
            }
        }
    }
}
