// Stand-in for the XRPL node (and faucet) for runs on this machine: offers, AMM pools and NFTs.
package stubs.node

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

private const val TF_PASSIVE = 0x10000L
private const val TF_IOC = 0x20000L
private const val TF_FOK = 0x40000L
private const val TF_SELL = 0x80000L
private const val TF_LP_TOKEN = 0x10000L
private const val TF_WITHDRAW_ALL = 0x20000L
private const val TF_SINGLE_ASSET = 0x80000L
private const val TF_TWO_ASSET = 0x100000L
private val HUNDRED_K = BigDecimal(100_000)

/** Rounds to whole drops for XRP, to 16 digits for a token. */
private fun fit(v: BigDecimal, xrp: Boolean, mode: RoundingMode) = if (xrp) v.setScale(0, mode) else v.round(MathContext(16, mode))

// ---- offers ----

internal fun Ledger.deleteOffer(i: String) {
    val e = state.remove(i) ?: return
    addOwner(e.s("Account") ?: e.s("Owner")!!, -1)
}

internal fun Ledger.offerCancel(tx: JsonObject): String {
    val seq = tx.l("OfferSequence") ?: return "temBAD_SEQUENCE"
    if (seq >= tx.l("Sequence")!!) return "temBAD_SEQUENCE"
    deleteOffer(seqIdx(0x6F, tx.s("Account")!!, seq))
    return "tesSUCCESS"
}

