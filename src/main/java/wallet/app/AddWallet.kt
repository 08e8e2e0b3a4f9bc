/*
 * Composable screens that add a wallet to a Vault, either by generating a new secret or by
 * importing one that is typed in or scanned from a QR code. Each flow is a small step machine kept
 * in remembered state. A step number picks what the Page shows, and both the page's back action
 * and the system back gesture go through one back() function that walks the steps in reverse. The
 * generated or parsed secret sits in a Held that belongs to the screen and is emptied when the
 * screen is disposed. Saving runs vault.add on Dispatchers.Default inside a coroutine, with a busy
 * flag and an error string shown through Problem. Pure helpers at the end check new names and PINs
 * and score password strength.
 */
package wallet.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.TreeMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import xts.keys.Bip39
import xts.keys.SecretNumbers
import xts.vault.BackupCheck
import xts.vault.SecretKind
import xts.vault.SecretQr
import xts.vault.Vault
import xts.vault.WalletSecret

/** Import step that shows the camera. */
private const val SCAN = 10

/** Remembers a [Held] for the screen and clears it when the screen leaves. */
@Composable
private fun rememberHeld(): Held {
    // remember keeps one Held across recompositions, so every step of the flow sees the same
    // secret.
    val held = remember { Held() }
    // Keyed on Unit, this effect is set up once per entry into composition, and its onDispose
    // empties the holder when the screen leaves.
    DisposableEffect(Unit) {
        onDispose { held.set(null) }
    }
    return held
}

/** Create/Import switch at the top of both flows; hidden when there is nowhere to switch to. */
@Composable
fun AddTabs(create: Boolean, onSwitch: (() -> Unit)?) {
    // A null callback means there is no other flow to switch to, so nothing is drawn.
    if (onSwitch == null) return
    // Index 0 is Create and 1 is Import. The callback fires only when the tapped index is not the
    // current flow: tapping 1 while create is true gives (false) != true and switches, while
    // tapping 0 does nothing.
    Segmented(
        listOf(tr(R.string.addwallet_create_new), tr(R.string.addwallet_import_existing)),
        if (create) 0 else 1,
    ) { if ((it == 0) != create) onSwitch() }
}

/**
 * Create a wallet: pick a backup kind, name and PIN, write the backup down on paper,
 * then re-enter some of it before the wallet is saved.
 */
