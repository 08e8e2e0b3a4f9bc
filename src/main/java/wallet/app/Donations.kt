package wallet.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import xts.node.AccountState
import xts.node.Network
import xts.node.Token
import xts.tx.Donation

/**
 * Donations of held tokens. On mainnet, asks the donation service whether it
 * takes a token and reads each receiver's tokens from the ledger.
 */
object Donations {
    /** receiver -> that receiver's tokens, read from the ledger. */
    var lines by mutableStateOf<Map<String, List<Token>>>(emptyMap())
        private set

    /** Answers from the donation service. key -> (receiver, why). */
    val verdicts = mutableStateMapOf<String, Pair<String?, String?>>()

    /** Tokens whose verdict is still out. key -> true. */
    val checking = mutableStateMapOf<String, Boolean>()

    private var readAt = 0L
    private var readOn: Network? = null

    /**
     * The balance is part of the key, so a verdict holds only for that exact balance. Once the
     * balance changes, the token is asked about afresh.
     */
    private fun key(t: Token) = "${t.code}|${t.issuer}|${t.balance}"

    /**
     * The receiver a held token could donate to, if any; falls back to the
     * receiver named in its verdict.
     */
    fun receiverFor(t: Token): String? {
        // A zero, negative or unparseable balance becomes 0.000001, so the lookup always gets a
        // positive amount.
        val balance = t.balance.takeIf { (it.toDoubleOrNull() ?: 0.0) > 0.0 } ?: "0.000001"
        return Donation.receiver(lines, t.code, t.issuer, balance)
            ?: verdicts[key(t)]?.first
    }

    /** Asks the donation service whether it takes this token and records its answer. */
    suspend fun ask(t: Token) {
        if (Chain.network != Network.MAINNET) return
        if ((t.balance.toDoubleOrNull() ?: 0.0) <= 0.0) return
        val k = key(t)
        // A failed ask records no verdict, so it is retried on the next call.
        if (receiverFor(t) != null || k in verdicts) return
        if (checking[k] == true) return // already asking
        // The mark is set before the first suspension, so a second call for this key returns above
        // instead of posting again.
        checking[k] = true
        try {
            // An error status still carries a JSON answer, so the error stream is read as well.
            val reply = withContext(Dispatchers.IO) {
                val conn = (URL(Hosts.url("https://service.example/xts/donate-check"))
                    .openConnection() as HttpURLConnection)
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 10_000
                conn.readTimeout = 90_000
                conn.setRequestProperty("Content-Type", "application/json")
                conn.outputStream.use {
                    it.write(JSONObject()
                        .put("currency", t.code)
                        .put("issuer", t.issuer)
                        .put("amount", t.balance)
                        .toString().toByteArray())
                }
                val status = conn.responseCode
                val text = try {
                    (if (status < 400) conn.inputStream else conn.errorStream)
                        .bufferedReader().use { it.readText() }
                } finally {
                    conn.disconnect()
                }
                JSONObject(text)
            }
            if (reply.optBoolean("accept")) {
                verdicts[k] = (reply.optString("receiver").ifEmpty { null }) to null
                // The refresh is forced so the receivers' tokens are reread now rather than after
                // the five-minute window.
                refresh(force = true)
            } else {
                val why = reply.optString("why").ifEmpty {
                    tr(R.string.donations_xts_can_t_take_this_token)
                }
                verdicts[k] = null to why
            }
        } catch (e: Exception) {
            // Unreachable or unreadable: the token stays undecided.
        } finally {
            // The mark is cleared even on failure or cancellation, so the token is never left
            // marked as in flight.
            checking.remove(k)
        }
    }

    /** Whether an ask for this token is in flight. */
    fun isChecking(t: Token): Boolean = checking[key(t)] == true

    /** Reads each receiver's tokens, at most every five minutes unless forced. */
    suspend fun refresh(force: Boolean = false) {
        if (Chain.network != Network.MAINNET) { lines = emptyMap(); return }
        // A network switch also forces a reread. If the last read was at 0 s, a call at 240 s is
        // skipped and one at 301 s reads.
        if (!force && readOn == Chain.network &&
            System.currentTimeMillis() - readAt < 300_000) return
        val next = mutableMapOf<String, List<Token>>()
        for (receiver in Donation.RECEIVERS) try {
            val tokens = withContext(Dispatchers.IO) {
                (Chain.reader!!.read(receiver) as? AccountState.Active)?.tokens
            } ?: continue
            next[receiver] = tokens
        } catch (_: Exception) {
            // An unreadable receiver is skipped.
        }
        // If every receiver failed, the old lines and read time stay, so the next call tries
        // again.
        if (next.isNotEmpty()) { lines = next; readAt = System.currentTimeMillis(); readOn = Chain.network }
    }

    /** Why a token cannot donate, once the service has said so. */
    fun whyNot(t: Token): String? = verdicts[key(t)]?.second
}