internal fun Ledger.offerCreate(tx: JsonObject): String {
    val a = tx.s("Account")!!
    val gets = Amt.of(tx["TakerGets"]) ?: return "temBAD_OFFER"
    val pays = Amt.of(tx["TakerPays"]) ?: return "temBAD_OFFER"
    val flags = tx.l("Flags") ?: 0L
    if (gets.asset == pays.asset) return "temREDUNDANT"
    if (gets.v.signum() <= 0 || pays.v.signum() <= 0) return "temBAD_OFFER"
    if (flags and TF_IOC != 0L && flags and TF_FOK != 0L) return "temINVALID_FLAG"
    tx.l("OfferSequence")?.let { deleteOffer(seqIdx(0x6F, a, it)) }
    tx.l("Expiration")?.let { if (it <= closeTime) return "tecEXPIRED" }
    for (i in listOf(gets, pays)) if (!i.xrp && root(i.iss!!) == null) return "tecNO_ISSUER"
    var funds = available(a, gets.asset)
    if (funds.signum() <= 0) return "tecUNFUNDED_OFFER"
    val sell = flags and TF_SELL != 0L
    val limitRate = gets.v.divide(pays.v, MC)
    var remPays = pays.v
    var remGets = gets.v
    val book = state.values.filter {
        it.s("LedgerEntryType") == "Offer" && Amt.of(it["TakerGets"])!!.asset == pays.asset && Amt.of(it["TakerPays"])!!.asset == gets.asset
    }.sortedWith(compareBy({ Amt.of(it["TakerPays"])!!.v.divide(Amt.of(it["TakerGets"])!!.v, MC) }, { it.l("Sequence") }))
    for (o in book) {
        if (remPays.signum() <= 0 || remGets.signum() <= 0 || funds.signum() <= 0) break
        val owner = o.s("Account")!!
        val i = o.s("index")!!
        if (owner == a) continue
        if ((o.l("Expiration") ?: Long.MAX_VALUE) <= closeTime) { deleteOffer(i); continue }
        val oGets = Amt.of(o["TakerGets"])!!
        val oPays = Amt.of(o["TakerPays"])!!
        val q = oPays.v.divide(oGets.v, MC)
        if (q > limitRate || (flags and TF_PASSIVE != 0L && q.compareTo(limitRate) == 0)) break
        val ownerFunds = available(owner, oGets.asset)
        if (ownerFunds.signum() <= 0) { deleteOffer(i); continue }
        var fill = oGets.v.min(ownerFunds).min(funds.divide(q, MC)).min(remGets.divide(q, MC))
        if (!sell) fill = fill.min(remPays)
        fill = fit(fill, pays.xrp, RoundingMode.DOWN)
        val cost = fit(fill.multiply(q, MC), gets.xrp, RoundingMode.HALF_UP).min(funds)
        if (fill.signum() <= 0 || cost.signum() <= 0) break
        move(owner, a, pays.with(fill))
        move(a, owner, gets.with(cost))
        val leftGets = oGets.v - fill
        val leftPays = oPays.v - cost
        if (leftGets.signum() <= 0 || leftPays.signum() <= 0) deleteOffer(i)
        else edit(i) { put("TakerGets", oGets.with(leftGets).json()); put("TakerPays", oPays.with(leftPays).json()) }
        remPays -= fill; remGets -= cost; funds -= cost
    }
    ammOf(gets.asset, pays.asset)?.let { amm ->
        if (remPays.signum() <= 0 || remGets.signum() <= 0 || funds.signum() <= 0) return@let
        val pool = amm.s("Account")!!
        val x = poolBalance(pool, gets.asset)
        val y = poolBalance(pool, pays.asset)
        val f = BigDecimal.ONE - BigDecimal(amm.l("TradingFee") ?: 0L).divide(HUNDRED_K, MC)
        val limitIn = remGets.min(funds)
        var inAmt: BigDecimal
        var out: BigDecimal
        if (!sell && remPays < y && x.multiply(remPays, MC).divide((y - remPays).multiply(f, MC), MC) <= limitIn &&
            x.multiply(remPays, MC).divide((y - remPays).multiply(f, MC), MC).divide(remPays, MC) <= limitRate) {
            out = remPays
            inAmt = x.multiply(remPays, MC).divide((y - remPays).multiply(f, MC), MC)
        } else {
            inAmt = (y.multiply(f, MC).multiply(limitRate, MC) - x).divide(f, MC).min(limitIn)
            out = y.multiply(inAmt, MC).multiply(f, MC).divide(x + inAmt.multiply(f, MC), MC)
        }
        inAmt = fit(inAmt, gets.xrp, RoundingMode.UP)
        out = fit(out, pays.xrp, RoundingMode.DOWN)
        if (inAmt.signum() <= 0 || out.signum() <= 0 || inAmt > limitIn) return@let
        move(a, pool, gets.with(inAmt))
        move(pool, a, pays.with(out))
        remPays -= out; remGets -= inAmt; funds -= inAmt
    }
    val crossed = remPays < pays.v
    if (flags and TF_FOK != 0L && (if (sell) remGets.signum() > 0 else remPays.signum() > 0)) return "tecKILLED"
    if (flags and TF_IOC != 0L) return if (crossed) "tesSUCCESS" else "tecKILLED"
    if (remPays.signum() <= 0 || remGets.signum() <= 0) return "tesSUCCESS"
    if (drops(a) < reserve(owners(a) + 1)) return if (crossed) "tesSUCCESS" else "tecINSUF_RESERVE_OFFER"
    val placeGets = if (sell) remGets else fit(remPays.multiply(limitRate, MC), gets.xrp, RoundingMode.HALF_UP).min(remGets)
    val i = seqIdx(0x6F, a, tx.l("Sequence")!!)
    // BookDirectory here hashes only the two currency codes, and BookNode is always "0". The XRPL
    // differs: its book base also covers both issuers, and the last 64 bits of the index hold the
    // offer's quality. Directory indexes made here therefore do not match the real ones.
    state[i] = obj("LedgerEntryType" to "Offer", "Account" to a, "Sequence" to tx.l("Sequence"), "TakerPays" to pays.with(remPays).json(),
        "TakerGets" to gets.with(placeGets).json(), "Flags" to ((if (flags and TF_PASSIVE != 0L) 0x10000L else 0L) or (if (sell) 0x20000L else 0L)),
        "Expiration" to tx.l("Expiration"), "BookDirectory" to idx(0x42, Codec.currencyBytes(pays.cur), Codec.currencyBytes(gets.cur)),
        "BookNode" to "0", "OwnerNode" to "0", "index" to i)
    addOwner(a, 1)
    return "tesSUCCESS"
}

// ---- AMM ----

private fun Ledger.issueBytes(a: Pair<String, String?>) =
    (if (a.second == null) ByteArray(20) else Codec.currencyBytes(a.first)) + (a.second?.let { id(it) } ?: ByteArray(20))

