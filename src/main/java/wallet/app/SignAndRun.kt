package wallet.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import xts.app.autofillTx
import xts.app.awaitLedger
import xts.app.openVaultCoroutine
import xts.app.runPasswordStep
import xts.app.submitSigned
import xts.tx.Outcome
import xts.tx.Sender
import xts.tx.TxSigner
import xts.vault.Vault
import xts.vault.WalletSecret

/**
 * Unlocks wallet [id] with its PIN, password or fingerprint, then for each action in turn builds the
 * transaction, fills it in, signs, submits and waits for the ledger. [onSigned] gets (true, hash of
 * the last one) when all succeed, else (false, the ledger's or node's word) at the first that fails.
 * [failure], when given, holds what the last step run ended in: its [Outcome], or the exception thrown.
 */
@Composable
fun SignAndRun(
    vault: Vault,
    id: String,
    primaryLabel: String,
    actions: List<Pair<String, suspend () -> JsonObject>>,
    failure: MutableState<Any?>? = null,
    onSigned: (Boolean, String) -> Unit,
) {
    val wallet = remember(id) { vault.wallet(id) }
    val scope = rememberCoroutineScope()
    val pw = remember { mutableStateOf("") }
    val problem = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val step = remember { mutableStateOf("") }

    suspend fun run(typed: String) {
        val secret = withContext(Dispatchers.Default) { openVaultCoroutine(vault, id, typed) } as WalletSecret
        val result = try {
            val key = secret.txKey()
            val sender = Sender(Chain.node!!)
            var outcome: Pair<Boolean, String>? = null
            for ((label, build) in actions) {
                step.value = label
                val filled = autofillTx(sender, build())
                val signed = TxSigner.sign(filled, key)
                val end = submitSigned(sender, signed) ?: awaitLedger(sender, signed, filled)
                failure?.value = end
                outcome = when (end) {
                    is Outcome.Rejected -> false to end.message
                    is Outcome.Final -> end.success to if (end.success) signed.hashHex else end.code
                    else -> false to end.toString()
                }
                if (!outcome.first) break
            }
            outcome ?: (true to "")
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            failure?.value = e
            false to (e.message ?: e.toString())
        } finally {
            secret.wipe()
        }
        onSigned(result.first, result.second)
    }

    fun start(typed: String) {
        busy.value = true
        problem.value = null
        scope.launch { runPasswordStep(::run, wallet.pin, pw.apply { value = typed }, problem, busy) }
    }

    if (busy.value) {
        Busy(step.value)
        return
    }
    Problem(problem.value)
    SecretField(
        if (wallet.pin) tr(R.string.mainactivity_pin) else tr(R.string.mainactivity_password),
        pw.value, wallet.pin,
    ) { pw.value = it }
    FingerButton(id, wallet.name, { start(it) }) { problem.value = it }
    Primary(primaryLabel, pw.value.isNotEmpty()) { start(pw.value) }
}
