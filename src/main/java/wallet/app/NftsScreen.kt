/*
 * Reads an account's NFTs and its NFT offers from a node, and drives one screen for browsing,
 * sending, accepting, cancelling and selling them. loadNfts and nftOffers make the node requests.
 * NftsScreen keeps its state in remembered variables and, on each composition, shows one view in a
 * fixed order: the outcome of a finished transaction, a step waiting to be signed, the send form,
 * one NFT's detail, and then the list. Each action sets `step` to a label, a success text and a
 * suspend builder, and SignAndRun signs and submits that builder. Done clears every mode and bumps
 * `reload`, so both loaders run again.
 */
package wallet.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import xts.node.Accounts
import xts.node.Amount
import xts.node.NodeError
import xts.node.NodeLink
import xts.node.params
import xts.scan.Scanner
import xts.tx.Nfts
import xts.vault.Vault

/** The NFTs [address] holds, the sell offers made to it (from its recent transactions) and its own offers. */
internal suspend fun loadNfts(node: NodeLink, address: String): NftData {
    // Held NFTs come from Nfts.parse of the whole account_nfts response, with at most 400 asked
    // for.
    val held = Nfts.parse(node.request("account_nfts", params("account" to address, "limit" to 400)))
    // A missing or non-array "transactions" field gives an empty list rather than an error, and
    // non-object entries are dropped. One request for at most 200 transactions is made and no
    // further page is fetched, so only offers found in those transactions can become toMe.
    val txs = (node.request("account_tx", params("account" to address, "limit" to 200))["transactions"] as? JsonArray)
        .orEmpty().mapNotNull { it as? JsonObject }
    // The node is asked only for objects of type nft_offer. The same empty-list fallback applies.
    val objects = (node.request("account_objects", params("account" to address, "type" to "nft_offer", "limit" to 400))["account_objects"] as? JsonArray)
        .orEmpty().mapNotNull { it as? JsonObject }
    val mine = Nfts.ownOffers(objects)
    // An offer made to me that is gone from the ledger can no longer be accepted.
    val toMe = Nfts.offersToMe(txs, address).filter { o ->
        try { node.request("ledger_entry", params("index" to o.index)); true } catch (e: NodeError) { if (e.code == "entryNotFound") false else throw e }
    }
    return NftData(held, toMe, mine)
}

/** The sell offers, then the buy offers, on NFT [nftId]; the node answers objectNotFound for a side with none. */
internal suspend fun nftOffers(node: NodeLink, nftId: String): Pair<List<Nfts.Offer>, List<Nfts.Offer>> {
    // Both sides share the same error mapping. The sell request finishes before the buy request
    // starts, and any other NodeError from either side propagates, so neither list is returned.
    suspend fun side(sell: Boolean) = try {
        Nfts.offers(node.request(if (sell) "nft_sell_offers" else "nft_buy_offers", params("nft_id" to nftId)), sell)
    } catch (e: NodeError) {
        if (e.code == "objectNotFound") emptyList() else throw e
    }
    return side(true) to side(false)
}

/** Whether an offer's amount is zero (or unreadable). */
private fun free(amount: JsonElement) = (Amount.of(amount)?.value?.replace(",", "")?.toBigDecimalOrNull()?.signum() ?: 0) == 0

/** An offer's price, or "free" for a zero amount. */
private fun price(amount: JsonElement): String = if (free(amount)) tr(R.string.nft_free) else Amount.of(amount).toString()