fun Ledger.ammIdx(a: Pair<String, String?>, b: Pair<String, String?>): String {
    val (x, y) = listOf(issueBytes(a), issueBytes(b)).sortedWith { p, q -> Codec.hex(p).compareTo(Codec.hex(q)) }
    return idx(0x41, x, y)
}
fun Ledger.ammOf(a: Pair<String, String?>, b: Pair<String, String?>): JsonObject? = state[ammIdx(a, b)]
private fun Ledger.poolBalance(pool: String, a: Pair<String, String?>) =
    if (a.second == null) BigDecimal(drops(pool)) else bal(pool, a.second!!, a.first)

private fun lpCode(a: Pair<String, String?>, b: Pair<String, String?>): String {
    fun cur(x: Pair<String, String?>) = if (x.second == null) ByteArray(20) else Codec.currencyBytes(x.first)
    val (p, q) = listOf(cur(a), cur(b)).sortedBy { Codec.hex(it) }
    return "03" + Codec.hex(Keys.sha512Half(p, q)).take(38)
}

internal fun Ledger.ammCreate(tx: JsonObject): String {
    val a = tx.s("Account")!!
    val x = Amt.of(tx["Amount"]) ?: return "temMALFORMED"
    val y = Amt.of(tx["Amount2"]) ?: return "temMALFORMED"
    if (x.asset == y.asset) return "temBAD_AMM_TOKENS"
    if (x.v.signum() <= 0 || y.v.signum() <= 0) return "temBAD_AMOUNT"
    val fee = tx.l("TradingFee") ?: 0L
    if (fee > 1000) return "temBAD_FEE"
    val i = ammIdx(x.asset, y.asset)
    if (state[i] != null) return "tecDUPLICATE"
    for (s in listOf(x, y)) {
        if (!s.xrp && flags(s.iss!!) and Ledger.LSF_DEFAULT_RIPPLE == 0L) return "terNO_RIPPLE"
        if (available(a, s.asset) < s.v) return "tecUNFUNDED_AMM"
    }
    val pool = Keys.address(Keys.accountIdFor(Codec.unhex(i)))
    createAccount(pool, 0, mapOf("AMMID" to j(i), "Flags" to j(0x100000L or Ledger.LSF_DEFAULT_RIPPLE or Ledger.LSF_DEPOSIT_AUTH), "Sequence" to j(0)))
    move(a, pool, x); move(a, pool, y)
    val code = lpCode(x.asset, y.asset)
    val lp = x.v.multiply(y.v, MC).sqrt(MathContext(16, RoundingMode.DOWN))
    move(pool, a, Amt(code, pool, lp))
    // The AMM entry gets no AuctionSlot here, unlike the XRPL, which fills one for the creator
    // when the pool is made.
    state[i] = obj("LedgerEntryType" to "AMM", "Account" to pool, "Asset" to Amt.issue(x.asset), "Asset2" to Amt.issue(y.asset),
        "LPTokenBalance" to Amt(code, pool, lp).json(), "TradingFee" to fee,
        "VoteSlots" to listOf(obj("VoteEntry" to obj("Account" to a, "TradingFee" to fee, "VoteWeight" to 100_000))),
        "OwnerNode" to "0", "Flags" to 0, "index" to i)
    return "tesSUCCESS"
}

/** The pool a transaction names by Asset and Asset2, with its account, reserves, LP total and fee. */
private class Pool(val e: JsonObject, l: Ledger) {
    val i = e.s("index")!!
    val account = e.s("Account")!!
    val a = Amt.assetOf(e.o("Asset"))!!
    val b = Amt.assetOf(e.o("Asset2"))!!
    val x = l.poolBalance(account, a)
    val y = l.poolBalance(account, b)
    val lpAmt = Amt.of(e["LPTokenBalance"])!!
    val fee = BigDecimal(e.l("TradingFee") ?: 0L).divide(HUNDRED_K, MC)
    fun lp(v: BigDecimal) = Amt(lpAmt.cur, account, v)
}
private fun Ledger.pool(tx: JsonObject): Pool? {
    val a = Amt.assetOf(tx.o("Asset")) ?: return null
    val b = Amt.assetOf(tx.o("Asset2")) ?: return null
    return ammOf(a, b)?.let { Pool(it, this) }
}

