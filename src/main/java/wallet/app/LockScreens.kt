/*
 * Builds the app-lock passcode screens: one that sets a passcode from two matching entries, one
 * that checks a passcode to unlock, and a change flow that chains the two. Each screen keeps the
 * typed digits in Compose state, fed by a keypad. Slow AppLock calls run in a coroutine on
 * Dispatchers.Default, and the results are written back to state on the screen's scope.
 * UnlockScreen also follows a lockout deadline from AppLock, ticking a clock until it passes, and
 * can offer a strong-biometric prompt through askFingerprint when fingerprintAvailable reports
 * support.
 */
package wallet.app

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import xts.vault.AppLock

/**
 * Collects a passcode twice and saves it only when both entries match. While first is null, OK
 * checks the format; once first is set, OK compares the new entry with it. Example: typing 1234
 * and OK, then 1243 and OK, shows the mismatch message and returns to the first step with first
 * null.
 */
@Composable
fun SetPasscodeScreen(lock: AppLock, title: String, onBack: (() -> Unit)?, sub: String? = null, onDone: () -> Unit) {
    var first by remember { mutableStateOf<String?>(null) }
    var code by remember { mutableStateOf("") }
    var problem by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Page(title, onBack, sub) {
        Body(if (first == null) tr(R.string.lock_choose_a_passcode_of_4_to) else tr(R.string.lock_type_the_same_passcode_again))
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Dots(code.length)
            Problem(problem)
            if (busy) Busy("Saving…")
            Keypad(
                {
                    if (code.length < 8 && !busy) {
                        code += it
                        problem = null
                    }
                },
                { code = code.dropLast(1) },
                "OK" to {
                    val chosen = first
                    if (chosen == null) {
                        // checkFormat throws BadPasscode for a rejected entry; its message fills
                        // the lock_use_x text, and first stays null so the user repeats the first
                        // step.
                        try {
                            AppLock.checkFormat(code)
                            first = code
                        } catch (e: AppLock.BadPasscode) {
                            problem = tr(R.string.lock_use_x, e.message)
                        }
                        // Cleared on both outcomes, so the second step or the retry starts from an
                        // empty row of dots.
                        code = ""
                    } else if (code != chosen) {
                        problem = tr(R.string.lock_they_didn_t_match_choose_your)
                        first = null
                        code = ""
                    } else {
                        // busy blocks digit entry and shows the saving notice until setPasscode
                        // returns.
                        busy = true
                        scope.launch {
                            // setPasscode runs on Dispatchers.Default to keep the main thread
                            // free; the busy reset and onDone run back on the screen's scope once
                            // it finishes.
                            withContext(Dispatchers.Default) { lock.setPasscode(code) }
                            busy = false
                            onDone()
                        }
                    }
                }
            )
        }
    }
}

/** Settings → Change passcode: the current passcode first, then the new one twice. */
@Composable
fun ChangePasscodeScreen(lock: AppLock, onBack: () -> Unit) {
    // Becomes true only through UnlockScreen's onUnlocked, so the new-passcode step is reached
    // only after the current passcode checks out. Because onBack is non-null here, UnlockScreen
    // shows the given title and subtitle and offers no fingerprint. onDone is onBack, so saving
    // leaves the screen the same way cancelling does.
    var known by remember { mutableStateOf(false) }
    if (!known) UnlockScreen(lock, tr(R.string.mainactivity_change_passcode), tr(R.string.mainactivity_enter_your_current_passcode), onBack) { known = true }
    else SetPasscodeScreen(lock, tr(R.string.mainactivity_new_passcode), onBack, onDone = onBack)
}

/**
 * Checks a typed passcode with AppLock and calls onUnlocked on success. With onBack null it acts
 * as the launch lock, with fixed texts, no back button and fingerprint allowed. With onBack set it
 * is an in-app confirmation that shows title and subtitle.
 */
