package xts.tx

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import xts.i18n.Words
import xts.node.LpPairs
import xts.node.NodeLink
import xts.node.NodeOffline
import xts.node.PoolAsset
import xts.node.params
import java.math.BigDecimal

/** Builds AMM transactions and reads AMM pools from the ledger. */
object Liquidity {

    const val MAX_VOTES = 8

    private const val TF_LP_TOKEN = 65_536L // bit 16: withdraw by LP tokens
    private const val TF_WITHDRAW_ALL = 131_072L // bit 17: withdraw the whole position
    private const val TF_SINGLE_ASSET = 524_288L // bit 19: one token only
    private const val TF_TWO_ASSET = 1_048_576L // bit 20: both tokens

    /** The `Asset`/`Asset2` shape an AMM action takes for one pool side: `{"currency":"XRP"}` for
     ** drops, the code plus issuer for a token. */
    private fun issue(asset: PoolAsset): JsonElement =
        if (asset.issuer == null) JsonObject(mapOf("currency" to JsonPrimitive("XRP")))
        else
            JsonObject(
                mapOf(
                    "currency" to JsonPrimitive(asset.code),
                    "issuer" to JsonPrimitive(asset.issuer),
                ),
            )

    /** A pool's reserve of one asset: a token's from the matching trust line of the pool account,
     ** XRP's from the account's `Balance` in drops. */
    private fun poolReserve(obj: JsonObject, lines: JsonArray, asset: PoolAsset): java.math.BigDecimal {
        if (asset.issuer != null) {
            // A token reserve is the absolute balance, so the sign of the trust line as seen from
            // the pool account doesn't matter. A side with no matching line, including one beyond
            // the first 400 lines fetched below, throws NodeOffline.
            return lines
                .map { it.jsonObject }
                .firstOrNull { it.str("currency") == asset.code && it.str("account") == asset.issuer }
                ?.str("balance")
                ?.let { BigDecimal(it).abs() }
                ?: throw NodeOffline(Words.t("liquidity_the_pool_s_x_balance_is", "the pool's %1\$s balance is missing", asset.name))
        }
        // A missing Balance reads as zero. Drops become XRP by a six-place shift: 25000000 becomes
        // 25.000000.
        return BigDecimal(obj.str("Balance") ?: "0").movePointLeft(6) // drops
    }

    /** The string content of a primitive field, or null when it is missing or not a primitive. */
    private fun JsonObject.str(key: String): String? {
        val value = this[key] as? JsonPrimitive
        return value?.contentOrNull
    }

    /** Open a pool over two assets. */
    fun create(
        account: String,
        a: PoolAsset,
        b: PoolAsset,
        amountA: BigDecimal,
        amountB: BigDecimal,
        tradingFee: Double, // percent, 0 to 1
        feeDrops: Long,
    ): JsonObject {
        // A pool needs two distinct assets, and both opening amounts must be positive.
        require(a != b) { Words.t("liquidity_pick_two_different_tokens", "Pick two different tokens.").toString() }
        require(amountA.signum() > 0 && amountB.signum() > 0) { Words.t("liquidity_put_in_some_of_both_tokens", "Put in some of both tokens.").toString() }
        // The percent is sent in thousandths of a percent, rounded half to even by rint: 0.5
        // becomes 500, 1.0 becomes 1000, 0.0005 becomes 0.
        require(tradingFee in 0.0..1.0) {
            Words.t("liquidity_the_pool_fee_must_be_between", "The pool fee must be between 0% and 1%.").toString()
        }
        return JsonObject(
            mapOf(
                "TransactionType" to JsonPrimitive("AMMCreate"),
                "Account" to JsonPrimitive(account),
                "Amount" to Swap.amount(a.code, a.issuer, amountA),
                "Amount2" to Swap.amount(b.code, b.issuer, amountB),
                "TradingFee" to JsonPrimitive(Math.rint(tradingFee * 1_000).toInt()), // thousandths of a percent
                "Fee" to JsonPrimitive(feeDrops.toString()),
            ),
        )
    }