/** Sets the LP total and re-weighs the fee votes by each voter's LP share. */
private fun Ledger.setLp(p: Pool, total: BigDecimal, slots: List<JsonObject>? = null) {
    val votes = (slots ?: (p.e["VoteSlots"] as JsonArray).map { (it as JsonObject).o("VoteEntry")!! }).mapNotNull { v ->
        val who = v.s("Account")!!
        val w = if (total.signum() == 0) BigDecimal.ZERO else bal(who, p.account, p.lpAmt.cur).divide(total, MC).multiply(HUNDRED_K)
        if (w.signum() <= 0) null else obj("Account" to who, "TradingFee" to v.l("TradingFee"), "VoteWeight" to w.setScale(0, RoundingMode.DOWN).toLong())
    }
    val wsum = votes.sumOf { it.l("VoteWeight")!! }
    val fee = if (wsum == 0L) p.e.l("TradingFee") ?: 0L else votes.sumOf { it.l("TradingFee")!! * it.l("VoteWeight")!! } / wsum
    edit(p.i) {
        put("LPTokenBalance", p.lp(total).json()); put("TradingFee", j(fee))
        put("VoteSlots", j(votes.map { obj("VoteEntry" to it) }))
    }
}

internal fun Ledger.ammDeposit(tx: JsonObject): String {
    val a = tx.s("Account")!!
    val p = pool(tx) ?: return "terNO_AMM"
    val flags = tx.l("Flags") ?: 0L
    val amt = Amt.of(tx["Amount"])
    val amt2 = Amt.of(tx["Amount2"])
    val l = p.lpAmt.v
    var inA = BigDecimal.ZERO
    var inB = BigDecimal.ZERO
    val lpOut: BigDecimal
    // Only the LPTokenOut, two-asset and single-asset deposit modes are handled.
    // tfOneAssetLPToken, tfLimitLPToken and tfTwoAssetIfEmpty deposits give temMALFORMED here,
    // although the XRPL accepts them.
    when {
        flags and TF_LP_TOKEN != 0L -> {
            lpOut = Amt.of(tx["LPTokenOut"])?.v ?: return "temMALFORMED"
            val t = lpOut.divide(l, MC); inA = p.x.multiply(t, MC); inB = p.y.multiply(t, MC)
        }
        flags and TF_TWO_ASSET != 0L -> {
            if (amt == null || amt2 == null) return "temMALFORMED"
            val (ma, mb) = if (amt.asset == p.a) amt.v to amt2.v else amt2.v to amt.v
            val t = ma.divide(p.x, MC).min(mb.divide(p.y, MC))
            inA = p.x.multiply(t, MC); inB = p.y.multiply(t, MC); lpOut = l.multiply(t, MC)
        }
        flags and TF_SINGLE_ASSET != 0L -> {
            if (amt == null) return "temMALFORMED"
            val side = if (amt.asset == p.a) p.x else if (amt.asset == p.b) p.y else return "temBAD_AMM_TOKENS"
            val grow = BigDecimal.ONE + amt.v.multiply(BigDecimal.ONE - p.fee.divide(BigDecimal(2)), MC).divide(side, MC)
            lpOut = l.multiply(grow.sqrt(MC) - BigDecimal.ONE, MC)
            if (amt.asset == p.a) inA = amt.v else inB = amt.v
        }
        else -> return "temMALFORMED"
    }
    val ra = fit(inA, p.a.second == null, RoundingMode.UP)
    val rb = fit(inB, p.b.second == null, RoundingMode.UP)
    val out = fit(lpOut, false, RoundingMode.DOWN)
    if (out.signum() <= 0) return "tecAMM_FAILED"
    if (available(a, p.a) < ra || available(a, p.b) < rb) return "tecUNFUNDED_AMM"
    move(a, p.account, Amt(p.a.first, p.a.second, ra))
    move(a, p.account, Amt(p.b.first, p.b.second, rb))
    move(p.account, a, p.lp(out))
    setLp(p, l + out)
    return "tesSUCCESS"
}

