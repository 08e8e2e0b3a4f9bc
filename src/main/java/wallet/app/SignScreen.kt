/*
 * Loads, shows and answers a website's sign request. loadSignRequest turns a short id or a full
 * link into a SignRequest, fetching the service key on each call. SignScreen runs that once per
 * link, then checks a transaction request against the ledger for the chosen wallet, which fills
 * the warning and blocker lists. Approving goes through runPasswordStep into answerSignRequest,
 * and its (ok, text) pair becomes either the done notice or the problem line. All screen state
 * lives in remembered MutableStates, and while busy is set the form is not drawn.
 */
package wallet.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import xts.app.autofillTx
import xts.app.awaitLedger
import xts.app.checkTransaction
import xts.app.fetchSignRequestLink
import xts.app.returnTransaction
import xts.app.runPasswordStep
import xts.app.submitSignatureToCallback
import xts.app.submitSigned
import xts.app.unlockSecret
import xts.keys.hexBytes
import xts.node.Describe
import xts.sign.SignRequest
import xts.tx.Outcome
import xts.tx.Sender
import xts.tx.TxSigner
import xts.vault.Vault

/**
 * The request behind [link]: a full sign-request link, or a short id fetched from the sign-request host. It is read for
 * the app's network, and its origin checked with the sign-request service's key.
 */
fun loadSignRequest(link: String): SignRequest {
    // Trimming keeps pasted spaces or newlines from defeating the short-id match.
    val text = link.trim()
    // Text of 4 to 100 letters, digits, "_" or "-" is a short id and is fetched. Anything else,
    // such as text holding ":" or "/", or a 3-character string, goes to the parser as is.
    val full = if (Regex("[A-Za-z0-9_-]{4,100}").matches(text)) fetchSignRequestLink(text) else text
    // The parse uses the network selected in the app at call time.
    return SignRequest.parse(full, Chain.network, fetchSignServiceKey())
}

/** The sign-request service's public key, from the service itself; an unanswered call throws an IOException. */
fun fetchSignServiceKey(): ByteArray {
    // The cast assumes Hosts.url yields an http or https address.
    val conn = URL(Hosts.url(SignRequest.KEY_URL)).openConnection() as HttpURLConnection
    try {
        // The timeouts are in milliseconds. Running past either throws a SocketTimeoutException,
        // which is an IOException, so SignScreen shows its can't-reach message.
        conn.connectTimeout = 15_000
        conn.readTimeout = 20_000
        // Any status other than 200 becomes an IOException that carries the code, so callers
        // handle it like an unreachable host.
        if (conn.responseCode != 200) throw IOException("HTTP ${conn.responseCode}")
        // The body must be a JSON object with a hex "public_key". If it is missing, a
        // JSONException is thrown rather than an IOException, and SignScreen shows that
        // exception's message.
        return hexBytes(JSONObject(conn.inputStream.bufferedReader().readText()).getString("public_key"))
    } finally { conn.disconnect() }
}

/**
 * Opens [wallet] with [typed] and answers [request]: a sign-in is signed and posted to the callback; a
 * transaction is filled in and signed, then its blob is posted to the callback or, without one,
 * submitted and awaited. Returns the line to show; a wrong password throws before anything is sent.
 */