    /** Add liquidity in both tokens, up to [maxA] and [maxB]. */
    fun deposit(account: String, p: Pool, maxA: BigDecimal, maxB: BigDecimal): JsonObject {
        // With the two-asset flag both amounts act as upper limits, so each must be positive.
        require(maxA.signum() > 0 && maxB.signum() > 0) { Words.t("escrows_enter_an_amount_more_than_zero", "Enter an amount more than zero.").toString() }
        return JsonObject(
            mapOf(
                "TransactionType" to JsonPrimitive("AMMDeposit"),
                "Account" to JsonPrimitive(account),
                "Asset" to issue(p.a),
                "Asset2" to issue(p.b),
                "Amount" to Swap.amount(p.a.code, p.a.issuer, maxA),
                "Amount2" to Swap.amount(p.b.code, p.b.issuer, maxB),
                "Flags" to JsonPrimitive(TF_TWO_ASSET),
            ),
        )
    }

    /** Add liquidity with one token only. */
    fun depositSingle(account: String, p: Pool, x: PoolAsset, amount: BigDecimal): JsonObject {
        // The chosen asset must be one of the pool's two sides. Asset and Asset2 still name the
        // whole pool in pool order.
        require(x == p.a || x == p.b) { Words.t("liquidity_that_token_isn_t_in_this", "That token isn't in this pool.").toString() }
        require(amount.signum() > 0) { Words.t("escrows_enter_an_amount_more_than_zero", "Enter an amount more than zero.").toString() }
        return JsonObject(
            mapOf(
                "TransactionType" to JsonPrimitive("AMMDeposit"),
                "Account" to JsonPrimitive(account),
                "Asset" to issue(p.a),
                "Asset2" to issue(p.b),
                "Amount" to Swap.amount(x.code, x.issuer, amount),
                "Flags" to JsonPrimitive(TF_SINGLE_ASSET),
            ),
        )
    }

    /** Read the AMM pool whose account is [account]: the account's `AMMID` leads to the pool's
     ** ledger entry, and the account's trust lines hold its token reserves. */
    suspend fun pool(link: NodeLink, account: String): Pool {
        val info = link.request("account_info", params("account" to account, "ledger_index" to "validated")) as JsonObject
        val data = info["account_data"] as? JsonObject
            ?: throw NodeOffline(Words.t("accounts_account_info_had_no_account_data", "account_info had no account_data"))
        // An account without AMMID is reported as a bad argument, not as a node failure, since the
        // node answered.
        val amm = data.str("AMMID") ?: throw IllegalArgumentException(
            Words.t("liquidity_x_isn_t_an_amm_pool", "%1\$s isn't an AMM pool", account),
        )
        val entry = link.request("ledger_entry", params("index" to amm, "ledger_index" to "validated")) as JsonObject
        val pair = LpPairs.parseEntry(entry) ?: throw NodeOffline(Words.t("liquidity_the_pool_s_ledger_entry_is", "the pool's ledger entry is unreadable"))
        val node = entry["node"] as JsonObject
        val lp = node["LPTokenBalance"] as? JsonObject
            ?: throw NodeOffline(Words.t("liquidity_the_pool_has_no_lp_balance", "the pool has no LP balance"))
        // The ledger fee is in thousandths of a percent; a missing or non-numeric value reads as
        // 0. For example, 500 becomes 0.5 below.
        val fee = node.str("TradingFee")?.toIntOrNull() ?: 0
        // Reserves live in two places, depending on the side: drops on the pool account's balance,
        // a token on its trust line.
        val lines = link.request("account_lines", params("account" to account, "ledger_index" to "validated", "limit" to 400)) as JsonObject
        // A reply without a lines array is treated as empty. Any token side then fails in
        // poolReserve instead of reading as zero.
        val linesArray = lines["lines"] as? JsonArray ?: JsonArray(emptyList())
        // The pair is recorded before the reserves are read, so it stays recorded even when a
        // reserve lookup below throws.
        LpPairs.put(account, pair)
        // A slot without a VoteEntry or an Account contributes no vote.
        val votes = ((node["VoteSlots"] as? JsonArray) ?: emptyList<kotlinx.serialization.json.JsonElement>())
            .mapNotNull {
                // Fee and weight are both divided by 1000, and a missing number counts as 0. Votes
                // are ordered heaviest first.
                val entry = (it as? JsonObject)?.get("VoteEntry") as? JsonObject ?: return@mapNotNull null
                FeeVote(
                    entry.str("Account") ?: return@mapNotNull null,
                    (entry.str("TradingFee")?.toIntOrNull() ?: 0) / 1000.0,
                    (entry.str("VoteWeight")?.toIntOrNull() ?: 0) / 1000.0,
                )
            }.sortedByDescending { it.weightPct }
        return Pool(
            account,
            pair.a,
            pair.b,
            poolReserve(data, linesArray, pair.a),
            poolReserve(data, linesArray, pair.b),
            lp.str("currency") ?: "",
            BigDecimal(lp.str("value") ?: "0"),
            fee / 1000.0,
            votes,
        )
    }

