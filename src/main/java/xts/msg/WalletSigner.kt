package xts.msg

import alneza.TxSigner
import alneza.Xrpl
import xts.i18n.Words
import xts.keys.SecpSigner

/**
 * WalletSigner: every payment this wallet makes goes through here, and this is where it is
 * decided whether to sign without asking.
 *
 *  - When AutoSign allows it, the cost fits today's allowance and the gate has a cached key,
 *    sign with that key, no prompt.
 *  - Otherwise ask the gate for the key, with the reason spelled out when there is one, and sign
 *    with the key it gives.
 */
class WalletSigner(
    override val address: String,
    override val signingPubKey: UByteArray,  // 33 bytes
    private val gate: KeyGate,
    private val pool: () -> Set<String>,
    private val priceDrops: (Int) -> Int,
) : TxSigner {

    init {
        require(signingPubKey.size == 33) {
            Words.t("walletsigner_a_signing_key_is_33_bytes", "a signing key is 33 bytes")
        }
    }

    override suspend fun sign(unsigned: List<Pair<Xrpl.Field, Xrpl.Value>>): Xrpl.Signed {
        val v = AutoSign.check(unsigned, address, pool(), priceDrops)
        val c = (v as? AutoSign.Verdict.Auto)
        if (c != null && gate.fits(c.costDrops)) {
            gate.cached()?.let { key ->
                val s = signWith(key, unsigned)
                gate.record(c.costDrops)
                return s
            }
        }
        // The reason shown with the prompt, if there is one.
        val why = if (v is AutoSign.Verdict.Ask) v.why
            else if (c != null && !gate.fits(c.costDrops))
                Words.t("walletsigner_it_would_go_over_today_s", "it would go over today's auto-sign limit")
            else null
        val s = signWith(gate.ask(why), unsigned)
        if (c != null) gate.record(c.costDrops)  // still counts against today's allowance
        return s
    }

    /** Sign with [key], which must belong to the paying account. */
    private suspend fun signWith(key: MsgKey, u: List<Pair<Xrpl.Field, Xrpl.Value>>): Xrpl.Signed {
        check(key.address == address) {
            Words.t("walletsigner_the_key_given_isn_t_the", "the key given isn't the paying account's")
        }
        return when (key) {
            is MsgKey.Secp -> SecpSigner.sign(u, key.keys)
            is MsgKey.Ed -> key.wallet.sign(u)
        }
    }
}
