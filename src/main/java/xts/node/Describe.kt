/*
 * Turns XRP Ledger transaction records, as an account_tx response returns them, into history Entry
 * values seen from one account. page walks the response's transactions array and calls entry for
 * each item. entry picks a headline by TransactionType and uses the sending account to judge
 * direction, then fills in the counterparty, amount, fee, date, tag and memo. For this account's
 * own OfferCreate, offerHeadline reads the metadata's AffectedNodes through delta and amountText
 * to report what was actually traded and what remains on the order book. Each text goes through
 * Words.t with a key and an English default, and addresses go through the caller's name lookup or
 * short.
 */
package xts.node

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull
import xts.i18n.Words
import java.math.BigDecimal
import java.math.BigInteger
import java.math.MathContext
import kotlin.math.abs

internal object Describe {
    /**
     * Seconds added to a ledger timestamp, which counts from the ledger's own epoch, to get Unix
     * seconds; entry uses it when building the date.
     */
    private const val RIPPLE_EPOCH = 946_684_800L

    /** Up to ten significant digits, without trailing zeros or exponent notation. */
    private fun trimNumber(value: Double): String {
        // Going through toString takes the shortest decimal for the double, so 0.1 + 0.2
        // (0.30000000000000004) rounds to 0.3000000000 and then strips to 0.3.
        val decimal = BigDecimal(value.toString()).round(MathContext(10))
        // Zero is rebuilt with scale 0, so it prints as "0" and not with a trailing fraction.
        val trimmed = if (decimal.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else decimal.stripTrailingZeros()
        return trimmed.toPlainString()
    }

    /** [value] shown with [of]'s currency and issuer, keeping [of]'s own value
     *  when the two agree to within rounding. */
    private fun amountText(value: Double, of: Amount?): String {
        // Commas are dropped so a grouped value such as "1,000.5" still parses; a missing or
        // unparsable value leaves exact null and falls to the last line.
        val exact = of?.value?.replace(",", "")?.toDoubleOrNull()
        // The test is a relative difference below one part in a billion: 9.9999999999 against 10
        // differs by 1e-11, so the order's own "10" is kept. Requiring exact > 0 keeps the
        // division defined.
        if (of != null && exact != null && exact > 0.0 && abs(value - exact) / exact < 1e-9) {
            return Amount(trimNumber(exact), of.currency, of.issuer).toString()
        }
        // Without [of] the currency is empty and the issuer null.
        return Amount(trimNumber(value), of?.currency ?: "", of?.issuer).toString()
    }

    /** The change in [me]'s balance of [field]'s asset, read from the metadata's
     *  AffectedNodes. XRP: the AccountRoot, with the fee added back. Tokens: the
     *  RippleState line, signed by which side of the line this account sits on.
     *  Null when absent. */
    private fun delta(meta: JsonObject, me: String, field: JsonElement?, fee: Long): Double? {
        // XRP amounts are plain drop strings and tokens are objects with currency and issuer; a
        // null field is neither, so no RippleState currency matches and the result is null.
        val isXrp = field is JsonPrimitive
        val token = (field as? JsonObject)
        val want = token?.str("currency")
        val issuer = token?.str("issuer")
        val nodes = meta["AffectedNodes"] as? JsonArray ?: return null
        for (entry in nodes) {
            // A token line opened by this transaction appears as a CreatedNode and starts from zero.
            val created = ((entry as? JsonObject)?.get("CreatedNode") as? JsonObject)?.takeIf { !isXrp }
            val modified = created ?: (entry as? JsonObject)?.get("ModifiedNode") as? JsonObject ?: continue
            val final = (if (created != null) modified["NewFields"] else modified["FinalFields"]) as? JsonObject ?: continue
            // A created line has no PreviousFields, so a zero balance is made up for it and the
            // whole new balance counts as the change.
            val previous = if (created != null) JsonObject(mapOf("Balance" to JsonObject(mapOf("value" to JsonPrimitive("0"))))) else modified["PreviousFields"] as? JsonObject ?: continue
            // A node with no previous Balance did not change a balance in this transaction, so it
            // is skipped.
            previous["Balance"] ?: continue
            if (isXrp) {
                if (modified.str("LedgerEntryType") != "AccountRoot") continue
                if (final.str("Account") != me) continue
                // Once this account's AccountRoot is found, an unparsable balance ends the search
                // with null instead of trying other nodes.
                val before = previous.str("Balance")?.toLongOrNull() ?: return null
                val after = final.str("Balance")?.toLongOrNull() ?: return null
                // The fee is added back so only the trade is counted: before 100_000_000 drops,
                // after 89_999_988, fee 12 gives (89_999_988 − 100_000_000 + 12) / 1_000_000 =
                // −10.0 XRP.
                return (after - before + fee) / 1_000_000.0
            }
            if (modified.str("LedgerEntryType") != "RippleState") continue
            val balance = final["Balance"] as? JsonObject ?: continue
            if (balance.str("currency") != want) continue
            val low = (final["LowLimit"] as? JsonObject)?.str("issuer")
            val high = (final["HighLimit"] as? JsonObject)?.str("issuer")
            // The line must join [me] to the wanted issuer on either side; any other line is
            // skipped. The stored balance reads from the low account's side, so a change on the
            // high side is negated below.
            val highSide = when {
                me == low && high == issuer -> false
                me == high && low == issuer -> true
                else -> continue
            }
            // A matching line whose values can't be read stops the loop, so the result is null.
            val before = previous["Balance"] as? JsonObject ?: break
            val beforeValue = before.str("value")?.toDoubleOrNull() ?: break
            val afterValue = balance.str("value")?.toDoubleOrNull() ?: break
            // With [me] on the high side, a balance going from −5 to −15 gives −5 − (−15) = 10
            // received.
            return if (highSide) beforeValue - afterValue else afterValue - beforeValue
        }
        return null
    }

    /** A name for an address, or its shortened form when the wallet doesn't know it; "someone" without one. */
    private fun entryWho(name: (String) -> String?, address: String?): String {
        if (address == null) return "someone"
        return name(address) ?: short(address)
    }

    /** Whether the transaction touched an Offer node whose account is [me]. */
    private fun ownOfferTouched(meta: JsonObject?, me: String): Boolean {
        val nodes = meta?.get("AffectedNodes") as? JsonArray ?: return false
        for (entry in nodes) {
            // Each affected entry wraps a single node under CreatedNode, ModifiedNode or
            // DeletedNode; the first value is that node.
            val affected = (entry as? JsonObject)?.values?.firstOrNull() as? JsonObject ?: continue
            if (affected.str("LedgerEntryType") != "Offer") continue
            val final = affected["FinalFields"] as? JsonObject
            // Existing and deleted offers carry FinalFields, while created ones carry NewFields;
            // either naming [me] counts.
            if (final?.str("Account") == me) return true
            val fresh = affected["NewFields"] as? JsonObject
            if (fresh?.str("Account") == me) return true
        }
        return false
    }

    /** The headline for this account's own OfferCreate: what it traded, per the
     *  metadata, and the offer it left on the order book (CreatedNode/NewFields). */
    private fun offerHeadline(tx: JsonObject, meta: JsonObject?, me: String, gets: Amount?, pays: Amount?, result: String): String {
        // A killed order gets its own line before any metadata is read.
        if (result == "tecKILLED") {
            return Words.t("history_your_order_to_sell_x_for", "Your order to sell %1\$s for %2\$s wasn't filled, so it was cancelled", gets, pays)
        }
        if (result == "tesSUCCESS" && meta != null) {
            // What was given and received, from the metadata's balance changes.
            val fee = (tx.str("Fee")?.toLongOrNull() ?: 0L)
            // Only a drop in balance counts as given and only a rise as received; when no drop is
            // found, the headlines fall back to the order's own TakerGets.
            val given = delta(meta, me, tx["TakerGets"], fee)?.takeIf { it < 0 }?.let { amountText(-it, gets) }
            val received = delta(meta, me, tx["TakerPays"], fee)?.takeIf { it > 0 }?.let { amountText(it, pays) }
            var resting: String? = null
            val nodes = meta["AffectedNodes"] as? JsonArray
            // The first Offer this account created in the transaction is the part that stayed on
            // the book.
            if (nodes != null) for (entry in nodes) {
                val created = (entry as? JsonObject)?.get("CreatedNode") as? JsonObject ?: continue
                val newOffer = created["NewFields"] as? JsonObject
                if (created.str("LedgerEntryType") != "Offer" || newOffer == null || newOffer.str("Account") != me) continue
                val left = Amount.of(newOffer["TakerGets"])
                val right = Amount.of(newOffer["TakerPays"])
                resting = Words.t("history_sell_x_for_x", "sell %1\$s for %2\$s", left, right)
                break
            }
            // Checks run from the fullest story to the barest: a trade plus a remainder, a trade
            // only, a remainder only, then no trade at all.
            if (received != null && resting != null) return Words.t("history_you_swapped_x_for_x_the", "You swapped %1\$s for %2\$s; the rest is on the order book (%3\$s)", given ?: gets, received, resting)
            if (received != null) return Words.t("history_you_swapped_x_for_x", "You swapped %1\$s for %2\$s", given ?: gets, received)
            if (resting != null) return Words.t("history_your_order_is_on_the_order", "Your order is on the order book, not filled yet: %1\$s", resting)
            return Words.t("history_your_order_made_no_trade_sell", "Your order made no trade: sell %1\$s for %2\$s", gets, pays)
        }
        // Other results, and success without metadata, report only the order as placed; entry
        // later adds the failure prefix where it applies.
        return Words.t("history_you_placed_an_order_sell_x", "You placed an order: sell %1\$s for %2\$s", gets, pays)
    }

    /** One history line for [item] as seen from [me]; null when it holds no transaction. */
    fun entry(item: JsonObject, me: String, name: (String) -> String? = { null }): Entry? {
        // Accepts tx or tx_json and meta or metaData, whichever the item carries; an item without
        // a transaction object gives null, and page drops it.
        val tx = (item["tx"] ?: item["tx_json"]) as? JsonObject ?: return null
        val meta = (item["meta"] ?: item["metaData"]) as? JsonObject
        val type = tx.str("TransactionType") ?: "Unknown"
        val account = tx.str("Account").orEmpty()
        var counterparty: String? = tx.str("Destination")
        // Direction depends only on the sender, so anything sent by another account has isOut
        // false.
        val isOut = account == me
        // With no metadata the result is "unknown", which is not success, so the line is later
        // marked as failed.
        val result = meta?.str("TransactionResult") ?: "unknown"
        val success = result == "tesSUCCESS"

        var amount: Amount? = null
        var line: String
        var incoming: Boolean? = null
        // Set by the branches that report a counterparty; the rest report none.
        var keepCounterparty = false

        // A tag that is not a whole number gives null, and then no tag note is added.
        val tag = (tx["DestinationTag"] as? JsonPrimitive)?.longOrNull
        val tagNote = if (tag != null) " (tag $tag)" else ""

        // A reference to entryWho, called as who(name, address) so every branch passes the
        // caller's lookup.
        val who = ::entryWho
        when (type) {
            "Payment" -> {
                // The delivered amount from the metadata; the intended one when it failed or wasn't reported.
                amount = Amount.of(meta?.get("delivered_amount"))
                // The string "unavailable" is not an amount, so it is cleared and DeliveredAmount
                // is tried next.
                if (meta?.str("delivered_amount") == "unavailable") amount = null
                if (amount == null) amount = Amount.of(meta?.get("DeliveredAmount"))
                val intended = Amount.of(tx["Amount"] ?: tx["DeliverMax"])
                // A failed payment delivered nothing, so the intended Amount, or DeliverMax when
                // there is no Amount, is shown.
                if (!success || amount == null) amount = intended
                // The four cases are a payment to oneself (an exchange), one sent, one received,
                // and one where [me] is neither sender nor destination.
                line = when {
                    isOut && counterparty == me -> Words.t("history_you_exchanged_for_x", "You exchanged for %1\$s", amount ?: Words.t("word_a_token", "a token"))
                    isOut -> { incoming = false; keepCounterparty = true; Words.t("history_you_sent_x_to_x_x", "You sent %1\$s to %2\$s%3\$s", amount ?: Words.t("word_a_payment", "a payment"), who(name, counterparty), tagNote) }
                    // Destination is [me] here, so the counterparty becomes the sender.
                    counterparty == me -> { incoming = true; keepCounterparty = true; counterparty = account; Words.t("history_you_received_x_from_x", "You received %1\$s from %2\$s", amount ?: Words.t("word_a_payment", "a payment"), who(name, account)) }
                    else -> { incoming = null; keepCounterparty = true; val text = Words.t("history_a_payment_from_x_to_x", "A payment from %1\$s to %2\$s passed through your account", who(name, account), who(name, counterparty)); counterparty = account; text }
                }
            }
            "TrustSet" -> {
                keepCounterparty = true
                var currency = "a token"
                val limit = tx["LimitAmount"] as? JsonObject
                val code = limit?.str("currency")
                if (code != null) currency = Accounts.currencyName(code, limit?.str("issuer")) ?: currency
                val lineIssuer = limit?.str("issuer")
                // For this account's own line the counterparty is the issuer; otherwise it is
                // whoever sent the TrustSet.
                counterparty = if (isOut) lineIssuer else account
                // Only this account's TrustSet can count as a removal, and only when its limit
                // parses to zero, as "0" or "0.0" both do.
                val isCancel = isOut && limit?.str("value")?.toDoubleOrNull() == 0.0
                line = when {
                    isCancel -> Words.t("history_you_removed_the_token_x_from", "You removed the token %1\$s (from %2\$s)", currency, who(name, lineIssuer))
                    isOut -> Words.t("history_you_added_the_token_x_from", "You added the token %1\$s from %2\$s", currency, who(name, lineIssuer))
                    // The line's issuer is [me], so another account set a limit on a token this
                    // account issues.
                    lineIssuer == me -> Words.t("history_x_added_your_token_x", "%1\$s added your token %2\$s", who(name, account), currency)
                    else -> Words.t("history_x_changed_a_x_token_line", "%1\$s changed a %2\$s token line that touches your account", who(name, account), currency)
                }
            }
            "OfferCreate" -> {
                val gets = Amount.of(tx["TakerGets"])
                val pays = Amount.of(tx["TakerPays"])
                // incoming stays null for this account's own offers.
                if (isOut) line = offerHeadline(tx, meta, me, gets, pays, result)
                else {
                    // ownOfferTouched chooses between the two texts below: one when an offer of
                    // this account was among the affected nodes, one when it was not.
                    incoming = null; counterparty = account; keepCounterparty = true
                    line = if (ownOfferTouched(meta, me)) Words.t("history_your_order_traded_with_x", "Your order traded with %1\$s", who(name, account))
                        else Words.t("history_a_trade_by_x_moved_tokens", "A trade by %1\$s moved tokens through your account", who(name, account))
                }
            }
            "AccountSet" -> line = if (isOut) Words.t("history_you_changed_your_account_settings", "You changed your account settings") else { incoming = null; Words.t("history_x_changed_their_settings", "%1\$s changed their settings", who(name, account)) }
            "OfferCancel" -> line = if (isOut) Words.t("history_you_cancelled_an_order", "You cancelled an order") else { incoming = null; Words.t("history_x_cancelled_an_order", "%1\$s cancelled an order", who(name, account)) }
            "SignerListSet" -> line = Words.t("history_you_changed_your_multi_signing_list", "You changed your multi-signing list")
            "DepositPreauth" -> line = Words.t("history_you_changed_who_may_pay_you", "You changed who may pay you")
            "SetRegularKey" -> line = if (tx["RegularKey"] != null) Words.t("history_you_set_a_regular_key", "You set a regular key") else Words.t("history_you_removed_your_regular_key", "You removed your regular key")
            "TicketCreate" -> line = Words.t("history_you_set_aside_transaction_tickets", "You set aside transaction tickets")
            "EscrowCreate" -> { incoming = null; amount = Amount.of(tx["Amount"]); line = if (isOut) Words.t("history_you_locked_x_in_escrow_for", "You locked %1\$s in escrow for %2\$s", amount, who(name, counterparty)) else Words.t("history_x_locked_x_in_escrow_for", "%1\$s locked %2\$s in escrow for you", who(name, account), amount) }
            "EscrowFinish" -> line = Words.t("history_an_escrow_was_released", "An escrow was released")
            "EscrowCancel" -> line = Words.t("history_an_escrow_was_cancelled", "An escrow was cancelled")
            "CheckCreate" -> line = if (isOut) Words.t("history_you_wrote_a_check_to_x", "You wrote a check to %1\$s", who(name, counterparty)) else Words.t("history_x_wrote_you_a_check", "%1\$s wrote you a check", who(name, account))
            "CheckCash" -> line = if (isOut) Words.t("history_you_cashed_a_check", "You cashed a check") else Words.t("history_x_cashed_your_check", "%1\$s cashed your check", who(name, account))
            "CheckCancel" -> line = Words.t("history_a_check_was_cancelled", "A check was cancelled")
            "NFTokenMint" -> line = if (isOut) Words.t("history_you_minted_an_nft", "You minted an NFT") else Words.t("history_x_minted_an_nft_for_you", "%1\$s minted an NFT for you", who(name, account))
            "NFTokenBurn" -> line = Words.t("history_an_nft_was_burned", "An NFT was burned")
            "NFTokenCreateOffer" -> line = if (isOut) Words.t("history_you_made_an_nft_offer", "You made an NFT offer") else Words.t("history_x_made_you_an_nft_offer", "%1\$s made you an NFT offer", who(name, account))
            "NFTokenAcceptOffer" -> line = Words.t("history_an_nft_changed_hands", "An NFT changed hands")
            "NFTokenCancelOffer" -> line = Words.t("history_an_nft_offer_was_cancelled", "An NFT offer was cancelled")
            "AMMCreate" -> line = Words.t("history_you_created_an_amm_pool", "You created an AMM pool")
            "AMMDeposit" -> line = if (isOut) Words.t("history_you_added_to_an_amm_pool", "You added to an AMM pool") else Words.t("history_x_added_to_an_amm_pool", "%1\$s added to an AMM pool", who(name, account))
            "AMMWithdraw" -> line = if (isOut) Words.t("history_you_took_out_of_an_amm", "You took out of an AMM pool") else Words.t("history_x_took_out_of_an_amm", "%1\$s took out of an AMM pool", who(name, account))
            "AMMVote" -> line = Words.t("history_you_voted_on_an_amm_pool", "You voted on an AMM pool's fee")
            "AMMBid" -> line = Words.t("history_you_bid_for_an_amm_pool", "You bid for an AMM pool's auction slot")
            "Clawback" -> line = if (isOut) Words.t("history_you_clawed_back_a_token", "You clawed back a token") else Words.t("history_x_clawed_back_their_token_from", "%1\$s clawed back their token from you", who(name, account))
            "AccountDelete" -> { if (isOut) { line = Words.t("history_you_deleted_this_account_sending_what", "You deleted this account, sending what was left to %1\$s", who(name, counterparty)) } else { incoming = true; counterparty = account; keepCounterparty = true; line = Words.t("history_x_deleted_their_account_and_sent", "%1\$s deleted their account and sent the rest to you", who(name, account)) } }
            else -> line = if (isOut) Words.t("history_you_sent_a_x_transaction", "You sent a %1\$s transaction", type) else Words.t("history_a_x_by_x_touched_your", "A %1\$s by %2\$s touched your account", type, who(name, account))
        }

        // Branches that never set keepCounterparty, such as EscrowCreate and CheckCreate, lose the
        // Destination read at the start, even when their text names it.
        if (!keepCounterparty) counterparty = null

        // The fee, for transactions this account sent.
        val fee = if (isOut) tx.str("Fee")?.toLongOrNull() else null

        // The transaction's date wins over the item's; both are in ledger seconds.
        val whenSeconds = ((tx["date"] as? JsonPrimitive)?.longOrNull ?: (item["date"] as? JsonPrimitive)?.longOrNull)
        // Converted to Unix milliseconds: 700_000_000 becomes (700_000_000 + 946_684_800) × 1000 =
        // 1_646_684_800_000.
        val date = whenSeconds?.let { (it + RIPPLE_EPOCH) * 1000L }
        val hash = tx.str("hash") ?: item.str("hash").orEmpty()
        // 0 when neither the transaction nor the item has a ledger index.
        val ledger = (tx["ledger_index"] as? JsonPrimitive)?.longOrNull ?: (item["ledger_index"] as? JsonPrimitive)?.longOrNull ?: 0L

        if (!success) {
            // "You cancelled an order" with result tecNO_ENTRY becomes "Failed: you cancelled an
            // order (tecNO_ENTRY)".
            line = "Failed: " + (line.replaceFirstChar { it.lowercase() }) + " ($result)"
        }

        // incoming is dropped for failed transactions, so they show no direction.
        return Entry(hash, ledger, date, type, result, isOut, line, amount, if (success) incoming else null, counterparty, tag, fee, memo(tx))
    }

    /** Decode a transaction's first memo (hex → text) for display, cut to 500
     *  characters. Null when the memo isn't text. */
    fun memo(tx: JsonObject): String? {
        // Only the first memo is read; any others are ignored.
        val array = tx["Memos"] as? JsonArray ?: return null
        val memo = (array.firstOrNull() as? JsonObject)?.get("Memo") as? JsonObject ?: return null
        val data = memo.str("MemoData") ?: return null
        // An odd length or a non-hex character rejects the memo before any parsing; "4869" gives
        // the bytes 0x48 0x69, which read as "Hi".
        if (data.length % 2 != 0 || !data.all { it in "0123456789ABCDEFabcdef" }) return null
        val bytes = data.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        // decodeToString reads UTF-8 and puts U+FFFD in place of malformed bytes, which the next
        // check rejects.
        val text = bytes.decodeToString()
        // Blank text and control characters other than newline and tab also mean the memo is not
        // shown.
        if (text.isBlank() || '\uFFFD' in text || text.any { it.code < 0x20 && it !in "\n\t" }) return null
        return text.take(500)
    }

    /** A long identifier cut to its first 8 and last 6 characters. */
    fun short(a: String): String = if (a.length > 14) "${a.take(8)}…${a.takeLast(6)}" else a

    /** The entries of an account_tx response, with its paging marker. */
    fun page(accountTx: JsonObject, me: String, name: (String) -> String? = { null }): Pair<List<Entry>, JsonElement?> {
        // A response with no transactions array throws NodeOffline instead of returning an empty
        // page.
        val page = accountTx["transactions"] as? JsonArray ?:
            throw NodeOffline(Words.t("history_account_tx_had_no_transactions", "account_tx had no transactions"))
        // Items that aren't objects or hold no transaction are dropped, so the list can be shorter
        // than the array.
        val entries = page.mapNotNull { (it as? JsonObject)?.let { item -> entry(item, me, name) } }
        // The marker is passed back untouched for the next request, and is null when the response
        // has none.
        return entries to accountTx["marker"]
    }
}
