/*
 * Compose screen that runs on-device crypto diagnostics and shows the results as they arrive. The
 * Run check button starts one coroutine that initialises Crypto and then runs the DeviceCheck
 * vector, key-store and Argon2 steps in turn on Dispatchers.Default, writing each result into
 * remembered Compose state that the sections below read. A separate vault button runs
 * DeviceCheck.vaultSpeed on Dispatchers.IO, reporting progress through a callback. After a full
 * run, a send button builds a report from the collected results and posts it with
 * DeviceCheck.send. CheckSection and CheckRow only lay out those results.
 */
package wallet.app

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import alneza.Crypto

/**
 * Diagnostic screen: checks the crypto libraries, the hardware key store, password-unlock
 * and vault speed on this phone, and can send the results.
 */
@Composable
fun DeviceCheckScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Disables Run check while a run is in progress, and also disables the vault button, so the
    // two tests never overlap.
    var running by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf(tr(R.string.devicecheck_tap_run_check_it_takes_up)) }
    // Snapshot state lists, so each add from the coroutine triggers recomposition and a section
    // appears as soon as its first entry exists.
    val vectors = remember { mutableStateListOf<DeviceCheck.Line>() }
    val argon = remember { mutableStateListOf<DeviceCheck.Argon>() }
    // Null means the key-store step has not finished in the current run, which hides its section.
    var keystore by remember { mutableStateOf<DeviceCheck.Keystore?>(null) }
    // Only true after a run completes, and is the only condition for showing the send button.
    var done by remember { mutableStateOf(false) }
    // Vault state is kept apart from the main run, so a vault result survives a later Run check
    // and is never part of the sent report.
    var vaultSpeed by remember { mutableStateOf<DeviceCheck.VaultSpeed?>(null) }
    var vaultRunning by remember { mutableStateOf(false) }
    var vaultStatus by remember { mutableStateOf("") }
    val context = LocalContext.current

    Column(
        Modifier.fillMaxSize().background(bg).systemBarsPadding().verticalScroll(rememberScrollState()).padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Caps content at 640 dp on wide screens, and the outer column centres it.
        Column(Modifier.widthIn(max = 640.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("‹", color = textC, fontSize = 30.sp, modifier = Modifier.clickable { onBack() }.padding(end = 14.dp))
                Text(tr(R.string.devicecheck_device_check), color = textC, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
            Text(tr(R.string.devicecheck_x_x_android_x, Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE) +
                    Build.SUPPORTED_ABIS.joinToString(", ") + " · build 1.0.83", color = muted, fontSize = 13.sp)
            Text(tr(R.string.devicecheck_tests_this_phone_s_key_storage), color = muted, fontSize = 14.sp)

            // Clears every earlier result before launching, so entries from two runs never mix in
            // the lists or in a report.
            Button(onClick = {
                running = true; done = false; vectors.clear(); argon.clear(); keystore = null
                scope.launch {
                    status = tr(R.string.devicecheck_starting_crypto_libraries)
                    // runCatching inside withContext returns a Result, so an init exception does
                    // not escape the coroutine. On failure a single failed Line records the
                    // exception class and message, and the vectors are skipped, but the key-store
                    // and Argon steps still run.
                    withContext(Dispatchers.Default) { runCatching { Crypto.initAndWait() } }.onFailure {
                        vectors.add(DeviceCheck.Line(tr(R.string.devicecheck_libsodium_start), false, "${it::class.simpleName}: ${it.message}"))
                    }.onSuccess {
                        status = tr(R.string.devicecheck_checking_key_derivation_and_signing)
                        vectors.addAll(withContext(Dispatchers.Default) { DeviceCheck.vectors() })
                    }
                    status = tr(R.string.devicecheck_testing_the_hardware_key_store)
                    keystore = withContext(Dispatchers.Default) { DeviceCheck.keystore() }
                    // Times each memory/passes pair in order and stops at the first one that
                    // reports an error. For example, if the second setting fails, the list holds
                    // two entries and no later setting is tried.
                    for ((mem, ops) in DeviceCheck.ARGON_SETTINGS) {
                        status = tr(R.string.devicecheck_timing_password_unlock_x_mb_x, mem, ops)
                        val r = withContext(Dispatchers.Default) { DeviceCheck.argon(mem, ops) }
                        argon.add(r); if (r.error != null) break
                    }
                    // Reached whether or not any step failed, so partial or failed results can
                    // still be sent.
                    status = tr(R.string.devicecheck_done_tap_send_results_to_put); running = false; done = true
                }
            }, enabled = !running, shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.buttonColors(containerColor = accent),
                modifier = Modifier.fillMaxWidth().height(54.dp)) {
                Text(if (running) "Running…" else tr(R.string.devicecheck_run_check), fontSize = 16.sp)
            }
            Text(status, color = textC, fontSize = 14.sp)

            // The header counts passes against the total, for example "5 of 6 passed" when one
            // Line has ok false.
            if (vectors.isNotEmpty()) CheckSection(tr(R.string.devicecheck_key_code_x_of_x_passed, vectors.count { it.ok }, vectors.size)) {
                for (v in vectors) CheckRow(v.name, v.detail, if (v.ok) good else bad, if (v.ok) "✓" else "✗")
            }
            keystore?.let { k -> CheckSection(tr(R.string.devicecheck_hardware_key_store)) {
                if (k.error != null) CheckRow("Error", k.error, bad, "✗")
                else {
                    // StrongBox is checked before the general hardware flag, so a StrongBox key is
                    // labelled StrongBox even when hardware is also true.
                    val kind = when { k.strongbox -> "StrongBox"; k.hardware -> tr(R.string.devicecheck_secure_hardware_tee); else -> tr(R.string.devicecheck_software_only) }
                    val secure = k.hardware || k.strongbox
                    // A software-only store gets a "!" mark in the bad colour instead of a tick.
                    CheckRow("Type", kind, if (secure) good else bad, if (secure) "✓" else "!")
                    CheckRow(tr(R.string.devicecheck_create_key), "${k.createMs} ms", textC, "")
                    CheckRow(tr(R.string.devicecheck_encrypt_decrypt), tr(R.string.devicecheck_x_ms_x_ms, k.encryptMs, k.decryptMs), textC, "")
                }
            } }
            // A setting that failed shows its error text in the bad colour in place of a time.
            if (argon.isNotEmpty()) CheckSection(tr(R.string.devicecheck_password_unlock_argon2id)) {
                for (a in argon) {
                    CheckRow(
                        tr(R.string.devicecheck_x_mb_x_passes, a.memMb, a.ops), a.error ?: "${a.ms} ms",
                        if (a.error != null) bad else textC,
                        ""
                    )
                }
            }

            // Clears only the previous vault result. Any earlier Run check results stay on screen.
            Button(onClick = {
                vaultRunning = true; vaultSpeed = null; scope.launch {
                    vaultStatus = tr(R.string.devicecheck_starting_crypto_libraries)
                    // The init outcome is discarded here, so vaultSpeed runs even if
                    // initialisation threw.
                    withContext(Dispatchers.Default) { runCatching { Crypto.initAndWait() } }
                    vaultSpeed = withContext(Dispatchers.IO) {
                        // The progress callback is called from the IO worker and writes snapshot
                        // state, which updates the button label below.
                        DeviceCheck.vaultSpeed(context) { vaultStatus = it }
                    }
                    // Emptying the status makes the label fall back to the vault-test text once
                    // vaultRunning is false.
                    vaultStatus = ""; vaultRunning = false
                }
            }, enabled = !vaultRunning && !running, shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1E2638)),
                modifier = Modifier.fillMaxWidth().height(54.dp)) {
                // Before vaultSpeed posts its first progress message, vaultStatus holds whatever
                // was set last; an empty value shows "Running…" instead.
                Text(if (vaultRunning) vaultStatus.ifEmpty { "Running…" } else tr(R.string.devicecheck_vault_test), color = textC, fontSize = 16.sp)
            }
            vaultSpeed?.let { vs ->
                CheckSection(tr(R.string.devicecheck_vault_speed_100_mb)) {
                    // Each timing row appears only when its value is non-null, so a run that
                    // failed partway shows just the timings it reached.
                    vs.error?.let { CheckRow("Error", it, bad, "✗") }
                    vs.writeMs?.let { CheckRow(tr(R.string.devicecheck_vault_encrypt_and_save), secs(it.toLong()), textC, "") }
                    vs.readMs?.let { CheckRow(tr(R.string.devicecheck_vault_open_and_decrypt), secs(it.toLong()), textC, "") }
                    vs.cryptoMs?.let { CheckRow(tr(R.string.devicecheck_vault_encryption_alone), secs(it.toLong()), muted, "") }
                    // Shown whenever no error was reported, whichever timings are present.
                    if (vs.error == null) CheckRow(tr(R.string.devicecheck_vault_every_byte_checked), "✓", good, "✓")
                }
            }

            if (done) {
                // Remembered inside the if, so this state is dropped when done turns false at the
                // next run and starts again as false.
                var sending by remember { mutableStateOf(false) }
                Button(onClick = {
                    sending = true
                    scope.launch {
                        // toList copies the current entries, so clearing the lists in a later run
                        // cannot change a report that is already being sent.
                        val report = DeviceCheck.report(vectors.toList(), argon.toList(), keystore)
                        val err = withContext(Dispatchers.IO) { DeviceCheck.send(report) }
                        // A null return from send is treated as success; any other value is shown
                        // as the failure reason.
                        status = if (err == null) tr(R.string.devicecheck_sent_results_are_on_the_admin) else tr(R.string.devicecheck_could_not_send_x, err)
                        sending = false
                    }
                }, enabled = !sending, shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1E2638)),
                    modifier = Modifier.fillMaxWidth().height(54.dp)) {
                    Text(if (sending) "Sending…" else tr(R.string.devicecheck_send_results), color = textC, fontSize = 16.sp)
                }
            }
        }
    }
}

/**
 * The colour applies to the mark and the detail, while the name is always in the text colour and
 * takes the remaining width through its weight.
 */
@Composable private fun CheckRow(name: String, detail: String, color: Color, mark: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        content = {
            Text(mark, color = color, fontSize = 14.sp)
            Text(name, Modifier.weight(1f), color = textC, fontSize = 14.sp)
            Text(detail, color = color, fontSize = 14.sp)
        }
    )
}

/**
 * Draws a rounded panel with a bold title and stacks the caller's rows 8 dp apart.
 */
@Composable private fun CheckSection(title: String, content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxWidth().background(panel, RoundedCornerShape(16.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(title, color = textC, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        content()
    }
}

/**
 * Converts milliseconds to seconds with one decimal, for example 12345 becomes "12.3 s".
 * Locale.ROOT keeps a dot as the decimal separator whatever the phone's language.
 */
private fun secs(ms: Long) = String.format(java.util.Locale.ROOT, "%.1f s", ms / 1000.0)