suspend fun answerSignRequest(vault: Vault, wallet: Vault.Wallet, request: SignRequest, typed: String): Pair<Boolean, String> {
    // The unlock runs on the Default dispatcher, off the main thread.
    val secret = withContext(Dispatchers.Default) { unlockSecret(vault, wallet.id, typed) }
    // The secret is wiped as soon as the transaction key is taken, even if txKey throws; only the
    // key is used after this.
    val key = try { secret.txKey() } finally { secret.wipe() }
    return withContext(Dispatchers.IO) {
        try {
            // A request without a transaction is a sign-in.
            if (request.tx == null) {
                // The sign-in signature covers both the origin and the request id.
                val (ok, why) = submitSignatureToCallback(request, key, TxSigner.signIn(request.origin, request.id, key))
                ok to if (ok) tr(R.string.sign_signed_in_you_can_go_back) else why
            } else {
                val sender = Sender(Chain.node!!)
                val tx = returnTransaction(request.tx)
                // A transaction that already names an Account keeps it; otherwise the chosen
                // wallet's address is added before autofill.
                val filled = autofillTx(sender, if (tx["Account"] == null) JsonObject(tx + ("Account" to JsonPrimitive(wallet.address))) else tx)
                val signed = TxSigner.sign(filled, key)
                // With a callback, only the signed blob goes to the site and the app submits
                // nothing itself.
                if (request.callback != null) {
                    val (ok, why) = submitSignatureToCallback(request, key, signed.blobHex)
                    ok to if (ok) tr(R.string.sign_done_you_can_go_back_to) else why
                } else {
                    // A non-null result means the node refused the transaction, and its message is
                    // appended to the line shown.
                    val refused = submitSigned(sender, signed)
                    if (refused != null) false to tr(R.string.send_the_network_refused_it_so_nothing) + " " + refused.message
                    else when (val end = awaitLedger(sender, signed, filled)) {
                        is Outcome.Final -> end.success to if (end.success) listOfNotNull(describeSubmitted(signed.hashHex, wallet.address),
                                tr(R.string.sign_done_you_can_go_back_to)).joinToString("\n")
                            else tr(R.string.send_it_reached_the_ledger_but_failed) + " " + end.code
                        // Expired and any other non-final outcome are both failures, each with its
                        // own message.
                        Outcome.Expired -> false to tr(R.string.send_it_didn_t_make_it_into)
                        else -> false to tr(R.string.send_no_final_answer_yet_check_history)
                    }
                }
            }
        } catch (e: java.io.IOException) {
            // Any I/O failure, toward the site or the node, shows the same can't-reach message.
            false to tr(R.string.sign_can_t_reach_the_site_check)
        }
    }
}

/** What the submitted transaction [hash] did for [me], read back from the ledger as History says it; null when it can't be read. */
private suspend fun describeSubmitted(hash: String, me: String): String? = runCatching {
    // A missing "meta" throws at the !!, and runCatching turns that into null, so the success text
    // simply leaves out the summary.
    val tx = describeSwapRequestTx(hash)
    Describe.entry(JsonObject(mapOf("tx" to tx, "meta" to tx["meta"]!!)), me)?.headline
}.getOrNull()