    /** Set this account's vote on a pool's trading fee, in percent from 0 to 1. */
    fun vote(account: String, p: Pool, tradingFee: Double): JsonObject {
        // The same range and thousandths conversion as at creation apply: 0.25 is sent as 250.
        require(tradingFee in 0.0..1.0) { Words.t("liquidity_the_fee_must_be_between_0", "The fee must be between 0% and 1%.").toString() }
        return JsonObject(
            mapOf(
                "TransactionType" to JsonPrimitive("AMMVote"),
                "Account" to JsonPrimitive(account),
                "Asset" to issue(p.a),
                "Asset2" to issue(p.b),
                "TradingFee" to JsonPrimitive(Math.rint(tradingFee * 1_000).toInt()),
            ),
        )
    }

    /** Take liquidity out, for [lp] of the pool's LP tokens, or everything with [withdrawAll]. */
    fun withdraw(account: String, p: Pool, lp: BigDecimal, withdrawAll: Boolean): JsonObject {
        val fields = mutableMapOf<String, JsonElement>(
            "TransactionType" to JsonPrimitive("AMMWithdraw"),
            "Account" to JsonPrimitive(account),
            "Asset" to issue(p.a),
            "Asset2" to issue(p.b),
        )
        // With withdrawAll the lp amount is neither checked nor sent; only the flag goes out.
        if (withdrawAll) fields["Flags"] = JsonPrimitive(TF_WITHDRAW_ALL)
        else {
            require(lp.signum() > 0) { Words.t("liquidity_pick_how_much_to_take_out", "Pick how much to take out.").toString() }
            // The LP token's issuer is the pool account itself, under the pool's LP currency code.
            fields["LPTokenIn"] = Tokens.amount(p.lpCode, p.account, Swap.iouValue(lp))
            fields["Flags"] = JsonPrimitive(TF_LP_TOKEN)
        }
        return JsonObject(fields)
    }

    /** Take one token out of the pool alone, for a chosen amount of it. */
    fun withdrawSingle(account: String, p: Pool, x: PoolAsset, amount: BigDecimal): JsonObject {
        // The same rules apply as for a single-asset deposit: one of the pool's sides and a
        // positive amount.
        require(x == p.a || x == p.b) { Words.t("liquidity_that_token_isn_t_in_this", "That token isn't in this pool.").toString() }
        require(amount.signum() > 0) { Words.t("escrows_enter_an_amount_more_than_zero", "Enter an amount more than zero.").toString() }
        return JsonObject(
            mapOf(
                "TransactionType" to JsonPrimitive("AMMWithdraw"),
                "Account" to JsonPrimitive(account),
                "Asset" to issue(p.a),
                "Asset2" to issue(p.b),
                "Amount" to Swap.amount(x.code, x.issuer, amount),
                "Flags" to JsonPrimitive(TF_SINGLE_ASSET),
            ),
        )
    }
}
