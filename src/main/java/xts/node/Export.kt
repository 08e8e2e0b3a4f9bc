package xts.node

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import java.math.BigDecimal
import java.math.BigInteger
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone

/**
 * CSV export of an account's transactions, built from each transaction's metadata:
 *
 *  - balance changes come from the metadata's `AffectedNodes`, so one XRPL transaction can
 *    produce several rows;
 *  - the XRP fee the account paid goes on the first row of its transaction;
 *  - rows of rejected transactions and fee-only rows are labelled as a cost.
 */
object Export {

    /** The CSV header row. */
    val HEADER = listOf(
        "Date", "Sent Amount", "Sent Currency", "Received Amount", "Received Currency",
        "Fee Amount", "Fee Currency", "Net Worth Amount", "Net Worth Currency", "Label",
        "Description", "TxHash", "Type", "Result", "Sent Issuer", "Received Issuer",
        "Counterparty", "Destination Tag",
    )

    /** XRPL epoch (2000-01-01T00:00:00Z) in Unix seconds. */
    private const val RIPPLE_EPOCH = 946_684_800L

    /**
     * One balance change, in the account's favour when positive. "XRP" has a null issuer;
     * any other currency carries the counterparty's account as issuer.
     */
    data class Change(val currency: String, val issuer: String?, val delta: BigDecimal)

    /** One exported row. */
    data class Row(
        val utcMillis: Long,
        val type: String,
        val result: String,
        val sent: Change?,
        val received: Change?,
        val feeXrp: BigDecimal?,
        val description: String,
        val counterparty: String?,
        val tag: Long?,
        val hash: String,
    )

    /**
     * The account's balance changes in one transaction, summed per `(currency, issuer)`.
     * Reads the metadata's `AffectedNodes`, favouring `FinalFields`/`NewFields`; an entry without
     * `PreviousFields` (other than a created one) is skipped. The paid fee is added back to XRP.
     */
    fun changes(meta: JsonObject?, me: String, feeDrops: Long): List<Change> {
        val affected = meta?.get("AffectedNodes") as? JsonArray ?: return emptyList()
        val totals = LinkedHashMap<Pair<String, String?>, BigDecimal>()

        fun add(currency: String, issuer: String?, delta: BigDecimal) {
            // A zero delta creates no key, but the totals can still cancel later.
            if (delta.signum() == 0) return
            val key = currency to issuer
            totals[key] = (totals[key] ?: BigDecimal.ZERO).add(delta)
        }

        for (raw in affected) {
            // Each AffectedNodes element is an object with one key (CreatedNode, ModifiedNode or
            // DeletedNode); only its first entry is read.
            val node = (raw as? JsonObject)?.entries?.firstOrNull() ?: continue
            val kind = node.key
            val body = node.value as? JsonObject ?: continue
            val entryType = body.string("LedgerEntryType") ?: continue
            // NewFields covers created entries that have no FinalFields; an entry with neither is
            // skipped.
            val final = (body["FinalFields"] ?: body["NewFields"]) as? JsonObject ?: continue
            val previous = body["PreviousFields"] as? JsonObject

            if (entryType == "AccountRoot") {
                if (final.string("Account") != me) continue
                // XRP balances are quoted in drops; a deleted account without a balance counts as 0.
                val after = final.string("Balance")?.toBigDecimalOrNull() ?: if (kind == "DeletedNode") BigDecimal.ZERO else continue
                // A created account starts from a balance of zero.
                val before = when (kind) {
                    "CreatedNode" -> BigDecimal.ZERO
                    else -> (previous ?: continue).string("Balance")?.toBigDecimalOrNull() ?: continue
                }
                // Drops to XRP: 1,500,000 drops becomes 1.5.
                add("XRP", null, (after - before).movePointLeft(6))
            } else if (entryType == "RippleState") {
                // The balance is stated from the low account's side; the counterparty is the other side.
                val low = (final["LowLimit"] as? JsonObject)?.string("issuer")
                val high = (final["HighLimit"] as? JsonObject)?.string("issuer")
                // weHoldHigh is true when me is the LowLimit issuer; the counterparty is then the
                // HighLimit issuer and the balance already reads from our side. weHoldLow is the
                // mirror case.
                val weHoldHigh = me == low
                val weHoldLow = me == high
                val counter = when {
                    weHoldHigh -> high
                    weHoldLow -> low
                    else -> continue // an entry between two other accounts
                } ?: continue
                val currency = (final["Balance"] as? JsonObject)?.string("currency") ?: continue
                val afterValue = (final["Balance"] as? JsonObject)?.string("value")?.toBigDecimalOrNull() ?: continue
                val beforeValue = when (kind) {
                    "CreatedNode" -> BigDecimal.ZERO
                    else -> ((previous ?: continue)["Balance"] as? JsonObject)?.string("value")?.toBigDecimalOrNull() ?: continue
                }
                // For example, a low-side balance going from 10 to 4 gives -6.
                val lowDelta = afterValue - beforeValue
                // Positive toward us: kept as found on the low side, negated on the high side.
                add(currency, counter, if (weHoldHigh) lowDelta else lowDelta.negate())
            }
        }

        /**
         * The account's XRP balance also fell by the fee, which is reported on its own row, so it
         * is added back here. For example, a balance drop of 1,000,012 drops with a 12-drop fee
         * gives -1,000,000 drops, that is -1 XRP.
         */
        if (feeDrops > 0) add("XRP", null, BigDecimal(feeDrops).movePointLeft(6))

        /**
         * Totals can sum to zero, for example a fee-only transaction once its fee is added back,
         * so zero totals are dropped.
         */
        return totals.entries
            .filter { it.value.signum() != 0 }
            .map { Change(it.key.first, it.key.second, it.value.plain()) }
    }