/** NFTs held, with picture and metadata; send one (a free sell offer to the recipient), accept offers made to me, cancel my own; about one held NFT: its offers, accepting a buy offer, and selling it for a price. */
@Composable
fun NftsScreen(vault: Vault, id: String, onBack: () -> Unit) {
    val w = remember(id) { vault.wallet(id) }
    var data by remember { mutableStateOf<NftData?>(null) }
    var problem by remember { mutableStateOf<String?>(null) }
    var sending by remember { mutableStateOf<Nfts.Nft?>(null) }
    var to by remember { mutableStateOf("") }
    // Holds the action's label, the message to show on success, and a suspend builder returning
    // the transaction JSON. While it is non-null, the signing view takes over the page.
    var step by remember { mutableStateOf<Triple<String, String, suspend () -> JsonObject>?>(null) }
    // Each action sets it (to null, a fee note or a warning) before setting step, so a note from
    // an earlier action never carries over.
    var note by remember { mutableStateOf<String?>(null) }
    // The NFT whose detail view is open. Changing it reloads that NFT's offers.
    var about by remember { mutableStateOf<Nfts.Nft?>(null) }
    var offers by remember { mutableStateOf<Pair<List<Nfts.Offer>, List<Nfts.Offer>>?>(null) }
    var asking by remember { mutableStateOf("") }
    var result by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    // Used only as an effect key, so incrementing it reruns both loaders.
    var reload by remember { mutableStateOf(0) }

    // Reruns when Chain.generation changes or reload is bumped. Any exception, including a null
    // Chain.node, becomes problem text, and the previously loaded data stays on screen.
    LaunchedEffect(Chain.generation, reload) {
        try {
            data = withContext(Dispatchers.IO) { loadNfts(Chain.node!!, w.address) }
            problem = null
        } catch (e: Exception) {
            problem = tr(R.string.nft_cant_read_x, w.name) + ": " + e.message
        }
    }
    LaunchedEffect(about, reload) {
        // Cleared first, so the detail view shows the busy line instead of the previous NFT's
        // offers while the new ones load.
        offers = null
        val n = about ?: return@LaunchedEffect
        // Cancellation is rethrown, so closing or switching the detail view cancels the read
        // instead of reporting it as a problem. A successful read also clears problem.
        offers = try { withContext(Dispatchers.IO) { nftOffers(Chain.node!!, n.id) }.also { problem = null } } catch (e: CancellationException) { throw e } catch (e: Exception) {
            problem = tr(R.string.nft_cant_read_x, w.name) + ": " + e.message; null
        }
    }
    Page("NFTs", {
        when {
            // Back unwinds one level at a time. A pending step or the send form goes first (both
            // are cleared together), then the detail view, and only then is the screen left.
            step != null || sending != null -> { step = null; sending = null }
            about != null -> about = null
            else -> onBack()
        }
    }, subtitle = w.name) {
        // The outcome replaces everything else. Done resets every mode and bumps reload, so the
        // list and offers are read again after the ledger change.
        result?.let { (ok, text) ->
            Notice(text, if (ok) Tone.GOOD else Tone.BAD)
            Primary(tr(R.string.label_done)) { result = null; step = null; sending = null; about = null; reload++ }
            return@Page
        }
        Problem(problem)
        // The step says what will be done; its outcome shows once done.
        step?.let { (label, done, build) ->
            Headline(label)
            note?.let { Body(it) }
            // On success the step's prepared message is shown. On failure, SignAndRun's own text
            // is shown.
            SignAndRun(vault, id, label, listOf(label to build)) { ok, text -> result = ok to if (ok) done else text }
            return@Page
        }
        sending?.let { n ->
            Body(tr(R.string.nft_send_about))
            PlainField(tr(R.string.label_to), to, monospace = true) { to = it.trim() }
            // The recipient must be a classic address other than the wallet itself. Empty input
            // disables the button without showing an error.
            val valid = Scanner.isClassic(to) && to != w.address
            if (to.isNotEmpty() && !valid) Problem(tr(R.string.token_that_isn_t_a_valid_address))
            // The success message is built at tap time from the current `to`, shortened.
            Primary(tr(R.string.nft_send), valid) { note = null; step = Triple(tr(R.string.nft_send), tr(R.string.nft_sent_x, shortAddress(to)), suspend { Nfts.send(w.address, n.id, to) }) }
            return@Page
        }
        about?.let { n ->
            NftCard(n, null, null)
            // The issuer takes its cut of a sale by anyone else.
            val cut = if (n.transferFeePct > 0 && n.issuer != w.address) tr(R.string.nft_transfer_fee_x, "${n.transferFeePct}%") else null
            // Until the offers arrive, the busy line shows unless a read problem is already on
            // screen. In both cases the rest of the detail view waits.
            val (sells, buys) = offers ?: run { if (problem == null) Busy(tr(R.string.nft_reading)); return@Page }
            if (sells.isNotEmpty()) {
                SectionTitle(tr(R.string.nft_selling))
                for (o in sells) Card {
                    Details(listOfNotNull(Detail(tr(R.string.label_price), price(o.amount), strong = true),
                        o.destination?.let { Detail(tr(R.string.label_to), tr(R.string.nft_only_x, shortAddress(it))) }))
                    // Only the wallet's own sell offers get a cancel button. Sell offers by others
                    // are shown read-only.
                    if (o.owner == w.address) Secondary(tr(R.string.nft_cancel_offer)) {
                        note = null; step = Triple(tr(R.string.nft_cancel_offer), tr(R.string.nft_offer_cancelled), suspend { Nfts.cancel(w.address, listOf(o.index)) }) }
                }
            }
            SectionTitle(tr(R.string.nft_buy_offers))
            if (buys.isEmpty()) Body(tr(R.string.nft_no_buy_offers))
            for (o in buys) Card {
                Details(listOf(Detail(tr(R.string.nft_from), shortAddress(o.owner), copy = o.owner),
                    Detail(tr(R.string.label_price), price(o.amount), strong = true)))
                // Accepting a buy offer sells the NFT, so the issuer's fee note, if any, is
                // carried onto the confirm step.
                Primary(tr(R.string.nft_accept)) { note = cut; step = Triple(tr(R.string.nft_accept), tr(R.string.nft_sold), suspend { Nfts.accept(w.address, o) }) }
            }
            // Selling is offered for transferable NFTs, and also to the issuer when the NFT is not
            // transferable.
            if (n.transferable || n.issuer == w.address) {
                PlainField(tr(R.string.label_price), asking, decimal = true, suffix = "XRP") { asking = it.trim() }
                // The text must parse as a positive number and also convert to a positive drop
                // count. An amount that converts to zero drops keeps the sell button disabled.
                val drops = asking.toDoubleOrNull()?.takeIf { it > 0 }?.let { Accounts.xrpToDrops(asking) }?.takeIf { it > 0 }
                val shown = drops?.let { tr(R.string.nft_sell_note_x, "${Accounts.formatXrp(it)} XRP") }
                shown?.let { Body(it) }
                cut?.let { Body(it) }
                Primary(tr(R.string.nft_sell), drops != null) {
                    // The button is enabled only while drops is non-null, and the lambda captures
                    // the value from this composition.
                    note = shown; step = Triple(tr(R.string.nft_sell), tr(R.string.nft_on_sale), suspend { Nfts.sell(w.address, n.id, drops!!) }) }
            }
            return@Page
        }
        val d = data ?: run { if (problem == null) Busy(tr(R.string.nft_reading)); return@Page }
        if (d.nfts.isEmpty()) Notice(tr(R.string.nft_none))
        // Opening the detail view resets the asking price, and starting a send resets the
        // recipient.
        for (n in d.nfts) NftCard(n, { about = n; asking = "" }) { sending = n; to = "" }
        if (d.toMe.isNotEmpty()) {
            SectionTitle(tr(R.string.nft_offers_to_you))
            for (o in d.toMe) Card {
                Body(tr(R.string.nft_from_x, shortAddress(o.owner)), textC)
                Body(price(o.amount))
                Primary(tr(R.string.nft_accept)) {
                    // Free and paid offers get different warning notes, decided by the same zero
                    // test that price() uses.
                    note = tr(if (free(o.amount)) R.string.nft_accept_free_note else R.string.nft_accept_paid_note)
                    step = Triple(tr(R.string.nft_accept), tr(R.string.nft_accepted), suspend { Nfts.accept(w.address, o) })
                }
            }
        }
        if (d.mine.isNotEmpty()) {
            SectionTitle(tr(R.string.nft_your_offers))
            for (o in d.mine) Card {
                Body(if (o.sell) tr(R.string.nft_selling) else tr(R.string.nft_buying), textC)
                // Only the first 16 characters of the NFT id are shown.
                Body(o.nftId.take(16) + "…")
                Secondary(tr(R.string.nft_cancel_offer)) { note = null; step = Triple(tr(R.string.nft_cancel_offer), tr(R.string.nft_offer_cancelled), suspend { Nfts.cancel(w.address, listOf(o.index)) }) }
            }
        }
    }
}

