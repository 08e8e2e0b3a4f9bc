package xts.node

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlin.math.roundToLong
import xts.i18n.Words

internal object Accounts {

    /** Issuer of the TX Bridge tokens and their display names by decoded currency code. */
    const val TX_BRIDGE_ISSUER = "rxXXXeMX8Gy5YvibvGLnQJ1XKKD7UswM1"
    val TX_BRIDGE_NAMES = mapOf(
        "coreum905c098732" to "SARA",
        "coreum1aec9a2e09" to "OSMO",
        "coreum40b43bf9ee" to "ATOM",
        "coreum7c8eb29e07" to "COREUM",
        "coreum31869475b2" to "USDCtx",
        "coreumdb3ddd18b4" to "USDTkava",
        "coreum6b2bbdd31e" to "COZY",
        "coreuma93b35953e" to "CAT",
        "coreumc8e51433b5" to "CCD",
    )

    fun active(
        accountInfo: JsonObject,
        reserve: Reserve,
        tokens: List<Token>,
    ): AccountState.Active {
        val data = accountInfo["account_data"] as? JsonObject
            ?: throw NodeOffline(
                Words.t("accounts_account_info_had_no_account_data", "account_info had no account_data")
            )
        val balance = data.str("Balance")?.toLongOrNull()
            ?: throw NodeOffline(Words.t("accounts_account_info_had_no_balance", "account_info had no Balance"))
        // A missing or non-integer OwnerCount counts as zero owned objects.
        val ownerCount = (data["OwnerCount"] as? JsonPrimitive)?.longOrNull?.toInt() ?: 0
        return AccountState.Active(
            balanceDrops = balance,
            ownerCount = ownerCount,
            reserve = reserve,
            tokens = tokens,
        )
    }

    /**
     * Readable currency code. Codes that aren't 40 hex digits pass through.
     * An LP token shows its pair's name when the pair is known. Any other
     * code is decoded as ASCII text with trailing zero bytes dropped, and a
     * TX Bridge token gets its chain name; a code that doesn't decode shows
     * as its first eight digits and an ellipsis.
     */
    fun currencyName(code: String, issuer: String? = null): String {
        if (code.length != 40) return code
        if (!code.all { it in "0123456789ABCDEFabcdef" }) return code
        // LP codes are checked before decoding, so they never show as decoded bytes.
        if (isLpCode(code)) {
            return issuer?.let(LpPairs::of)?.name
                ?: Words.t("accounts_lp_token", "LP token")
        }

        // Each two hex digits form one byte. Trailing zero bytes are padding, so an all-zero code
        // leaves no bytes.
        val bytes = code.chunked(2).map { it.toInt(16) }.dropLastWhile { it == 0 }
        // Only printable ASCII counts as readable. An empty byte list fails too, so it never shows
        // as empty text.
        val readable = bytes.isNotEmpty() && bytes.all { it in 0x20..0x7e }
        if (!readable) {
            return "${code.take(8)}…"
        }
        val text = bytes.map { it.toChar() }.joinToString("")
        // Chain names apply only under the TX Bridge issuer; a matching code from any other issuer
        // keeps its decoded text.
        return if (issuer == TX_BRIDGE_ISSUER) TX_BRIDGE_NAMES[text] ?: text else text
    }

    /** Drops as whole coins in `1,234.56789` style, trailing zeros trimmed. */
    fun formatXrp(drops: Long): String {
        val sign = if (drops < 0) "-" else ""
        val abs = if (drops < 0) -drops else drops
        // Digits are grouped by three from the right by reversing, chunking and reversing back:
        // 1234567890 drops gives "1,234" here and ".56789" below.
        val whole = (abs / 1_000_000).toString().reversed().chunked(3).joinToString(",")
            .reversed()
        // Padding keeps the fraction's leading zeros: 5 drops becomes "000005", then "0.000005".
        // An exact coin trims to empty and gets no point.
        val fraction = (abs % 1_000_000).toString().padStart(6, '0').trimEnd('0')
        return sign + whole + if (fraction.isEmpty()) "" else ".$fraction"
    }