@Composable
fun CreateScreen(
    vault: Vault,
    onBack: () -> Unit,
    onBackOverride: (() -> Unit)? = null,
    onSaved: (WalletSecret) -> Unit,
) {
    // This scope is tied to the composition, so the save coroutine launched from it is cancelled
    // if the screen leaves.
    val scope = rememberCoroutineScope()
    val held = rememberHeld()
    // Step 0 picks the kind, name and PIN, step 1 shows the generated backup, and step 2 asks for
    // some slots back and saves.
    var step by remember { mutableStateOf(0) }
    var kind by remember { mutableStateOf(SecretKind.SECRET_NUMBERS) }
    var name by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // True when NewWalletKey reports a PIN rather than a password. It selects which rules checkNew
    // applies and is passed as the pin flag to vault.add.
    var pinMode by remember { mutableStateOf(true) }
    var reviewed by remember { mutableStateOf(false) }
    /** Which backup slots to re-enter; picked when leaving the paper step. */
    var slots by remember { mutableStateOf(listOf<Int>()) }
    var err by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // From step 0 back leaves the screen; otherwise it goes back one step and clears the error.
    // Landing on step 0 drops the generated secret, so pressing Create again generates a new one
    // rather than reusing the one already shown.
    fun back() {
        if (step == 0) onBack()
        else {
            step -= 1
            err = null
            if (step == 0) held.set(null)
        }
    }
    // Sends the system back gesture through the same function as the page header.
    BackHandler(onBack = ::back)

    // Don't keep the PIN in state once the screen is gone.
    DisposableEffect(Unit) {
        onDispose {
            pin = ""
            confirm = ""
        }
    }

    val isNumbers = kind == SecretKind.SECRET_NUMBERS
    val what = if (isNumbers) tr(R.string.addwallet_secret_numbers) else tr(R.string.addwallet_recovery_words)

    // The subtitle shows step + 1, so step 1 reports 2 and step 2 reports 3. Step 0 has no
    // subtitle.
    Page(
        when (step) {
            0 -> tr(R.string.addwallet_add_a_wallet)
            1 -> tr(R.string.addwallet_write_down_your_x, what)
            else -> tr(R.string.addwallet_check_your_backup)
        },
        ::back,
        sub = if (step == 0) null else tr(R.string.addwallet_step_x_of_3, step + 1),
    ) {
        // Read at the top of the page content. Steps 1 and 2 draw nothing while it is null.
        val secret = held.secret
        if (step == 0) {
            AddTabs(true, onBackOverride)
        }
        when (step) {
            0 -> {
                SectionTitle(tr(R.string.addwallet_choose_your_backup))
                KindOptions(kind) { kind = it }

                SectionTitle(tr(R.string.addwallet_name_and_pin))
                PlainField(tr(R.string.addwallet_wallet_name), name) {
                    // Names are capped at 40 characters, the same cap NameStep uses.
                    name = it.take(40)
                    err = null
                }
                // A null value becomes an empty string, which keeps Create disabled. confirm is
                // set to the same text, so checkNew's match test passes for input that arrives
                // through this callback.
                NewWalletKey(onChange = { v, isPin ->
                    pin = v ?: ""
                    confirm = pin
                    pinMode = isPin
                    err = null
                })
                // The strength bar is shown only for passwords, not PINs.
                if (!pinMode && pin.isNotEmpty()) StrengthBar(pin)

                Notice(tr(R.string.addwallet_have_paper_and_a_pen_ready))
                Problem(err)

                Primary(tr(R.string.addwallet_create_wallet), name.isNotBlank() && pin.isNotEmpty()) {
                    // checkNew returns the first problem message or null, and only null moves on.
                    err = checkNew(vault, name, pin, confirm, pinMode)
                    if (err == null) {
                        // A fresh secret of the chosen kind is generated, and the written-down
                        // checkbox is reset so that each new backup has to be confirmed again.
                        held.set(WalletSecret.generate(kind))
                        reviewed = false
                        step = 1
                    }
                }
            }

            1 -> if (secret != null) {
                Text(
                    rich(
                        tr(
                            if (isNumbers) R.string.addwallet_on_paper_numbers else R.string.addwallet_on_paper_words,
                            name.trim(),
                        )
                    ),
                    color = soft,
                    fontSize = 14.sp,
                    lineHeight = 21.sp,
                )
                // The grid is filled from the secret's parts, in the order parts() returns them.
                SecretGrid(secret.parts(), isNumbers)
                Body(
                    if (isNumbers) tr(R.string.addwallet_the_last_digit_of_each_row)
                    else tr(R.string.addwallet_screenshots_are_blocked_on_this_screen),
                    muted,
                    12,
                )
                CheckLine(
                    tr(
                        R.string.addwallet_i_ve_written_all_x_x,
                        secret.kind.parts,
                        if (isNumbers) tr(R.string.word_rows) else tr(R.string.word_words),
                    ),
                    reviewed,
                ) { reviewed = it }
                // Next stays disabled until the checkbox is ticked.
                Primary(tr(R.string.addwallet_next_check_my_backup), reviewed) {
                    // Slots are picked once, when leaving step 1, and kept in state, so
                    // recompositions of step 2 keep asking for the same ones. Going back and
                    // forward again picks a new set.
                    slots = BackupCheck.pick(secret.kind)
                    step = 2
                }
                Body(
                    tr(
                        R.string.addwallet_next_you_ll_type_3_random,
                        if (isNumbers) tr(R.string.word_rows) else tr(R.string.word_words),
                    ),
                    muted,
                    12,
                )
            }

            // The guard keeps step 2 empty if the held secret has been cleared.
            2 -> if (secret != null) {
                // Rows are labelled by letter from A and words are numbered from 1. For example,
                // slots [0, 3, 7] read "A, D, H" for rows or "1, 4, 8" for words.
                Body(
                    tr(
                        if (isNumbers) R.string.addwallet_type_rows_x else R.string.addwallet_type_words_x,
                        slots.joinToString(", ") { if (isNumbers) ('A' + it).toString() else (it + 1).toString() },
                    ),
                    textC,
                    15,
                )
                Problem(err)
                if (busy) Busy("Encrypting…")
                // If any typed slot is wrong, an error is set and nothing is saved. While busy, a
                // repeated check is ignored, so only one save runs at a time.
                val check: (Map<Int, String>) -> Unit = { typed ->
                    if (BackupCheck.wrong(secret, typed).isNotEmpty()) err = tr(R.string.addwallet_that_doesn_t_match_what_was)
                    else if (busy) { /* the save is already running */ }
                    else {
                        err = null
                        busy = true
                        // The encryption and storage run off the main thread. The PIN fields are
                        // cleared and onSaved is called only after vault.add returns. On failure
                        // the exception message is shown, and finally always re-enables the form.
                        scope.launch {
                            try {
                                withContext(Dispatchers.Default) {
                                    // The name is trimmed here, matching the duplicate test in
                                    // checkNew.
                                    vault.add(secret, name.trim(), pin, pin = pinMode)
                                }
                                pin = ""
                                confirm = ""
                                onSaved(secret)
                            } catch (e: Exception) {
                                err = e.message
                            } finally {
                                busy = false
                            }
                        }
                    }
                }
                // Both entry widgets get the same slots and the same check callback.
                if (isNumbers) RowsEntry(slots, tr(R.string.addwallet_check_and_save), check)
                else WordsEntry(slots, tr(R.string.addwallet_check_and_save), check)
            }
        }
    }
}

