/*
 * Builds the settings page as one composable in which each control's starting value is read once
 * into remembered state. A change writes both that local copy, which redraws the control, and the
 * object that owns the setting: Tr, Fiat, Chain, PaymentCheck, InstantAlerts, AppLock or Amounts.
 * Rows that open another page hand a Screen to onGo. The diagnostics row runs in a scope tied to
 * this composition and shows its reply or error text under the rows.
 */
package wallet.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch
import xts.app.sendDiagnostics
import xts.node.Network
import xts.vault.AppLock

/**
 * Auto-lock choices in minutes, where 0 is labelled "at once". A stored value outside this list
 * gives indexOf -1, so no segment shows as selected.
 */
private val AUTO_LOCK = listOf(0, 1, 5, 15)

/** App settings: language, currency, network, alerts, app lock, amounts, updates and checks. */
@Composable
fun SettingsScreen(lock: AppLock, onBack: () -> Unit, onGo: (Screen) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // These values are read only when the screen enters composition; each handler below updates
    // the local copy and the owning object together.
    var language by remember { mutableStateOf(Tr.chosen) }
    var payAlerts by remember { mutableStateOf(PaymentCheck.alertsOn(ctx)) }
    var instant by remember { mutableStateOf(InstantAlerts.on(ctx)) }
    var autoLock by remember { mutableStateOf(lock.autoLockMinutes) }
    var finger by remember { mutableStateOf(lock.fingerprint) }
    var receipt by remember { mutableStateOf<String?>(null) }
    Page(tr(R.string.label_settings), onBack) {
        SectionTitle(tr(R.string.mainactivity_language))
        // The empty code comes first and means "follow the phone"; the other entries pair a code
        // with its label.
        val languages = listOf("" to tr(R.string.mainactivity_phone_language)) + Tr.languages
        // When the chosen language is not in the list, indexOfFirst gives -1 and nothing is
        // marked.
        Options(languages.map { Option(it.second, it.first) }, languages.indexOfFirst { it.first == language }) {
            language = languages[it].first
            Tr.chosen = language
        }
        SectionTitle(tr(R.string.mainactivity_currency))
        // As with language, "" stands for the phone's currency and is shown with a translated
        // label instead of a code.
        val codes = listOf("") + Fiat.CODES
        Segmented(codes.map { if (it == "") tr(R.string.mainactivity_phone_currency) else it }, codes.indexOf(Fiat.chosen)) {
            Fiat.setChosen(codes[it])
        }
        SectionTitle(tr(R.string.mainactivity_network_development_build))
        // The selected index is Chain.network.ordinal, so the segments must stay in
        // Network.entries order.
        Segmented(Network.entries.map { it.label }, Chain.network.ordinal) { Chain.choose(ctx, Network.entries[it]) }
        Body(tr(R.string.mainactivity_devnet_and_testnet_are_test_networks))
        CheckLine(tr(R.string.mainactivity_payment_alerts), payAlerts) {
            payAlerts = it
            PaymentCheck.setAlerts(ctx, it)
        }
        CheckLine(tr(R.string.instant_alerts), instant) {
            instant = it
            InstantAlerts.set(ctx, it)
            // Turning alerts on asks for unrestricted running only when it is not already granted;
            // turning them off asks nothing.
            if (it && !InstantAlerts.unrestricted(ctx)) InstantAlerts.askUnrestricted(ctx)
        }
        SectionTitle(tr(R.string.label_auto_lock))
        Body(tr(R.string.mainactivity_time_in_the_background_before_the))
        Segmented(AUTO_LOCK.map { if (it == 0) tr(R.string.mainactivity_at_once) else tr(R.string.mainactivity_x_min, it) },
            AUTO_LOCK.indexOf(autoLock)) {
            autoLock = AUTO_LOCK[it]
            lock.autoLockMinutes = autoLock
        }
        CheckLine(tr(R.string.mainactivity_unlock_with_fingerprint), finger) {
            finger = it
            lock.fingerprint = it
        }
        // This row reads Amounts.hidden directly and toggles it, ignoring the new value the
        // checkbox passes.
        CheckLine(tr(R.string.label_hide), Amounts.hidden) { Amounts.toggle(ctx) }
        Secondary(tr(R.string.mainactivity_change_passcode)) { onGo(Screen.ChangePasscode) }
        UpdatesCard()
        Secondary(tr(R.string.devicecheck_device_check)) { onGo(Screen.DeviceCheck) }
        Secondary(tr(R.string.mainactivity_help_how_to_use_xts), link) { openUrl(ctx, Tr.guideUrl()) }
        Secondary(tr(R.string.label_diagnostics)) {
            // A failure becomes its message. A null message leaves receipt null, so no line is
            // shown.
            scope.launch { receipt = runCatching { sendDiagnostics(Messaging.diagnostics()) }.getOrElse { it.message } }
        }
        receipt?.let { Body(it, textC) }
    }
}