internal fun Ledger.ammWithdraw(tx: JsonObject): String {
    val a = tx.s("Account")!!
    val p = pool(tx) ?: return "terNO_AMM"
    val flags = tx.l("Flags") ?: 0L
    val l = p.lpAmt.v
    val held = bal(a, p.account, p.lpAmt.cur)
    var outA = BigDecimal.ZERO
    var outB = BigDecimal.ZERO
    val lpIn: BigDecimal
    // Only the LP-token, withdraw-all and single-asset withdrawal modes are handled. Two-asset,
    // tfOneAssetWithdrawAll, tfOneAssetLPToken and tfLimitLPToken withdrawals give temMALFORMED
    // here, although the XRPL accepts them.
    when {
        flags and (TF_LP_TOKEN or TF_WITHDRAW_ALL) != 0L -> {
            lpIn = if (flags and TF_WITHDRAW_ALL != 0L) held else Amt.of(tx["LPTokenIn"])?.v ?: return "temMALFORMED"
            val t = lpIn.divide(l, MC); outA = p.x.multiply(t, MC); outB = p.y.multiply(t, MC)
        }
        flags and TF_SINGLE_ASSET != 0L -> {
            val amt = Amt.of(tx["Amount"]) ?: return "temMALFORMED"
            val side = if (amt.asset == p.a) p.x else if (amt.asset == p.b) p.y else return "temBAD_AMM_TOKENS"
            val share = amt.v.divide(side.multiply(BigDecimal.ONE - p.fee.divide(BigDecimal(2)), MC), MC)
            if (share >= BigDecimal.ONE) return "tecAMM_BALANCE"
            lpIn = fit(l.multiply(BigDecimal.ONE - (BigDecimal.ONE - share).sqrt(MC), MC), false, RoundingMode.UP)
            if (amt.asset == p.a) outA = amt.v else outB = amt.v
        }
        else -> return "temMALFORMED"
    }
    if (lpIn.signum() <= 0 || lpIn > held) return "tecAMM_INVALID_TOKENS"
    move(p.account, a, Amt(p.a.first, p.a.second, fit(outA, p.a.second == null, RoundingMode.DOWN)))
    move(p.account, a, Amt(p.b.first, p.b.second, fit(outB, p.b.second == null, RoundingMode.DOWN)))
    move(a, p.account, p.lp(lpIn))
    val left = l - lpIn
    if (left.signum() > 0) { setLp(p, left); return "tesSUCCESS" }
    // The last LP tokens out: the pool and its account go away.
    for (s in listOf(p.a, p.b)) if (s.second != null) setBal(p.account, s.second!!, s.first, BigDecimal.ZERO)
    val rest = drops(p.account)
    if (rest > 0) setDrops(a, drops(a) + rest)
    state.remove(p.i); state.remove(acctIdx(p.account))
    return "tesSUCCESS"
}

internal fun Ledger.ammVote(tx: JsonObject): String {
    val a = tx.s("Account")!!
    val p = pool(tx) ?: return "terNO_AMM"
    val fee = tx.l("TradingFee") ?: return "temMALFORMED"
    if (fee > 1000) return "temBAD_FEE"
    if (bal(a, p.account, p.lpAmt.cur).signum() <= 0) return "tecAMM_INVALID_TOKENS"
    val slots = (p.e["VoteSlots"] as JsonArray).map { (it as JsonObject).o("VoteEntry")!! }.filter { it.s("Account") != a }.toMutableList()
    val mine = obj("Account" to a, "TradingFee" to fee)
    if (slots.size >= 8) {
        val weakest = slots.minBy { bal(it.s("Account")!!, p.account, p.lpAmt.cur) }
        if (bal(weakest.s("Account")!!, p.account, p.lpAmt.cur) >= bal(a, p.account, p.lpAmt.cur)) return "tecAMM_FAILED"
        slots.remove(weakest)
    }
    setLp(p, p.lpAmt.v, slots + mine)
    return "tesSUCCESS"
}

// ---- NFTs ----

/** The one NFT page an account has here: its account ID then twelve 0xFF bytes. */
fun Ledger.pageIdx(a: String) = Codec.hex(id(a)) + "F".repeat(24)
fun Ledger.nfts(a: String): List<JsonObject> =
    (state[pageIdx(a)]?.get("NFTokens") as? JsonArray)?.map { (it as JsonObject).o("NFToken")!! } ?: emptyList()
private fun Ledger.nftOwner(id: String): String? =
    state.values.firstOrNull { it.s("LedgerEntryType") == "NFTokenPage" && nfts(ownersOf(it)[0]).any { t -> t.s("NFTokenID") == id } }?.let { ownersOf(it)[0] }

private fun Ledger.setNfts(a: String, list: List<JsonObject>) {
    val i = pageIdx(a)
    val had = state[i] != null
    if (list.isEmpty()) { if (had) { state.remove(i); addOwner(a, -1) }; return }
    // All of an account's tokens go in this one page with no size cap. The XRPL holds at most 32
    // tokens a page and spreads larger sets over linked pages.
    state[i] = obj("LedgerEntryType" to "NFTokenPage", "NFTokens" to list.sortedBy { it.s("NFTokenID") }.map { obj("NFToken" to it) }, "Flags" to 0, "index" to i)
    if (!had) addOwner(a, 1)
}

internal fun Ledger.nftMint(tx: JsonObject): String {
    val a = tx.s("Account")!!
    val taxon = tx.l("NFTokenTaxon") ?: return "temMALFORMED"
    val fee = tx.l("TransferFee") ?: 0L
    // A nonzero TransferFee is accepted here without the transferable flag (0x8), unlike the XRPL,
    // which rejects that with temMALFORMED.
    if (fee > 50_000) return "temBAD_NFTOKEN_TRANSFER_FEE"
    val issuer = tx.s("Issuer") ?: a
    if (issuer != a && root(issuer)?.s("NFTokenMinter") != a) return "tecNO_PERMISSION"
    if (state[pageIdx(a)] == null && drops(a) < reserve(owners(a) + 1)) return "tecINSUFFICIENT_RESERVE"
    val seq = root(issuer)!!.l("MintedNFTokens") ?: 0L
    edit(acctIdx(issuer)) { put("MintedNFTokens", j(seq + 1)) }
    val flags = (tx.l("Flags") ?: 0L) and 0xFFFF
    val scrambled = taxon xor ((384160001L * seq + 2459L) and 0xFFFFFFFFL)
    fun be(v: Long, n: Int) = ByteArray(n) { (v ushr (8 * (n - 1 - it))).toByte() }
    val nftId = Codec.hex(be(flags, 2) + be(fee, 2) + id(issuer) + be(scrambled, 4) + be(seq, 4))
    setNfts(a, nfts(a) + obj("NFTokenID" to nftId, "URI" to tx.s("URI")))
    return "tesSUCCESS"
}

/** Issuer, flags, transfer fee, taxon and serial, read back out of an NFTokenID. */
fun nftFields(id: String): JsonObject {
    val flags = id.substring(0, 4).toLong(16)
    val serial = id.substring(56, 64).toLong(16)
    return obj("Flags" to flags, "TransferFee" to id.substring(4, 8).toLong(16), "Issuer" to Keys.address(Codec.unhex(id.substring(8, 48))),
        "NFTokenTaxon" to (id.substring(48, 56).toLong(16) xor ((384160001L * serial + 2459L) and 0xFFFFFFFFL)), "nft_serial" to serial)
}

internal fun Ledger.nftCreateOffer(tx: JsonObject): String {
    val a = tx.s("Account")!!
    val id = tx.s("NFTokenID") ?: return "temMALFORMED"
    val amt = Amt.of(tx["Amount"]) ?: return "temBAD_AMOUNT"
    val sell = (tx.l("Flags") ?: 0L) and 1L != 0L
    val owner = nftOwner(id) ?: return "tecNO_ENTRY"
    if (sell && owner != a) return "tecNO_ENTRY"
    if (!sell && (tx.s("Owner") != owner || owner == a)) return if (owner == a) "temMALFORMED" else "tecNO_ENTRY"
    if (!sell && amt.v.signum() <= 0) return "temBAD_AMOUNT"
    // The token's only-XRP flag (0x2) is not checked here. The XRPL rejects an offer for such a
    // token in any other asset with temBAD_AMOUNT.
    val f = nftFields(id)
    if (f.l("Flags")!! and 8L == 0L && f.s("Issuer") != a && (if (sell) true else owner != f.s("Issuer"))) return "tefNFTOKEN_IS_NOT_TRANSFERABLE"
    tx.s("Destination")?.let { if (root(it) == null) return "tecNO_DST" }
    tx.l("Expiration")?.let { if (it <= closeTime) return "tecEXPIRED" }
    if (drops(a) < reserve(owners(a) + 1)) return "tecINSUFFICIENT_RESERVE"
    val i = seqIdx(0x71, a, tx.l("Sequence")!!)
    state[i] = obj("LedgerEntryType" to "NFTokenOffer", "Owner" to a, "NFTokenID" to id, "Amount" to amt.json(), "Destination" to tx.s("Destination"),
        "Expiration" to tx.l("Expiration"), "Flags" to (if (sell) 1 else 0), "NFTokenOfferNode" to "0", "OwnerNode" to "0", "index" to i)
    addOwner(a, 1)
    return "tesSUCCESS"
}