/**
 * Import a wallet: type the backup in or scan it as a QR code, confirm the account,
 * then protect it with a PIN or password.
 */
@Composable
fun ImportScreen(
    vault: Vault,
    onBack: () -> Unit,
    onBackOverride: (() -> Unit)? = null,
    onSaved: (WalletSecret) -> Unit,
) {
    val held = rememberHeld()
    var name by remember { mutableStateOf("") }
    // This splits step 0 in two: while false NameStep is shown, and while true the scan-or-type
    // choices are shown.
    var named by remember { mutableStateOf(false) }
    var kind by remember { mutableStateOf<SecretKind?>(null) }
    var parts by remember { mutableStateOf<List<String>?>(null) }
    // The account number is kept as text, defaulting to "0". It is used only for word phrases in
    // build.
    var account by remember { mutableStateOf("0") }
    var step by remember { mutableStateOf(0) }  // 0 name and source, 1 type, 2 confirm, 3 password, SCAN camera
    var err by remember { mutableStateOf<String?>(null) }
    // True when step 2 was reached from the camera, so back skips the typing step, which has no
    // input.
    var scanned by remember { mutableStateOf(false) }
    // A counter bumped after each rebuild or key-type change. Step 2 reads it so that it redraws.
    var picks by remember { mutableStateOf(0) }

    // Turns the typed parts into a secret; false, with err set, if they don't make one.
    fun build(): Boolean {
        // With no kind or no parts there is nothing to build, so it returns false without touching
        // err.
        val k = kind ?: return false
        val typed = parts ?: return false
        return try {
            // Secret numbers are parsed as rows, seed kinds take the single first entry, and every
            // other kind is a phrase with an account index. A non-numeric account, such as an
            // empty field, is passed on as -1.
            val secret = when {
                k == SecretKind.SECRET_NUMBERS -> WalletSecret.fromRows(typed)
                k.isSeed -> WalletSecret.fromSeed(typed.first())
                else -> WalletSecret.fromWords(typed, account.toIntOrNull() ?: -1)
            }
            held.set(secret)
            // kind is taken from the built secret, so later steps follow what was actually built.
            kind = held.secret?.kind
            // Held is not observable and the kind may be the same, so the counter redraws the step.
            picks += 1
            true
        } catch (e: Bip39.InvalidPhrase) {
            // A checksum failure gets its own message; any other reason gets the generic words
            // message.
            err = if (e.reason == Bip39.Reason.CHECKSUM) tr(R.string.addwallet_these_words_don_t_form_a)
            else tr(R.string.addwallet_check_the_words)
            false
        } catch (e: SecretNumbers.InvalidRow) {
            // The zero-based row index is shown as a letter, so row 2 reads 'C'.
            err = tr(R.string.addwallet_row_x_is_wrong, 'A' + e.row)
            false
        } catch (e: IllegalArgumentException) {
            // Any other argument error is reported as an invalid seed for seed kinds, or as an
            // account-range message for phrases.
            err = if (k.isSeed) tr(R.string.addwallet_that_isn_t_a_valid_seed)
            else tr(R.string.addwallet_account_number_0_to_x, 1000000)
            false
        }
    }

    // Back order: if named on step 0, return to the name; if not named on step 0, leave; from the
    // camera, return to step 0. Otherwise go back one step, or from a scanned step 2 go straight
    // to 0. Dropping below step 2 clears the secret, so step 3 to 2 keeps it, but step 2 to 1
    // discards it, and it is rebuilt from the typed parts.
    fun back() {
        if (step == 0 && named) {
            named = false
            err = null
        } else if (step == 0) onBack()
        else if (step == SCAN) {
            step = 0
            err = null
        } else {
            step = if (step == 2 && scanned) 0 else step - 1
            err = null
            if (step < 2) held.set(null)
        }
    }
    BackHandler(onBack = ::back)

    Page(
        if (step == 0 && !named) tr(R.string.addwallet_add_a_wallet) else tr(R.string.addwallet_import_a_wallet),
        ::back,
    ) {
        when (step) {
            0 -> if (!named) {
                AddTabs(false, onBackOverride)
                NameStep(vault, name) {
                    name = it
                    named = true
                }
            } else {
                Problem(err)
                // scanned is reset here and set again only when the scanner finds a secret.
                Primary(tr(R.string.addwallet_scan_a_qr_code)) {
                    err = null
                    scanned = false
                    step = SCAN
                }
                SectionTitle(tr(R.string.addwallet_or_type_it_in_which_kind))
                // Remembered inside this branch, so the choice is lost when the branch leaves
                // composition, for example after going back to the name.
                var pick by remember { mutableStateOf(SecretKind.SECRET_NUMBERS) }
                // Passing true adds the family-seed option, which only import offers.
                KindOptions(pick, true) { pick = it }
                Secondary(tr(R.string.addwallet_type_it_in)) {
                    kind = pick
                    err = null
                    scanned = false
                    step = 1
                }
            }

            1 -> {
                // Step 1 is entered only from the type button, which sets kind first.
                val k = kind!!
                Body(
                    when {
                        k == SecretKind.SECRET_NUMBERS -> tr(R.string.addwallet_type_your_8_rows_of_secret)
                        k.isSeed -> tr(R.string.addwallet_type_your_seed_exactly_capital_and)
                        else -> tr(R.string.addwallet_type_your_x_words_in_order, k.parts)
                    }
                )
                Problem(err)
                val onEntered: (Map<Int, String>) -> Unit = { m ->
                    parts = TreeMap(m).values.toList()
                    err = null
                    if (build()) step = 2
                }
                // Secret numbers use slots 0 to 7. A seed is a single entry under key 0, which
                // build reads with typed.first().
                if (k == SecretKind.SECRET_NUMBERS) RowsEntry((0 until 8).toList(), "Continue", onEntered)
                else if (k.isSeed) SeedEntry("Continue") { onEntered(mapOf(0 to it)) }
                else WordsEntry((0 until k.parts).toList(), "Continue", onEntered)
            }

            2 -> {
                picks // read so that a new key type choice recomposes this step
                // If the secret has been cleared, step 2 draws nothing.
                val secret = held.secret ?: return@Page
                NetworkBadge()
                // A plain seed gives a different account for each key type, so both are listed
                // with their balances.
                if (secret.kind.isPlainSeed) {
                    Body(tr(R.string.addwallet_an_s_seed_opens_a_different))
                    // The same seed gives a different account for each key type; show both.
                    for (ed25519 in listOf(true, false)) {
                        // The held secret is used for its own key type, and a converted copy for
                        // the other. Only the copy is wiped, and only after its address has been
                        // read.
                        val variant = if (secret.kind.isEd25519 == ed25519) secret else secret.withKeyType(ed25519)
                        val address = variant.address()
                        if (variant !== secret) variant.wipe()
                        val chosen = secret.kind.isEd25519 == ed25519
                        Card {
                            Body(
                                if (ed25519) tr(R.string.addwallet_ed25519_how_xrpl_py_and_python)
                                else tr(R.string.addwallet_secp256k1_how_xaman_reads_it),
                                if (chosen) good else textC,
                                15,
                            )
                            AddressLine(address)
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Body(tr(R.string.addwallet_balance_on_x, Chain.network.label), muted, 14)
                                BalanceLine(address)
                            }
                            if (chosen) Body(tr(R.string.label_selected), good, 13)
                            else Secondary(tr(R.string.addwallet_use_this_one)) {
                                // Choosing stores a converted secret in Held, mirrors its kind,
                                // and bumps picks so that the step redraws with the new selection.
                                held.set(secret.withKeyType(ed25519))
                                kind = held.secret?.kind
                                picks += 1
                            }
                        }
                    }
                } else {
                    Body(tr(R.string.addwallet_this_is_the_account_your_backup))
                    Card {
                        Body(tr(R.string.label_address), muted, 13)
                        AddressLine(secret.address(), size = 15)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Body(tr(R.string.addwallet_balance_on_x, Chain.network.label), muted, 14)
                            BalanceLine(secret.address())
                        }
                    }
                }
                if (secret.kind.isPhrase) {
                    Card {
                        Body(tr(R.string.addwallet_advanced_account_number), textC)
                        Body(tr(R.string.addwallet_leave_this_at_0_unless_another), muted, 13)
                        PlainField(tr(R.string.addwallet_account_number), account) { v ->
                            account = v.filter { it.isDigit() }.take(7)
                            err = null
                        }
                        Secondary(tr(R.string.addwallet_show_this_account)) {
                            // Rebuilds from the stored parts with the new account number. On
                            // success the error is cleared; on failure build's own message stays.
                            if (build()) err = null
                        }
                    }
                }
                Problem(err)
                // Moves to the PIN step with the currently held secret, with no further check.
                Primary(tr(R.string.addwallet_this_is_my_wallet)) { step = 3 }
            }

            3 -> NameAndPassword(vault, held, name, onSaved)

            SCAN -> {
                Body(tr(R.string.addwallet_point_the_camera_at_the_qr))
                // Found fills Held and mirrors its kind and parts, and resets the account to "0",
                // so a later account change rebuilds from the scanned parts. Refused returns to
                // step 0; named stays true, so the reason is shown above the choices.
                QrScanner { text ->
                    when (val r = SecretQr.parse(text)) {
                        is SecretQr.Result.Found -> {
                            held.set(r.secret)
                            kind = r.secret.kind
                            parts = r.secret.parts()
                            account = "0"
                            err = null
                            scanned = true
                            step = 2
                        }
                        is SecretQr.Result.Refused -> {
                            err = r.why
                            step = 0
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun KindOptions(selected: SecretKind, fromSeed: Boolean = false, onPick: (SecretKind) -> Unit) {
    // The three shared kinds, plus family seed when importing.
    val rows = KINDS + if (fromSeed) listOf(
        SecretKind.FAMILY_SEED to tr(R.string.addwallet_one_line_starting_with_s_or),
    ) else emptyList()
    Options(
        rows.map { (k, why) ->
            Option(
                when (k) {
                    SecretKind.SECRET_NUMBERS -> tr(R.string.addwallet_secret_numbers)
                    SecretKind.WORDS_12 -> tr(R.string.addwallet_12_word_phrase)
                    SecretKind.WORDS_24 -> tr(R.string.addwallet_24_word_phrase)
                    else -> tr(R.string.label_seed)
                },
                why,
            )
        },
        rows.indexOfFirst { it.first == selected },
    ) { onPick(rows[it].first) }
}

/** Asks for the imported wallet's name; refuses a name that is already taken. */
@Composable
private fun NameStep(vault: Vault, name: String, onNext: (String) -> Unit) {
    // Starts from the saved name, so going back to this step shows what was entered.
    var text by remember { mutableStateOf(name) }
    var err by remember { mutableStateOf<String?>(null) }
    Body(tr(R.string.addwallet_name_this_wallet_so_you_can), textC, 16)
    PlainField(tr(R.string.addwallet_wallet_name_e_g_savings_trading), text) {
        text = it.take(40)
        err = null
    }
    Problem(err)
    Primary(tr(R.string.label_next), text.isNotBlank()) {
        val trimmed = text.trim()
        // The comparison ignores case and uses the trimmed text, so "savings " collides with an
        // existing "Savings".
        val taken = vault.wallets().firstOrNull { it.name.equals(trimmed, true) }
        if (taken != null) err = tr(R.string.addwallet_you_already_have_a_wallet_called, taken.name)
        else onNext(trimmed)
    }
}

/** Last import step: a PIN or password, then the wallet is encrypted and saved. */
@Composable
private fun NameAndPassword(vault: Vault, held: Held, name: String, onSaved: (WalletSecret) -> Unit) {
    val scope = rememberCoroutineScope()
    var pin by remember { mutableStateOf("") }
    var pinMode by remember { mutableStateOf(true) }
    var err by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    Body(tr(R.string.addwallet_asked_before_anything_is_signed_it))
    Body(tr(R.string.addwallet_wallet_x, name), textC, 16)
    NewWalletKey(onChange = { v, isPin ->
        pin = v ?: ""
        pinMode = isPin
        err = null
    })
    Problem(err)
    if (busy) Busy("Encrypting…")
    Primary(tr(R.string.addwallet_save_wallet), !busy && pin.isNotEmpty()) {
        // The same PIN and password rules as checkNew, without the name and confirm checks.
        err = if (pinMode) {
            try {
                Vault.checkPin(pin)
                null
            } catch (e: Vault.WeakPassword) {
                tr(R.string.addwallet_pin_use_x, e.message)
            }
        } else if (pin.length < 8) tr(R.string.addwallet_use_at_least_x_characters, 8)
        else if (pin.isBlank()) tr(R.string.addwallet_use_more_than_spaces)
        else null
        val secret = held.secret
        // If Held has been emptied, pressing Save does nothing and shows no error.
        if (err == null && secret != null) {
            busy = true
            scope.launch {
                try {
                    withContext(Dispatchers.Default) {
                        // The name arrives already trimmed from NameStep.
                        vault.add(secret, name, pin, pin = pinMode)
                    }
                    pin = ""
                    onSaved(secret)
                } catch (e: Exception) {
                    err = e.message
                } finally {
                    busy = false
                }
            }
        }
    }
}

// ── Pure rules ────────────────────────────────────────────────────

private fun checkNew(vault: Vault, name: String, pin: String, confirm: String, pinMode: Boolean): String? {
    // The first matching rule wins: a duplicate name, then an empty name, then the PIN rules via
    // Vault.checkPin. For passwords the order is length of at least 8, then not all blank, then a
    // match with confirm.
    val taken = vault.wallets().firstOrNull { it.name.equals(name.trim(), true) }
    return when {
        taken != null -> tr(R.string.addwallet_you_already_have_a_wallet_called, taken.name)
        name.trim().isEmpty() -> tr(R.string.addwallet_name_this_wallet)
        pinMode -> try { Vault.checkPin(pin); null } catch (e: Vault.WeakPassword) { tr(R.string.addwallet_pin_use_x, e.message) }
        pin.length < 8 -> tr(R.string.addwallet_use_at_least_x_characters_for, 8)
        pin.isBlank() -> tr(R.string.addwallet_use_more_than_spaces)
        pin != confirm -> tr(R.string.addwallet_the_passwords_don_t_match)
        else -> null
    }
}

/**
 * A getter rather than a stored list, so the descriptions are rebuilt by tr on each access.
 */
private val KINDS: List<Pair<SecretKind, String>>
    get() = listOf(
        SecretKind.SECRET_NUMBERS to tr(R.string.addwallet_8_rows_of_6_digits_easy),
        SecretKind.WORDS_12 to tr(R.string.addwallet_works_with_most_other_wallets_xaman),
        SecretKind.WORDS_24 to tr(R.string.addwallet_longer_extra_strong_version_of_the),
    )

/** Four bars and a word for how strong a password looks. */
@Composable private fun StrengthBar(pin: String) {
    val level = strength(pin)
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        for (i in 0 until 4) {
            Box(
                Modifier.weight(1f).height(5.dp).background(
                    if (i < level) (if (level <= 1) bad else if (level == 2) warn else good) else Color(0xFF334155),
                    RoundedCornerShape(3.dp),
                )
            )
        }
    }
    // Indexed by level 0 to 4; level 0 shows "-".
    val word = listOf("", "weak", "fair", "good", "strong")[level]
    Body("Strength: " + word.ifEmpty { "-" } + tr(R.string.addwallet_needed_to_send_sign_or_view), muted, 12)
}

/** 0 for empty, 1 under 8 characters, otherwise up to 4 from length and character classes. */
private fun strength(pin: String): Int {
    // Under 8 characters the score is 1, or 0 when empty, whatever the characters are.
    if (pin.length < 8) return if (pin.isEmpty()) 0 else 1
    val classes = listOf(
        pin.any { it.isLowerCase() }, pin.any { it.isUpperCase() },
        pin.any { it.isDigit() }, pin.any { !it.isLetterOrDigit() },
    ).count { it }
    // Starting from 1, a point is added for 12 or more characters, another for 16 or more, and one
    // for at least three character classes. For example, "abcDEF123456" has 12 characters and
    // three classes, so it scores 1+1+0+1 = 3, which shows as "good".
    return (1 + (if (pin.length >= 12) 1 else 0) + (if (pin.length >= 16) 1 else 0) + (if (classes >= 3) 1 else 0))
        .coerceAtMost(4)
}