    /**
     * Whether a currency code is an AMM liquidity-provider token: a
     * 40-digit code starting with `03`.
     */
    fun isLpCode(code: String): Boolean = code.length == 40 && code.startsWith("03")

    fun reserve(serverInfo: JsonObject): Reserve {
        // The reserve is read only from the validated ledger; a node without one is reported as
        // offline.
        val validated = serverInfo["info"]?.jsonObject?.get("validated_ledger") as? JsonObject
            ?: throw NodeOffline(
                Words.t("accounts_the_node_has_no_validated_ledger", "the node has no validated ledger yet")
            )
        return Reserve(
            baseDrops = reserveDrops(validated, "reserve_base_xrp"),
            perObjectDrops = reserveDrops(validated, "reserve_inc_xrp"),
        )
    }

    /** The trust lines as tokens, with the response's `marker`. */
    fun tokens(accountLines: JsonObject): Pair<List<Token>, JsonElement?> {
        val lines = (accountLines["lines"] as? JsonArray)
            ?: throw NodeOffline(Words.t("accounts_account_lines_had_no_lines", "account_lines had no lines"))
        val tokens: List<Token> = lines.map { it.jsonObject }.map { line ->
            val currency = line.str("currency") ?: ""
            val issuer = line.str("account") ?: ""
            Token(
                code = currency,
                name = currencyName(currency, issuer),
                issuer = issuer,
                balance = line.str("balance") ?: "0",
                limit = line.str("limit") ?: "0",
                // Only LP tokens carry a pair.
                lp = LpPairs.of(issuer).takeIf { isLpCode(currency) },
            )
        }
        // The marker is passed back unchanged and is null when the response has none.
        return tokens to accountLines["marker"]
    }

    /** A reserve field quoted in whole coins, in drops. */
    private fun reserveDrops(validated: JsonObject, field: String): Long {
        val xrp = (validated[field] as? JsonPrimitive)?.contentOrNull
            ?: throw NodeOffline(Words.t("accounts_server_info_has_no_x", "server_info has no %1\$s", field))
        return xrpToDrops(xrp)
    }

    /**
     * Rounding rather than truncating stops a product such as 199999.9999 from losing a drop. A
     * non-numeric string throws.
     */
    fun xrpToDrops(xrp: String): Long {
        // Whole coins to drops, rounded to the nearest drop.
        return (xrp.toDouble() * 1_000_000).roundToLong()
    }

}

/**
 * Accounts a transaction event touches: sender, destination, and every
 * account and trust-line issuer in its affected nodes.
 */
internal fun touchedAccounts(event: JsonObject): Set<String> {
    if (event.str("type") != "transaction") return emptySet()
    val touched = mutableSetOf<String>()
    // Either key may carry the transaction; when neither does, only the affected nodes are read.
    val tx = event["transaction"] as? JsonObject ?: event["tx_json"] as? JsonObject
    if (tx != null) {
        tx.str("Account")?.let(touched::add)
        tx.str("Destination")?.let(touched::add)
    }
    // Accounts and trust-line issuers of every final or new ledger entry.
    val affected = (event["meta"] as? JsonObject)?.get("AffectedNodes") as? JsonArray
    affected?.forEach { node ->
        val inner = (node as? JsonObject)?.values?.firstOrNull() as? JsonObject ?: return@forEach
        for (kind in listOf("FinalFields", "NewFields")) {
            val fields = inner[kind] as? JsonObject ?: continue
            fields.str("Account")?.let(touched::add)
            // A trust line holds one limit for each side, so both parties are collected.
            for (side in listOf("HighLimit", "LowLimit")) {
                (fields[side] as? JsonObject)?.str("issuer")?.let(touched::add)
            }
        }
    }
    return touched
}
