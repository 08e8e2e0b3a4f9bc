package xts.sign

import com.ionspin.kotlin.crypto.signature.Signature
import java.math.BigDecimal
import java.net.URI
import java.net.URLEncoder
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import xts.i18n.Words
import xts.node.Accounts
import xts.node.Amount
import xts.node.Describe
import xts.node.Network
import xts.node.str
import xts.tx.TxCodec

/**
 * A website's request to sign: a transaction ([type] is its TransactionType) or a sign-in
 * ([type] is [SIGN_IN]). With a [callback] the signature is posted there; without one the signed
 * transaction is submitted.
 *
 * A link is [LINK_BASE] followed by the request and, after a dot, the sign-request service's
 * signature, both base64url. The request is JSON: `xts` (the format's version), `origin` (the site),
 * `callback`, `expires` (ledger time, seconds since 2000), `note`, `id`, and either `tx` with
 * `network`, or `signin` (`site`, `id`). The service signs (Ed25519, over the request's bytes) only
 * what the site it names filed; [verified] says the signature checks out with the service's key.
 */
class SignRequest(
    val type: String,
    val origin: String,
    val id: String,
    val tx: JsonObject?,
    val callback: String?,
    val expires: Long?,
    val note: String?,
    val verified: Boolean,
) {
    /** What the transaction does, in the user's words: a headline, then its terms; empty for a sign-in. */
    fun describe(): List<String> {
        val tx = tx ?: return emptyList()
        val flags = (tx["Flags"] as? JsonPrimitive)?.longOrNull ?: 0L
        fun has(flag: Long) = flags and flag != 0L
        fun amount(k: String) = Amount.of(tx[k])?.toString()
        fun number(k: String) = (tx[k] as? JsonPrimitive)?.longOrNull
        fun asset(k: String) = (tx[k] as? JsonObject)?.let { a -> a.str("currency")?.let { Accounts.currencyName(it, a.str("issuer")) } }
        fun tokens(k: String) = (tx[k] as? JsonObject)?.str("value")
        val pool = "${asset("Asset")}/${asset("Asset2")}"
        val lines = mutableListOf<String>()
        when (type) {
            "Payment" -> {
                val tag = number("DestinationTag")?.let { " (tag $it)" } ?: ""
                lines += Words.t("signrequest_pay_x_to_x_x", "Pay %1\$s to %2\$s%3\$s", amount("Amount"), tx.str("Destination"), tag)
                amount("SendMax")?.let { lines += Words.t("signrequest_paying_with_at_most_x", "Paying with at most %1\$s", it) }
                if (has(0x00020000)) lines += Words.t("signrequest_partial_payment_the_receiver_may_get", "Partial payment: the receiver may get %1\$s",
                    amount("DeliverMin")?.let { Words.t("signrequest_as_little_as_x", "as little as %1\$s", it) }
                        ?: Words.t("signrequest_possibly_almost_nothing", "possibly almost nothing"))
            }
            "OfferCreate" -> {
                lines += Words.t("signrequest_place_an_order_give_up_to", "Place an order: give up to %1\$s to get %2\$s", amount("TakerGets"), amount("TakerPays"))
                number("OfferSequence")?.let { lines += Words.t("signrequest_replaces_your_order_x", "Replaces your order %1\$s", it) }
                if (has(0x00010000)) lines += Words.t("signrequest_passive_won_t_take_existing_orders", "Passive: won't take existing orders")
                if (has(0x00020000)) lines += Words.t("signrequest_fills_what_it_can_now_cancels", "Fills what it can now, cancels the rest")
                if (has(0x00040000)) lines += Words.t("signrequest_all_at_once_or_not_at", "All at once or not at all")
                if (has(0x00080000)) lines += Words.t("signrequest_sells_all_of_it_even_if", "Sells all of it, even if that gets more than asked")
                number("Expiration")?.let { lines += Words.t("signrequest_expires_at_ledger_time_x", "Expires at ledger time %1\$s", it) }
            }
            "OfferCancel" -> lines += Words.t("signrequest_cancel_your_order_x", "Cancel your order %1\$s", number("OfferSequence"))
            "TrustSet" -> {
                val limit = tx["LimitAmount"] as? JsonObject
                val token = asset("LimitAmount")
                lines += if (limit?.str("value")?.toBigDecimalOrNull()?.signum() == 0)
                    Words.t("signrequest_remove_the_token_x_issuer_x", "Remove the token %1\$s (issuer %2\$s)", token, limit.str("issuer"))
                else Words.t("signrequest_add_the_token_x_from_x", "Add the token %1\$s from %2\$s", token, limit?.str("issuer"))
            }
            "AMMDeposit" -> {
                val a = amount("Amount")
                val b = amount("Amount2")
                lines += when {
                    a != null && b != null -> Words.t("signrequest_add_x_and_x_to_the", "Add %1\$s and %2\$s to the %3\$s pool", a, b, pool)
                    a != null -> Words.t("signrequest_add_x_to_the_x_pool", "Add %1\$s to the %2\$s pool", a, pool)
                    else -> Words.t("signrequest_add_to_the_x_pool", "Add to the %1\$s pool", pool)
                }
                tokens("LPTokenOut")?.let { lines += Words.t("signrequest_to_get_x_of_its_pool", "To get %1\$s of its pool tokens", it) }
            }
            "AMMWithdraw" -> {
                val out = listOfNotNull(amount("Amount"), amount("Amount2")).joinToString(", ")
                if (has(0x00020000) || has(0x00040000))
                    lines += Words.t("signrequest_take_everything_you_have_out_of", "Take everything you have out of the %1\$s pool", pool)
                else if (out.isNotEmpty()) lines += Words.t("signrequest_take_x_out_of_the_x", "Take %1\$s out of the %2\$s pool", out, pool)
                tokens("LPTokenIn")?.let { lines += Words.t("signrequest_returning_x_of_its_pool_tokens", "Returning %1\$s of its pool tokens", it) }
            }
            "AMMVote" -> {
                // The fee counts in 1/100,000: 500 is 0.5%.
                val fee = number("TradingFee")?.let { BigDecimal(it).movePointLeft(3).stripTrailingZeros().toPlainString() + "%" }
                lines += Words.t("signrequest_vote_for_a_x_trading_fee", "Vote for a %1\$s trading fee in the %2\$s pool", fee, pool)
            }
            "NFTokenAcceptOffer" -> {
                val offer = tx.str("NFTokenSellOffer") ?: tx.str("NFTokenBuyOffer")
                lines += Words.t("signrequest_accept_an_nft_offer_x", "Accept an NFT offer (%1\$s)", offer?.let(Describe::short))
                amount("NFTokenBrokerFee")?.let { lines += Words.t("signrequest_with_a_broker_fee_of_x", "With a broker fee of %1\$s", it) }
            }
            "EscrowFinish" -> lines += Words.t("signrequest_release_escrow_x_created_by_x", "Release escrow %1\$s created by %2\$s", number("OfferSequence"), tx.str("Owner"))
            else -> {
                lines += type
                lines += Words.t("signrequest_xts_can_t_fully_read_this", "XTS can't fully read this transaction: check its details before you sign.")
            }
        }
        if (callback != null) lines += Words.t("signrequest_the_result_will_be_reported_to", "The result will be reported to %1\$s.", origin)
        return lines
    }

    companion object {
        const val SIGN_IN = "SignIn"

        /** The newest version of the request format this reads. */
        const val VERSION = 1

        /** XRP Ledger time counts seconds from 2000-01-01; adding this gives Unix seconds. */
        const val RIPPLE_EPOCH = 946_684_800L

        /** Where sign-request links start; the request follows. */
        const val LINK_BASE = "https://xrpltokenservices.com/sign#"

        /** The sign-request service's public key (JSON `public_key`, hex), that checks a request's signature. */
        const val KEY_URL = "https://xrpltokenservices.com/sign/api/key"

        /** Where a request shortened to an id is fetched from; it answers `{"link": …}`. */
        private const val FETCH_BASE = "https://xrpltokenservices.com/sign/api/request/"

        private val BASE64URL = Regex("[A-Za-z0-9_-]+")
        private val SITE = Regex("[a-z0-9.-]{1,253}")
        private val SIGN_IN_ID = Regex("[A-Za-z0-9_-]{8,100}")

        fun fetchUrl(shortId: String): String {
            require(Regex("[A-Za-z0-9_-]{4,100}").matches(shortId)) {
                Words.t("signrequest_not_an_xts_sign_request", "Not an XTS sign request.")
            }
            return FETCH_BASE + URLEncoder.encode(shortId, "UTF-8")
        }

        /** Whether [text] is a sign-request link, to be read (or refused) by [parse]. */
        fun isLink(text: String) = text.trim().startsWith(LINK_BASE, ignoreCase = true)

        private fun refuse(message: String): Nothing = throw IllegalArgumentException(message)

        /**
         * Reads a sign-request link for the app on network [on], checking its signature with the service's
         * [serviceKey]; throws [IllegalArgumentException] with the reason when XTS won't sign it.
         */
        fun parse(link: String, on: Network, serviceKey: ByteArray): SignRequest {
            val now = System.currentTimeMillis() / 1000 - RIPPLE_EPOCH
            val text = link.trim()
            if (text.isEmpty()) refuse(Words.t("signrequest_the_request_is_empty", "The request is empty."))
            if (!isLink(text)) refuse(Words.t("signrequest_not_an_xts_sign_request", "Not an XTS sign request."))
            val parts = text.substring(LINK_BASE.length).split('.')
            if (parts[0].isEmpty()) refuse(Words.t("signrequest_the_request_is_empty", "The request is empty."))
            if (parts.size > 2 || parts.any { !BASE64URL.matches(it) })
                refuse(Words.t("signrequest_not_base64url", "The request isn't base64url: the link may be cut."))
            val damaged = Words.t("signrequest_the_request_is_damaged", "The request is damaged: ask the site for a new link.")
            val decoded = try { parts.map { Base64.getUrlDecoder().decode(it) } } catch (e: IllegalArgumentException) { refuse(damaged) }
            val bytes = decoded[0]
            val signature = decoded.getOrNull(1)
            val r = try { Json.parseToJsonElement(bytes.decodeToString(throwOnInvalidSequence = true)).jsonObject } catch (e: Exception) { refuse(damaged) }
            val version = (r["xts"] as? JsonPrimitive)?.intOrNull
                ?: refuse(Words.t("signrequest_not_an_xts_sign_request", "Not an XTS sign request."))
            if (version > VERSION) refuse(Words.t("signrequest_this_request_needs_a_newer_version", "This request needs a newer version of XTS."))
            val origin = r.str("origin")?.takeIf { SITE.matches(it) } ?: refuse(damaged)
            val verified = signature != null && try {
                Signature.verifyDetached(signature.toUByteArray(), bytes.toUByteArray(), serviceKey.toUByteArray()); true
            } catch (e: Exception) { false }
            val callback = r.str("callback")
            val repliesToSite = callback != null && try { URI(callback).let { it.scheme == "https" && it.host == origin } } catch (e: Exception) { false }
            val expires = (r["expires"] as? JsonPrimitive)?.longOrNull
            val tx = r["tx"] as? JsonObject
            val signIn = r["signin"] as? JsonObject
            if (tx == null && signIn == null) refuse(Words.t("signrequest_the_request_has_no_transaction", "The request has no transaction."))
            if (tx == null) {
                val site = signIn?.str("site")
                val id = signIn?.str("id")
                if (site == null || id == null || !SITE.matches(site) || !SIGN_IN_ID.matches(id))
                    refuse(Words.t("signrequest_this_sign_in_is_damaged_no", "This sign-in is damaged: no site or id."))
                if (site != origin) refuse(Words.t("signrequest_this_sign_in_is_for_x", "This sign-in is for %1\$s, but the request comes from %2\$s.", site, origin))
                if (!verified) refuse(Words.t("signrequest_this_sign_in_isn_t_from", "This sign-in isn't from that site: xrpltokenservices.com didn't sign it."))
                if (callback == null) refuse(Words.t("signrequest_this_sign_in_has_nowhere_to", "This sign-in has nowhere to reply to."))
                if (!repliesToSite) refuse(Words.t("signrequest_this_sign_in_replies_somewhere_other", "This sign-in replies somewhere other than the site."))
                if (expires == null) refuse(Words.t("signrequest_this_sign_in_has_no_expiry", "This sign-in has no expiry."))
                if (expires < now) refuse(Words.t("signrequest_this_sign_in_has_expired_start", "This sign-in has expired: start again on the site."))
                return SignRequest(SIGN_IN, origin, id, null, callback, expires, r.str("note"), true)
            }
            val type = tx.str("TransactionType") ?: refuse(Words.t("signrequest_the_transaction_has_no_type", "The transaction has no type."))
            if (type !in TxCodec.TX_TYPES) refuse(Words.t("signrequest_xts_doesn_t_sign_x_transactions", "XTS doesn't sign %1\$s transactions.", type))
            if (tx["Signers"] != null || tx.str("SigningPubKey") == "")
                refuse(Words.t("signrequest_multi_signed_transactions_aren_t_supported", "Multi-signed transactions aren't supported."))
            val network = r.str("network")
                ?: refuse(Words.t("signrequest_the_request_doesn_t_say_which", "The request doesn't say which network it is for."))
            val net = Network.entries.firstOrNull { it.name.equals(network, ignoreCase = true) }
                ?: refuse(Words.t("signrequest_unknown_network_x", "Unknown network: %1\$s", network))
            if (net != on) refuse(Words.t("signrequest_this_request_is_for_x_but", "This request is for %1\$s, but XTS is on %2\$s.", net.label, on.label))
            if (callback != null && !repliesToSite)
                refuse(Words.t("signrequest_the_request_s_reply_address_isn", "The request's reply address isn't the site's."))
            if (expires != null && expires < now)
                refuse(Words.t("signrequest_this_request_has_expired_ask_the", "This request has expired: ask the site for a new one."))
            return SignRequest(type, origin, r.str("id") ?: "", tx, callback, expires, r.str("note"), verified)
        }
    }
}