@Composable
fun UnlockScreen(
    lock: AppLock,
    title: String = tr(R.string.lock_xts_wallet),
    subtitle: String = tr(R.string.lock_enter_your_passcode),
    onBack: (() -> Unit)? = null,
    onUnlocked: () -> Unit
) {
    val activity = LocalContext.current as FragmentActivity
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    var problem by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // 0 means no lockout; otherwise it is a deadline in epoch milliseconds, compared with now.
    var waitUntil by remember { mutableLongStateOf(lock.waitingUntil() ?: 0L) }
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Remembered once, so a change to the fingerprint setting or to enrolment while the screen is
    // shown is not picked up.
    val bio = remember { onBack == null && lock.fingerprint && fingerprintAvailable(activity) }

    // Ticks the clock once a second while a lockout is running.
    LaunchedEffect(waitUntil) {
        // The effect is keyed on waitUntil, so a new Wait result cancels the old loop and starts
        // another. The assignment after the loop makes waiting false as soon as the deadline
        // passes. Example: a deadline 90 s ahead gives about 90 one-second ticks.
        while (System.currentTimeMillis() < waitUntil) {
            now = System.currentTimeMillis()
            delay(1000)
        }
        now = System.currentTimeMillis()
    }
    LaunchedEffect(Unit) {
        // Runs only on first composition and skips the prompt when a lockout is already running;
        // the fingerprint buttons below can open it again.
        if (bio && waitUntil == 0L) askFingerprint(activity, tr(R.string.lock_unlock_xts_wallet), onUnlocked) { problem = it }
    }

    val configuration = LocalConfiguration.current
    // The landscape layout needs a screen wider than it is tall and under 560 dp high. A 800×400
    // dp screen qualifies; a 1280×800 dp tablet keeps the portrait column.
    val landscape = configuration.screenWidthDp > configuration.screenHeightDp && configuration.screenHeightDp < 560
    // Recomputed on each recomposition from now, which the ticking effect keeps current.
    val waiting = now < waitUntil

    val header: @Composable () -> Unit = {
        Logo(if (landscape) 52 else 72)
        Text(
            if (onBack == null) tr(R.string.lock_enter_passcode) else title,
            color = textC,
            fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold
        )
        Text(
            if (onBack == null) tr(R.string.lock_unlocks_the_app_each_wallet_has) else subtitle,
            color = muted,
            fontSize = 14.sp,
            textAlign = TextAlign.Center
        )
        Dots(code.length)
        if (waiting) Body(tr(R.string.lock_too_many_wrong_passcodes_try_again, minutesText(waitUntil, now)), warn)
        Problem(problem)
        if (busy) Busy("Checking…")
    }

    val pad: @Composable () -> Unit = {
        Keypad(
            {
                if (code.length < 8 && !busy && !waiting) {
                    code += it
                    problem = null
                }
            },
            { code = code.dropLast(1) },
            "OK" to ok@{
                // OK does nothing for fewer than 4 digits, while a check is running, or during a
                // lockout.
                if (code.length < 4 || busy || waiting) return@ok
                busy = true
                // Snapshot taken before the coroutine starts, so the value checked is what was on
                // screen when OK was pressed.
                val typed = code
                scope.launch {
                    val result = withContext(Dispatchers.Default) { lock.check(typed) }
                    busy = false
                    // Cleared for every result, so both a wrong attempt and a lockout start again
                    // from empty.
                    code = ""
                    when (result) {
                        AppLock.Result.Ok -> onUnlocked()
                        is AppLock.Result.Wrong -> {
                            // triesBeforeWait serves as both the plural quantity and the number
                            // shown: 2 picks the plural form and prints 2.
                            problem = trp(R.plurals.p_wrong_passcode, result.triesBeforeWait, result.triesBeforeWait)
                        }
                        is AppLock.Result.Wait -> {
                            problem = null
                            // A new deadline restarts the ticking effect and blocks input until it
                            // passes.
                            waitUntil = result.untilMillis
                        }
                    }
                }
            }
        )
    }

    Box(Modifier.fillMaxSize().background(bg).systemBarsPadding()) {
        if (landscape) {
            Row(
                Modifier.align(Alignment.Center).fillMaxWidth().padding(horizontal = 24.dp),
                horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    header()
                    // The fingerprint button is hidden during a lockout, the same as the automatic
                    // prompt.
                    if (bio && !waiting) {
                        Secondary(tr(R.string.bio_use_fingerprint)) {
                            askFingerprint(activity, tr(R.string.lock_unlock_xts_wallet), onUnlocked) { problem = it }
                        }
                    }
                }
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    pad()
                }
            }
        } else {
            Column(
                Modifier.align(Alignment.Center)
                    .widthIn(max = 360.dp)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 24.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                header()
                pad()
                if (bio && !waiting) {
                    Secondary(tr(R.string.bio_use_fingerprint)) {
                        askFingerprint(activity, tr(R.string.lock_unlock_xts_wallet), onUnlocked) { problem = it }
                    }
                }
            }
        }
        // Drawn last, so on a small screen the scrolling keypad lies under it and never takes its taps.
        if (onBack != null) {
            Box(
                Modifier.padding(12.dp).size(44.dp).clip(RoundedCornerShape(12.dp)).clickable(onClick = onBack),
                contentAlignment = Alignment.Center
            ) {
                Glyph(Ico.back, description = tr(R.string.label_back))
            }
        }
    }
}

/**
 * Shows the system biometric prompt limited to BIOMETRIC_STRONG. The negative button is labelled
 * for passcode entry, and the library requires one when device credential is not allowed.
 * Callbacks run on the activity's main executor, so onOk and onFail may change Compose state
 * directly. onAuthenticationFailed is not overridden, so an unrecognised finger reports nothing
 * here. onFail receives null for the two cancel codes and the error text for any other error.
 */
fun askFingerprint(activity: FragmentActivity, title: String, onOk: () -> Unit, onFail: (String?) -> Unit) {
    val callback = object : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onOk()
        override fun onAuthenticationError(code: Int, msg: CharSequence) {
            // Cancelled by the user or the passcode button was chosen: nothing to report.
            onFail(if (code == 13 || code == 10) null else msg.toString())
        }
    }
    val prompt = BiometricPrompt.PromptInfo.Builder()
        .setTitle(title)
        .setNegativeButtonText(tr(R.string.lock_use_passcode))
        .setAllowedAuthenticators(Authenticators.BIOMETRIC_STRONG)
        .build()
    BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback).authenticate(prompt)
}

/**
 * True only when strong biometrics report BIOMETRIC_SUCCESS; any other status, such as no hardware
 * or nothing enrolled, gives false.
 */
fun fingerprintAvailable(activity: FragmentActivity): Boolean =
    BiometricManager.from(activity).canAuthenticate(Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS
