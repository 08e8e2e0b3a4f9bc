package wallet.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.json.JSONArray
import org.json.JSONObject
import xts.node.AccountState
import xts.node.LpPair
import xts.node.Network
import xts.node.PoolAsset
import xts.node.Reserve
import xts.node.Token

/**
 * The last-seen read for each account, its cached values and the last USD-per-XRP quote,
 * kept in SharedPreferences once [init] has run.
 *
 * Stored as a minimal JSON document with plain `JSONObject`.
 */
object AccountCache {

    // Null until [init] runs; every call no-ops until then.
    private var prefs: SharedPreferences? = null
    // Per-account "a refresh for this address is in flight" flags, kept in memory only.
    val refreshing = SnapshotStateMap<String, Boolean>()

    fun init(ctx: Context) {
        prefs = ctx.getSharedPreferences("xts-account-cache", Context.MODE_PRIVATE)
    }

    fun get(address: String): AccountState? = try {
        // A missing key or malformed JSON throws inside decode and reaches the catch below.
        prefs?.getString(key(address), null)?.let { decode(JSONObject(it)) }
    } catch (e: Exception) {
        null // a corrupt entry just reads as "no cache"
    }

    fun put(address: String, s: AccountState) {
        try {
            // apply() commits in memory at once and writes to disk in the background; a failure
            // there is not reported.
            prefs?.edit()?.putString(key(address), encode(s).toString())?.apply()
        } catch (_: Exception) { /* best-effort */ }
    }

    /** The cached values for [address] on [network], or null when none or unreadable. */
    fun values(address: String, network: Network = Chain.network): Map<String, Double>? = try {
        prefs?.getString("v|${key(address, network)}", null)?.let { encoded ->
            val o = JSONObject(encoded)
            // Any entry that is not a number makes getDouble throw, and the whole map then reads
            // as null.
            o.keys().asSequence().associateWith { o.getDouble(it) }
        }
    } catch (e: Exception) {
        null
    }

    fun putValues(address: String, v: Map<String, Double>) {
        try {
            // Always written under the current Chain.network, so after a network switch values()
            // with the default network will not find it.
            prefs?.edit()?.putString("v|${key(address)}", JSONObject(v as Map<*, *>).toString())?.apply()
        } catch (_: Exception) { /* best-effort */ }
    }

    /**
     * The last stored reference-price quote, or null when none is stored. Setting null
     * clears it.
     */
    var usdPerXrp: Double?
        get() = prefs?.getFloat("usd", -1f)?.takeIf { it > 0f }?.toDouble()
        set(value) { prefs?.edit()?.putFloat("usd", (value ?: -1.0).toFloat())?.apply() }

    // The network is part of the key, so a reading cached on one network is never served
    // for the same address on another.

    private fun key(address: String, network: Network = Chain.network) = "${network.name}|$address"

    private fun encode(state: AccountState): JSONObject = when (state) {
        is AccountState.NotActivated -> JSONObject()
            .put("t", "n")
            .put("rb", state.reserve.baseDrops)
            .put("ri", state.reserve.perObjectDrops)

        is AccountState.Active -> JSONObject()
            .put("t", "a")
            .put("b", state.balanceDrops)
            .put("o", state.ownerCount)
            .put("rb", state.reserve.baseDrops)
            .put("ri", state.reserve.perObjectDrops)
            .put("tk", JSONArray(state.tokens.map { token ->
                JSONObject()
                    .put("c", token.code).put("n", token.name).put("i", token.issuer)
                    .put("b", token.balance).put("l", token.limit)
                    .apply {
                        token.lp?.let { lp ->
                            put("lp", JSONArray(listOf(lp.a, lp.b).map {
                                // An absent issuer is stored as "" and decodeSide turns "" back
                                // into null, so null survives the round trip.
                                JSONObject().put("c", it.code).put("i", it.issuer ?: "")
                            }))
                        }
                    }
            }))
    }

    private fun decode(o: JSONObject): AccountState {
        val reserve = Reserve(o.getLong("rb"), o.getLong("ri"))
        // A not-activated entry holds only "t", "rb" and "ri", so this must return before "tk" or
        // "b" is read.
        if (o.getString("t") == "n") return AccountState.NotActivated(reserve)
        val arr = o.getJSONArray("tk")
        val tokens = (0 until arr.length()).map { i ->
            val t = arr.getJSONObject(i)
            Token(
                t.getString("c"), t.getString("n"), t.getString("i"),
                t.getString("b"), t.getString("l"),
                t.optJSONArray("lp")?.let { lp ->
                    LpPair(
                        lp.decodeSide(0),
                        lp.decodeSide(1),
                    )
                },
            )
        }
        return AccountState.Active(o.getLong("b"), o.getInt("o"), reserve, tokens)
    }

    private fun JSONArray.decodeSide(i: Int) = getJSONObject(i).let {
        PoolAsset(it.getString("c"), it.getString("i").ifEmpty { null })
    }
}
