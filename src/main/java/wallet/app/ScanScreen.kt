package wallet.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import xts.msg.KeyTransfer
import xts.scan.Scanned
import xts.scan.Scanner
import xts.sign.SignRequest

/**
 * Where a scanned or opened [text] leads for wallet [id]: the screen to open, or the message to show
 * instead (a messaging key code, a secret, another network, a Xaman request, something unsupported, or
 * no wallet yet). A sign request, as a link or as the short id the sign-request host keeps it under, opens
 * the Sign screen.
 */
fun scannedTo(text: String, id: String?): Pair<Screen?, String?> {
    if (SignRequest.isLink(text)) return Screen.Sign(text) to null
    if (KeyTransfer.looksLike(text)) return null to tr(R.string.sign_that_s_a_messaging_key_code)
    val s = Scanner.scan(text)
    if (s is Scanned.Invalid && runCatching { SignRequest.fetchUrl(text.trim()) }.isSuccess) return Screen.Sign(text.trim()) to null
    if (s is Scanned.Payment && id == null) return null to tr(R.string.sign_create_or_import_a_wallet_first)
    return when (s) {
        is Scanned.Payment -> {
            val tag = s.tag?.toString() ?: ""
            if (s.currency == null || s.currency == "XRP") Screen.Send(id!!, s.to, tag, s.amount ?: "") to null
            else if (s.issuer == null) null to tr(R.string.token_that_qr_code_doesn_t_name)
            else Screen.SendToken(id!!, s.currency, s.issuer, s.to, tag, s.amount ?: "") to null
        }
        is Scanned.Secret -> null to tr(R.string.send_that_qr_holds_a_secret_key)
        is Scanned.WrongNetwork -> null to tr(R.string.sign_that_is_for_another_network_x, s.network)
        Scanned.XamanRequest -> null to tr(R.string.send_that_is_a_xaman_sign_request)
        else -> null to tr(R.string.sign_xts_doesn_t_know_what_to)
    }
}

/** Scan a QR code or paste its text; a payment opens Send filled in, in place of this screen. */
@Composable
fun ScanScreen(id: String?, onBack: () -> Unit, onOpen: (Screen) -> Unit) {
    var problem by remember { mutableStateOf<String?>(null) }
    var pasted by remember { mutableStateOf("") }
    var scanning by remember { mutableStateOf(true) }
    fun use(text: String) {
        val (screen, why) = scannedTo(text, id)
        problem = why
        if (screen != null) onOpen(screen) else scanning = false
    }
    Page(tr(R.string.home_scan_qr_code), onBack) {
        Body(tr(R.string.sign_scan_a_payment_request_an_address))
        Problem(problem)
        if (scanning) QrScanner { use(it) } else Secondary(tr(R.string.label_scan)) { problem = null; scanning = true }
        PlainField(tr(R.string.label_paste), pasted, monospace = true) { pasted = it }
        Primary(tr(R.string.label_continue), pasted.isNotBlank()) { use(pasted) }
    }
}

/** A link the app was opened with: it leads on like a scan, or says why it can't. */
@Composable
fun PayLinkScreen(link: String, id: String?, onBack: () -> Unit, onOpen: (Screen) -> Unit) {
    val (screen, why) = remember(link) { scannedTo(link, id) }
    LaunchedEffect(link) { screen?.let(onOpen) }
    Page(tr(R.string.label_link), onBack) {
        Problem(why)
        Body(if (screen != null) tr(R.string.sign_opening_x, link) else link)
    }
}
