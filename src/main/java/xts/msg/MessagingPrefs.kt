/*
 * Keeps each wallet's signing mode and daily sending cap in one sealed JSON object keyed by wallet
 * ID. Every public call starts from load, which reads the file and opens it under ALIAS. The
 * changing calls then build a new full map and pass it to save, which seals and rewrites the whole
 * file.
 */
package xts.msg

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import xts.i18n.Words
import xts.vault.DeviceLayer
import xts.vault.VaultFiles
import xts.vault.parseObject

/*
 * Messaging preferences kept on the device, per wallet: the signing
 * mode and the daily sending cap. Stored sealed under the messaging
 * alias.
 */
class MessagingPrefs(private val files: VaultFiles, private val device: DeviceLayer) {

    data class Prefs(
        val signing: Signing = Signing.ASK_EVERY,
        val cap: DailyCap = DailyCap(),
    )

    enum class Signing(val code: String) {
        ASK_EVERY("every"),
        ASK_ONCE("once"),
        ;

        companion object {
            /**
             * An unknown or missing code falls back to ASK_EVERY, so a bad stored value still
             * loads.
             */
            fun of(code: String?): Signing =
                entries.firstOrNull { it.code == code } ?: Signing.ASK_EVERY
        }
    }

    operator fun get(walletId: String): Prefs = load()[walletId] ?: Prefs()

    fun set(walletId: String, prefs: Prefs) {
        // With MIN_CAP 10_000 and MAX_CAP 10_000_000, a cap of 5_000 fails here with
        // IllegalArgumentException, and nothing is written.
        require(
            prefs.cap.capDrops in MIN_CAP..MAX_CAP
        ) { Words.t("messagingpre_daily_cap_out_of_range", "daily cap out of range") }

        // Adding the pair replaces any existing entry for this wallet and keeps the others.
        save(load() + (walletId to prefs))
    }

    /**
     * Records [drops] spent on [day] against the wallet's daily cap.
     */
    fun spend(walletId: String, day: Long, drops: Long) {
        // The update goes through set, so the recorded cap must still lie within range or the
        // spend throws and is not stored.
        val prefs = get(walletId)
        set(walletId, prefs.copy(cap = prefs.cap.record(drops, day)))
    }

    /** Drops a wallet's record. */
    fun forget(walletId: String) {
        val all = load().toMutableMap()
        all.remove(walletId)
        save(all)
    }

    private fun load(): Map<String, Prefs> {
        // A missing file means no wallet has preferences yet, so get returns the defaults.
        val sealed = files.read(FILE) ?: return emptyMap()
        val root = parseObject(device.open(ALIAS, sealed))
        // Each entry must be a JSON object or the cast throws. Absent fields take the defaults
        // below.
        return root.mapValues { (_, entry) ->
            val sub = entry as JsonObject
            Prefs(
                signing = Signing.of((sub["signing"] as? JsonPrimitive)?.contentOrNull),
                cap = DailyCap(
                    capDrops = sub.loadLong("cap") ?: DailyCap().capDrops,
                    day = sub.loadLong("day") ?: 0L,
                    spentDrops = sub.loadLong("spent") ?: 0L,
                ),
            )
        }
    }

    private fun save(all: Map<String, Prefs>) {
        // The keys written here must match the keys load reads.
        val root = buildJsonObject {
            for ((walletId, p) in all) {
                put(walletId, buildJsonObject {
                    put("signing", p.signing.code)
                    put("cap", p.cap.capDrops)
                    put("day", p.cap.day)
                    put("spent", p.cap.spentDrops)
                })
            }
        }
        files.write(
            FILE,
            device.seal(
                ALIAS,
                root.toString().encodeToByteArray(),
            ),
        )
    }

    /**
     * A missing or non-numeric value gives null, so load applies the default.
     */
    private fun JsonObject.loadLong(key: String): Long? = (this[key] as? JsonPrimitive)?.longOrNull

    companion object {
        const val ALIAS = "xts-messaging"
        const val FILE = "messaging"

        const val MIN_CAP = 10_000L
        const val MAX_CAP = 10_000_000L
    }
}