    /** All rows for one transaction entry. */
    fun rows(item: JsonObject, me: String, name: (String) -> String? = { null }): List<Row> {
        // Either key name is accepted. An entry without a transaction or a hash yields no rows.
        val tx = (item["tx"] ?: item["tx_json"]) as? JsonObject ?: return emptyList()
        val meta = (item["meta"] ?: item["metaData"]) as? JsonObject
        val hash = tx.string("hash") ?: item.string("hash") ?: return emptyList()

        val rippleSeconds = tx["date"]?.jsonPrimitive?.contentOrNull?.toLongOrNull()
        val millis = when {
            // Ripple seconds to Unix milliseconds: a date of 100 gives (100 + 946,684,800) * 1000
            // = 946,684,900,000.
            rippleSeconds != null -> (rippleSeconds + RIPPLE_EPOCH) * 1000
            // If the ISO time does not parse, it falls back to 0, which prints as 1970-01-01.
            item.string("close_time_iso") != null ->
                item.string("close_time_iso")?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() } ?: 0L
            else -> 0L
        }

        // The fee, in drops, counts only when this account sent the transaction; a missing or
        // unparsable Fee counts as 0.
        val fee = if (tx.string("Account") == me) tx.string("Fee")?.toLongOrNull() ?: 0L else 0L
        // Without metadata the result is "?", so no balance changes are read and the rows are
        // labelled "cost".
        val result = meta?.string("TransactionResult") ?: "?"
        // Only successful transactions contribute balance changes; any other result exports at
        // most the fee row.
        val delta = if (result == "tesSUCCESS") changes(meta, me, fee) else emptyList()

        // Sent amounts are stored as positive values.
        val sent = delta.filter { it.delta.signum() < 0 }.map { it.copy(delta = it.delta.negate()) }
        val received = delta.filter { it.delta.signum() > 0 }
        val described = Describe.entry(item, me, name)
        // One row per sent or received change, paired by position; a paid fee alone still makes a row
        // and goes on the first one.
        val parts = maxOf(sent.size, received.size, if (fee > 0) 1 else 0)
        // For example, 12 drops becomes 0.000012 XRP.
        val feeRow = if (fee > 0) BigDecimal(fee).movePointLeft(6).plain() else null

