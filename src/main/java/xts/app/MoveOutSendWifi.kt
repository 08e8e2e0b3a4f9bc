/*
 * Builds a message bundle covering the chosen number of days, then serves it through WifiMove
 * while updating shared Compose state. The pairing code goes to wifiCode and percentage progress
 * goes to busy. Step moves to 2 before serving starts, and a size note goes to wifiDone once
 * serving returns.
 */
package xts.app

import androidx.compose.runtime.MutableState
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import xts.vault.Vault
import wallet.app.*

// Serve the bundle over the LAN and move to step 2; errors drop back to step 1.
internal class MoveOutSendWifi(
    private val wallet: Vault.Wallet,
    private val days: MutableState<Int>,
    private val busy: MutableState<Any?>,
    private val step: MutableState<Int>,
    private val wifiCode: MutableState<String?>,
    private val wifiDone: MutableState<String?>,
    private val problem: MutableState<String?>,
) {
    suspend fun run() {
        try {
            val bundle = Messaging.buildBundle(wallet, days.value)
            busy.value = null
            step.value = 2
            // Multiplying before dividing keeps integer division from rounding down to 0, so 512
            // sent of 2048 shows 25.
            WifiMove.serve(
                bundle,
                onCode = { code -> wifiCode.value = code },
                onProgress = { sent, total ->
                    busy.value = tr(
                        R.string.messages_sending_x_2,
                        sent * 100 / total
                    )
                },
            )
            // The KB figure is integer-divided and then incremented, so 1500 bytes reports 2.
            busy.value = null; wifiDone.value = tr(
                R.string.messages_sent_x_kb_the_new_device,
                bundle.size / 1024 + 1
            )
        } catch (err: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of being shown as a problem.
            throw err
        } catch (err: SocketTimeoutException) {
            busy.value = null; problem.value = tr(R.string.messages_nobody_connected_in_10_minutes_try); step.value = 1
        } catch (err: Exception) {
            busy.value = null; problem.value =
                err.message; step.value = 1
        }
    }
}
