package xts.app

import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import xts.vault.Vault

// Serve the bundle over the LAN and move to step 2; errors drop back to step 1.
private class MoveOutSendWifi(
    private val wallet: Vault.Wallet,
    private val days: StateHolder<Int>,
    private val busy: StateHolder<Any?>,
    private val step: StateHolder<Int>,
    private val wifiCode: StateHolder<String?>,
    private val wifiDone: StateHolder<String?>,
    private val problem: StateHolder<String?>,
) {
    suspend fun run() {
        try {
            val bundle = Messaging.buildBundle(wallet, days.value)
            // Cleared before serving so progress updates take over the busy slot.
            busy.value = null
            step.value = 2
            WifiMove.serve(
                bundle,
                onCode = { code -> wifiCode.value = code },
                onProgress = { sent, total ->
                    busy.value = tr(
                        Messages.string.messages_sending_x_2,
                        sent * 100 / total
                    )
                },
            )
            // Plus one means a bundle under 1 KB still reads as 1 KB; 2048 bytes shows 3.
            busy.value = null; wifiDone.value = tr(
                Messages.string.messages_sent_x_kb_the_new_device,
                bundle.size / 1024 + 1
            )
        } catch (err: CancellationException) {
            // Rethrown so cancelling the coroutine is not reported as a problem.
            throw err
        } catch (err: SocketTimeoutException) {
            // A timeout returns to step 1 so the user can try again.
            busy.value = null; problem.value = tr(Messages.string.messages_nobody_connected_in_10_minutes_try); step.value = 1
        } catch (err: Exception) {
            busy.value = null; problem.value =
                err.message; step.value = 1
        }
    }
}
