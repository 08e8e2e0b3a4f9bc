package wallet.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import xts.app.applyPasswordChange
import xts.app.changeKeyType
import xts.app.confirmAppLock
import xts.app.enableFingerprint
import xts.app.removeWallet
import xts.app.revealParts
import xts.app.runPasswordStep
import xts.app.unlockSecret
import xts.vault.AppLock
import xts.vault.BackupCheck
import xts.vault.Vault

/** One wallet's settings: name and order, PIN or password, fingerprint, secret, backup test, key type, messaging payer, remove or forget. */
@Composable
fun ManageScreen(vault: Vault, lock: AppLock, id: String, security: Boolean, onBack: () -> Unit, onMoved: (String) -> Unit, onGone: () -> Unit) {
    val activity = LocalContext.current as FragmentActivity
    val scope = rememberCoroutineScope()
    val wallet = remember { mutableStateOf<Vault.Wallet?>(vault.wallet(id)) }
    val mode = remember { mutableStateOf(if (security) Mode.SECURITY else Mode.MAIN) }
    val note = remember { mutableStateOf<String?>(null) }
    val problem = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val pw = remember { mutableStateOf("") }
    val fresh = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    val shown = remember { mutableStateOf<List<String>?>(null) }
    var name by remember { mutableStateOf(wallet.value!!.name) }
    val answers = remember { mutableStateMapOf<Int, String>() }
    val w = wallet.value ?: return
    // A key type switch gives the wallet a new id; the screen follows it.
    @Suppress("NAME_SHADOWING") val id = w.id
    val slots = remember(w.kind) { BackupCheck.pick(w.kind) }

    fun to(m: Mode) { mode.value = m; note.value = null; problem.value = null; pw.value = ""; shown.value = null; answers.clear() }
    // Runs one password step; the vault's known errors become the problem line.
    fun step(run: suspend (String) -> Unit) {
        busy.value = true
        problem.value = null
        scope.launch { runPasswordStep(run, w.pin, pw, problem, busy) }
    }
    @Composable
    fun PasswordAnd(label: String, run: suspend (String) -> Unit) {
        if (busy.value) { Busy(label); return }
        Problem(problem.value)
        SecretField(if (w.pin) tr(R.string.wallet_current_pin) else tr(R.string.wallet_current_password), pw.value, w.pin) { pw.value = it }
        Primary(label, pw.value.isNotEmpty()) { step(run) }
    }

    Page(w.name, { if (mode.value == Mode.MAIN || (security && mode.value == Mode.SECURITY)) onBack() else to(if (mode.value in listOf(Mode.CHANGE, Mode.FINGER)) Mode.SECURITY else Mode.MAIN) }) {
        note.value?.let { Notice(it, Tone.GOOD) }
        when (mode.value) {
            Mode.MAIN -> {
                Secondary(tr(R.string.label_rename)) { to(Mode.RENAME) }
                val all = vault.wallets()
                val at = all.indexOfFirst { it.id == id }
                if (at > 0) Secondary(tr(R.string.wallet_move_up)) { vault.move(id, at - 1); note.value = tr(R.string.wallet_moved_up) }
                if (at < all.lastIndex) Secondary(tr(R.string.wallet_move_down)) { vault.move(id, at + 1); note.value = tr(R.string.wallet_moved_down) }
                Secondary(tr(R.string.wallet_pin_password_and_fingerprint)) { to(Mode.SECURITY) }
                Secondary(tr(R.string.wallet_view_secret)) { to(Mode.VIEW) }
                Secondary(tr(R.string.wallet_test_my_backup)) { to(Mode.TEST) }
                if (w.kind.isPlainSeed) Secondary(tr(R.string.wallet_key_type_x, w.kind.label)) { to(Mode.KEYTYPE) }
                Secondary(tr(R.string.label_messages)) { to(Mode.MESSAGING) }
                Secondary(tr(R.string.wallet_remove_wallet), bad) { to(Mode.REMOVE) }
                Secondary(tr(R.string.wallet_i_forgot_this_wallet_s_password), bad) { to(Mode.FORGET) }
            }
            Mode.RENAME -> {
                PlainField(tr(R.string.label_name), name) { name = it }
                Primary(tr(R.string.label_save), name.isNotBlank()) {
                    vault.rename(id, name)
                    wallet.value = vault.wallet(id)
                    to(Mode.MAIN)
                }
            }
            Mode.SECURITY -> {
                Body(if (w.pin) tr(R.string.wallet_approve_this_wallet_s_transactions_with) else tr(R.string.wallet_approve_this_wallet_s_transactions_with_2))
                Secondary(tr(R.string.wallet_change_the_x, if (w.pin) "PIN" else tr(R.string.wallet_option_password))) { to(Mode.CHANGE) }
                if (Fingers.store.isOn(id)) {
                    Secondary(tr(R.string.wallet_switch_fingerprint_off)) {
                        Fingers.store.disable(id)
                        note.value = tr(R.string.wallet_fingerprint_switched_off_for_this_wallet)
                    }
                } else Secondary(tr(R.string.bio_use_fingerprint)) { to(Mode.FINGER) }
            }
            Mode.CHANGE -> {
                val f = fresh.value
                if (f == null) {
                    Body(tr(R.string.wallet_step_1_new_x, tr(R.string.wallet_option_password)))
                    NewWalletKey { v, pin -> if (v != null) fresh.value = v to pin }
                } else {
                    Body(tr(R.string.wallet_step_2_confirm_with_your_current))
                    PasswordAnd(tr(R.string.label_change)) { old -> applyPasswordChange(old, f, id, vault, fresh, wallet, mode, note) }
                }
            }
            Mode.FINGER -> {
                val fingerProblem = remember { mutableStateOf<String?>(null) }
                Problem(fingerProblem.value)
                Body(tr(R.string.wallet_switch_it_on_with_your_x, if (w.pin) "PIN" else tr(R.string.wallet_option_password)))
                PasswordAnd(tr(R.string.bio_use_fingerprint)) { typed ->
                    enableFingerprint(activity, id, vault, mutableStateOf(w), mode, note, fingerProblem, typed)
                }
            }
            Mode.VIEW -> {
                val parts = shown.value
                if (parts == null) {
                    Notice(tr(R.string.wallet_make_sure_nobody_can_see_your), Tone.WARN)
                    PasswordAnd(tr(R.string.wallet_show_secret)) { typed -> revealParts(vault, id, typed, shown) }
                } else SecretGrid(parts, !w.kind.isSeed)
            }
            Mode.TEST -> {
                Body(tr(R.string.wallet_type_your_written_backup_nothing_is))
                for (i in slots) PlainField("${i + 1}", answers[i] ?: "", monospace = true) { answers[i] = it; problem.value = null }
                PasswordAnd(tr(R.string.label_test)) { typed ->
                    val secret = withContext(Dispatchers.IO) { unlockSecret(vault, id, typed) }
                    val wrong = try { BackupCheck.wrong(secret, answers.toMap()) } finally { secret.wipe() }
                    if (wrong.isEmpty() && answers.size == slots.size) note.value = tr(R.string.wallet_your_backup_is_correct_it_opens)
                    else problem.value = tr(R.string.wallet_that_backup_does_not_open_this)
                }
            }
            Mode.KEYTYPE -> {
                val toEd = !w.kind.isEd25519
                Body(tr(R.string.wallet_your_s_seed_opens_two_accounts))
                Body(tr(R.string.wallet_switching_shows_the_other_account_nothing))
                PasswordAnd(tr(R.string.wallet_switch_to_x, if (toEd) "Ed25519" else "secp256k1")) { typed ->
                    changeKeyType(typed, vault, id, toEd) { wallet.value = it; onMoved(it.id); to(Mode.MAIN) }
                }
            }
            Mode.MESSAGING -> {
                Body(tr(R.string.wallet_messages_cost_tiny_amounts_of_xrp))
                val payers = Vault.MessagingPayer.entries
                Options(listOf(
                    Option(tr(R.string.wallet_separate_wallet), tr(R.string.wallet_a_separate_messaging_wallet_recommended)),
                    Option(tr(R.string.wallet_pay_from_this_wallet), tr(R.string.wallet_messaging_paid_from_this_wallet)),
                    Option(tr(R.string.wallet_messaging_off), tr(R.string.wallet_turn_messaging_off)),
                ), payers.indexOf(w.messagingPayer)) {
                    vault.setMessagingPayer(id, payers[it])
                    if (payers[it] == Vault.MessagingPayer.OFF) Messaging.switchOff(id)
                    wallet.value = vault.wallet(id)
                    note.value = tr(R.string.wallet_messaging_saved)
                }
            }
            Mode.REMOVE -> {
                Notice(tr(R.string.wallet_removes_it_from_this_phone_only), Tone.WARN)
                Body(tr(R.string.wallet_without_the_password_this_wallet_can))
                PasswordAnd(tr(R.string.wallet_remove_from_this_device)) { typed -> removeWallet(typed, id, vault, onGone) }
            }
            Mode.FORGET -> {
                Notice(tr(R.string.wallet_removes_it_from_this_phone_only), Tone.WARN)
                Problem(problem.value)
                SecretField(tr(R.string.lock_enter_your_passcode), pw.value, true) { pw.value = it }
                Primary(tr(R.string.wallet_remove_from_this_device), pw.value.isNotEmpty()) {
                    scope.launch { confirmAppLock(vault, id, onGone, lock, pw.value, problem) }
                }
            }
        }
    }
}