internal fun Ledger.nftAcceptOffer(tx: JsonObject): String {
    val a = tx.s("Account")!!
    val sellIdx = tx.s("NFTokenSellOffer")
    val buyIdx = tx.s("NFTokenBuyOffer")
    // Naming both offers gives temMALFORMED here, unlike the XRPL, which takes both in brokered
    // mode and matches them against each other.
    if ((sellIdx == null) == (buyIdx == null)) return "temMALFORMED"
    val o = state[sellIdx ?: buyIdx] ?: return "tecOBJECT_NOT_FOUND"
    if (o.s("LedgerEntryType") != "NFTokenOffer") return "tecOBJECT_NOT_FOUND"
    val sell = o.l("Flags")!! and 1L != 0L
    if (sell != (sellIdx != null)) return "tecNFTOKEN_OFFER_TYPE_MISMATCH"
    if ((o.l("Expiration") ?: Long.MAX_VALUE) <= closeTime) { deleteOffer(o.s("index")!!); return "tecEXPIRED" }
    o.s("Destination")?.let { if (it != a) return "tecNO_PERMISSION" }
    val id = o.s("NFTokenID")!!
    val seller = if (sell) o.s("Owner")!! else a
    val buyer = if (sell) a else o.s("Owner")!!
    if (seller == buyer) return "tecCANT_ACCEPT_OWN_NFTOKEN_OFFER"
    if (nftOwner(id) != seller) return "tecNO_PERMISSION"
    val amt = Amt.of(o["Amount"])!!
    if (amt.v.signum() > 0) {
        if (available(buyer, amt.asset) < amt.v) return "tecINSUFFICIENT_FUNDS"
        val f = nftFields(id)
        val issuer = f.s("Issuer")!!
        val cut = if (seller == issuer || buyer == issuer) BigDecimal.ZERO else fit(amt.v.multiply(BigDecimal(f.l("TransferFee")!!), MC).divide(HUNDRED_K, MC), amt.xrp, RoundingMode.DOWN)
        if (cut.signum() > 0 && root(issuer) != null) move(buyer, issuer, amt.with(cut))
        move(buyer, seller, amt.with(amt.v - cut))
    }
    deleteOffer(o.s("index")!!)
    val token = nfts(seller).first { it.s("NFTokenID") == id }
    setNfts(seller, nfts(seller).filter { it.s("NFTokenID") != id })
    setNfts(buyer, nfts(buyer) + token)
    return "tesSUCCESS"
}

internal fun Ledger.nftCancelOffer(tx: JsonObject): String {
    val a = tx.s("Account")!!
    val ids = (tx["NFTokenOffers"] as? JsonArray)?.map { (it as JsonPrimitive).content } ?: return "temMALFORMED"
    if (ids.isEmpty()) return "temMALFORMED"
    for (i in ids) {
        val o = state[i] ?: continue
        if (o.s("LedgerEntryType") != "NFTokenOffer") return "tecNO_PERMISSION"
        val expired = (o.l("Expiration") ?: Long.MAX_VALUE) <= closeTime
        if (a != o.s("Owner") && a != o.s("Destination") && !expired) return "tecNO_PERMISSION"
        deleteOffer(i)
    }
    return "tesSUCCESS"
}

/** One NFT as account_nfts lists it. */
fun nftJson(t: JsonObject): JsonElement = JsonObject(nftFields(t.s("NFTokenID")!!) + t)