@Composable
private fun NftCard(n: Nfts.Nft, onAbout: (() -> Unit)?, onSend: (() -> Unit)?) {
    // Keyed by id, so when a card is reused for another NFT it starts empty instead of showing the
    // old picture.
    var media by remember(n.id) { mutableStateOf<NftMedia.Loaded?>(null) }
    // Until this finishes, the card shows "#serial" in place of a name, and no image or
    // description.
    LaunchedEffect(n.id) { media = withContext(Dispatchers.IO) { NftMedia.get(n, 600) } }
    Card {
        media?.image?.let { Image(it.asImageBitmap(), media?.meta?.name, Modifier.fillMaxWidth()) }
        Body(media?.meta?.name ?: "#${n.serial}", textC)
        media?.meta?.description?.let { Body(it) }
        Details(listOfNotNull(
            Detail(tr(R.string.nft_issuer), shortAddress(n.issuer), copy = n.issuer),
            if (n.transferFeePct > 0) Detail(tr(R.string.nft_transfer_fee), "${n.transferFeePct}%") else null,
        ))
        // A non-transferable NFT never shows Send, even when onSend is given. The detail view
        // passes null for both actions.
        if (!n.transferable) Body(tr(R.string.nft_not_transferable))
        else if (onSend != null) Secondary(tr(R.string.nft_send)) { onSend() }
        if (onAbout != null) Secondary(tr(R.string.nft_about)) { onAbout() }
    }
}