/** A website's sign request: what it asks, checks against the ledger, the wallet to use, then approve or reject. */
@Composable
fun SignScreen(vault: Vault, link: String, current: String?, onBack: () -> Unit) {
    // The wallet list is read once, so wallets added while this screen is open do not appear.
    val wallets = remember { vault.wallets() }
    val request = remember { mutableStateOf<SignRequest?>(null) }
    val problem = remember { mutableStateOf<String?>(null) }
    // The current wallet is preselected. An unknown current gives -1, coerced to 0, which is the
    // first wallet. With no wallets, getOrNull returns null and the create-wallet message is
    // shown.
    val chosen = remember { mutableStateOf(wallets.indexOfFirst { it.id == current }.coerceAtLeast(0)) }
    val extra = remember { mutableStateOf<List<String>>(emptyList()) }
    val blockers = remember { mutableStateOf<List<String>>(emptyList()) }
    val busy = remember { mutableStateOf(false) }
    val pw = remember { mutableStateOf("") }
    val done = remember { mutableStateOf<String?>(null) }
    val showJson = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Keyed on link, so a new link reloads the request while the other state stays as it was.
    LaunchedEffect(link) {
        try {
            request.value = withContext(Dispatchers.IO) { loadSignRequest(link) }
        } catch (e: java.io.IOException) {
            // This also covers a non-200 answer from the key fetch; other exceptions, such as
            // parse errors, show their own message.
            problem.value = tr(R.string.sign_can_t_reach_xrpltokenservices_com_to)
        } catch (e: Exception) {
            problem.value = e.message
        }
    }
    val r = request.value
    val wallet = wallets.getOrNull(chosen.value)
    // Only transaction requests are checked. The check reruns when the request or the chosen
    // wallet's id changes, and writes into extra and blockers.
    if (r?.tx != null && wallet != null) LaunchedEffect(r, wallet.id) { checkTransaction(r.tx, r, wallet, extra, blockers) }
    Page(tr(R.string.sign_sign_request), onBack) {
        NetworkBadge()
        Problem(problem.value)
        // After an answer the page shows only the notice and Done.
        done.value?.let {
            Notice(it, Tone.GOOD)
            Primary(tr(R.string.label_done), onClick = onBack)
            return@Page
        }
        if (r == null) {
            // The spinner shows only while neither a request nor a problem exists.
            if (problem.value == null) Busy(tr(R.string.sign_fetching_the_request))
            return@Page
        }
        if (wallet == null) {
            Body(tr(R.string.sign_create_or_import_a_wallet_first))
            return@Page
        }
        Body(tr(R.string.sign_this_site_is_asking_you_to), textC)
        // describe() gives lines where the first is the headline and the rest, joined, form the
        // sub-text; no further lines means no sub-text.
        val what = r.describe()
        Details(listOfNotNull(
            Detail(tr(R.string.sign_says_it_is_from_this_site), r.origin, strong = true),
            if (r.tx == null) Detail(tr(R.string.sign_what_it_does), tr(R.string.sign_sign_in_to_x_as_x, r.origin, wallet.name))
            else Detail(tr(R.string.sign_what_it_does), what.first(), sub = what.drop(1).joinToString("\n").ifEmpty { null }),
            r.note?.let { Detail(tr(R.string.sign_site_s_note), it) },
            r.expires?.let { Detail(tr(R.string.label_when), minutesText((it + SignRequest.RIPPLE_EPOCH) * 1000)) },
        ))
        // verified comes from the parse, which was given the service key.
        if (r.verified) Notice(tr(R.string.sign_verified_request_from_x, r.origin), Tone.GOOD)
        else Notice(tr(R.string.k_signrequest_this_request_isn_t_signed_by), Tone.WARN)
        if (r.tx == null) Body(tr(R.string.sign_only_approve_a_sign_in_you))
        else {
            TextButton(if (showJson.value) tr(R.string.sign_hide_transaction_details_json) else tr(R.string.sign_show_transaction_details_json), Ico.doc) {
                showJson.value = !showJson.value
            }
            if (showJson.value) Body(r.tx.toString(), soft, 12)
        }
        SectionTitle(if (r.tx == null) tr(R.string.sign_sign_in_with_which_wallet) else tr(R.string.sign_sign_with_which_wallet))
        Options(wallets.map { Option(it.name, shortAddress(it.address)) }, chosen.value) { chosen.value = it }
        extra.value.forEach { Notice(it, Tone.WARN) }
        blockers.value.forEach { Problem(it) }
        // Any blocker removes the approve path, leaving only Reject.
        if (blockers.value.isNotEmpty()) {
            Body(tr(R.string.sign_xts_won_t_sign_this_request))
            Secondary(tr(R.string.label_reject), onClick = onBack)
            return@Page
        }
        Body(tr(R.string.sign_websites_can_t_change_your_keys))
        // While busy, the page stops here, so Approve and the fingerprint button cannot start a
        // second run.
        if (busy.value) { Busy(if (r.tx == null) tr(R.string.sign_signing_in) else tr(R.string.label_signing)); return@Page }
        // The typed or fingerprint-supplied secret is stored in pw, so both paths hand
        // runPasswordStep the same state.
        fun start(typed: String) {
            busy.value = true
            problem.value = null
            pw.value = typed
            scope.launch {
                runPasswordStep({ t ->
                    val (ok, why) = answerSignRequest(vault, wallet, r, t)
                    // Success replaces the page with the done notice. Failure puts the text in
                    // problem and leaves the form up for another try.
                    if (ok) done.value = why else problem.value = why
                }, wallet.pin, pw, problem, busy)
            }
        }
        SecretField(if (wallet.pin) tr(R.string.mainactivity_pin) else tr(R.string.mainactivity_password), pw.value, wallet.pin) { pw.value = it }
        FingerButton(wallet.id, wallet.name, { start(it) }) { problem.value = it }
        // Approve is enabled only when something has been typed.
        Primary(if (r.tx == null) tr(R.string.sign_approve_sign_in) else tr(R.string.label_approve), pw.value.isNotEmpty()) { start(pw.value) }
        Secondary(tr(R.string.label_reject), onClick = onBack)
    }
}