        // When there is no change and no fee paid, parts is 0 and the transaction yields no rows.
        return (0 until parts).map { i ->
            Row(
                utcMillis = millis,
                type = tx.string("TransactionType") ?: "?",
                result = result,
                sent = sent.getOrNull(i),
                received = received.getOrNull(i),
                feeXrp = if (i == 0) feeRow else null,
                description = described?.headline ?: tx.string("TransactionType") ?: "",
                counterparty = described?.counterparty,
                tag = described?.destinationTag,
                hash = hash,
            )
        }
    }

    /**
     * The CSV document: the header, then one line per row. Every cell is quoted, lines end in CRLF.
     */
    fun csv(rows: List<Row>, currencyName: (String, String?) -> String = { currency, _ -> currency }): String {
        val out = StringBuilder()
        out.append(HEADER.joinToString(",") { q(it) }).append("\r\n")

        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        // Locale.ROOT keeps the digits ASCII.
        val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }
        for (row in rows) {
            listOf(
                date.format(Date(row.utcMillis)),                        // Date
                row.sent?.delta?.toPlainString() ?: "",                  // Sent Amount
                row.sent?.let { currencyName(it.currency, it.issuer) } ?: "", // Sent Currency
                row.received?.delta?.toPlainString() ?: "",              // Received Amount
                row.received?.let { currencyName(it.currency, it.issuer) } ?: "", // Received Currency
                row.feeXrp?.toPlainString() ?: "",                       // Fee Amount
                if (row.feeXrp != null) "XRP" else "",                   // Fee Currency
                "",                                                      // Net Worth Amount
                "",                                                      // Net Worth Currency
                label(row),                                              // Label
                row.description,                                         // Description
                row.hash,                                                // TxHash
                row.type,                                                // Type
                row.result,                                              // Result
                row.sent?.issuer ?: "",                                  // Sent Issuer
                row.received?.issuer ?: "",                              // Received Issuer
                row.counterparty ?: "",                                  // Counterparty
                row.tag?.toString() ?: "",                               // Destination Tag
            ).joinToString(",") { q(it) }.let { out.append(it) }
            out.append("\r\n")
        }
        return out.toString()
    }

    /** "cost" for rejected transactions and for fee-only rows; empty otherwise. */
    private fun label(row: Row): String =
        if (row.result != "tesSUCCESS" || (row.sent == null && row.received == null && row.feeXrp != null)) "cost" else ""

    /**
     * Quotes one cell, doubling inner quotes. A cell starting with `=`, `+`, `@`, or with a `-`
     * that is not a number, gets a leading apostrophe so spreadsheets keep it as text.
     */
    private fun q(s: String): String {
        // "=SUM(A1)" becomes "'=SUM(A1)" and "-abc" becomes "'-abc". "-1.5" stays unchanged, so
        // negative amounts remain numbers.
        val guarded = if ((s.isNotEmpty() && "=+@".contains(s[0])) || (s.startsWith("-") && s.toBigDecimalOrNull() == null)) "'$s" else s
        return "\"${guarded.replace("\"", "\"\"")}\""
    }

    /**
     * Returns null when the key is missing, holds JSON null, or holds an object or array.
     */
    private fun JsonObject.string(key: String): String? =
        (this[key] as? JsonPrimitive)?.contentOrNull

    /** Trailing zeros off, never a negative scale, so the plain notation has no exponent. */
    private fun BigDecimal.plain(): BigDecimal =
        (if (signum() == 0) BigDecimal(BigInteger.ZERO, 0) else stripTrailingZeros()).let { if (it.scale() < 0) it.setScale(0) else it }
}
