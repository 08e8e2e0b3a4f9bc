package wallet.app

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import alneza.Client
import alneza.Ledger
import alneza.TxSigner
import xts.msg.MessagingPrefs
import xts.msg.MsgKey
import xts.node.Network
import java.time.LocalTime

// This file shows one part of the Messaging object: its send-and-receive loop and the
// fields that the loop keeps. The rest of the object lives in other files and is not shown here.
// Members of the object used by this part, declared elsewhere:
//   class State
//   private suspend fun confirmSent(client: Client)
//   fun nowS(): Double
//   private suspend fun refresh(client: Client)
//   private suspend fun rekey()
//   fun setState(state: State)
//   fun getState(): State
//   private suspend fun drain(client: Client)
object Messaging {

    private var eagerUntil = 0.0
    private var memKey: MsgKey? = null
    private var offline = false
    private lateinit var prefs: MessagingPrefs
    private var loopError: String? = null

    suspend fun loop(client: Client) {
        // Setup runs as chained stages. Each later stage runs only while fail is still null, so
        // the first exception skips the rest and is reported once at the end.
        var fail: Exception? = try {
            if (!Ledger.batchEnabled(client.rpc)) {
                setState(getState().copy(status = tr(Res.string.messaging_this_network_can_t_carry_messages)))
                // This return exits before the final status update, so the unsupported-network
                // status stays shown.
                return
            }
            // Off mainnet, refresh the client's settings; a failure here is ignored.
            if (Chain.getNetwork() != Network.MAINNET) {
                try {
                    client.refreshSettings(nowS().toLong())
                } catch (_: Exception) {
                }
            }
            null
        } catch (e: Exception) {
            e
        }
        if (fail == null) fail = try {
            setState(
                getState().copy(
                    running = true,
                    status = ""
                )
            )
            client.start(nowS())
            rekey()
            null
        } catch (e: Exception) {
            e
        }
        // Pace the loop: 2s while eager, 5s otherwise.
        if (fail == null) fail = try {
            var tick = 0
            var lastRecv = 0.0
            while (currentCoroutineContext().isActive) {
                try {
                    // Harvesting applies only with a key in memory and the wallet's signing
                    // preference set to ASK_ONCE.
                    val shouldHarvest = if (memKey != null) {
                        prefs[getState().walletId.orEmpty()].signing == MessagingPrefs.Signing.ASK_ONCE
                    } else false
                    // Ticking is skipped while busy, and also when the ring is due, unless
                    // harvesting.
                    val ticked = if (!getState().busy && (shouldHarvest || !client.ring.due(nowS().toLong()))) {
                        client.tick(nowS())
                    } else emptyList()
                    val now = nowS()
                    val hot = now < eagerUntil
                    // lastRecv starts at 0, so the first pass always receives; after that, every
                    // 4s while eager and every 15s otherwise.
                    if (now - lastRecv >= if (hot) 4.0 else 15.0) {
                        lastRecv = now
                        client.receive()
                    }
                    drain(client)
                    confirmSent(client)
                    // tick starts at 0, so refresh and rekey run on the first pass and then on
                    // every tenth, about every 50s at the 5s pace.
                    if (tick % 10 == 0) {
                        refresh(client)
                        rekey()
                    }
                    if (ticked.isNotEmpty()) refresh(client)
                    // Offline clears only after a whole pass succeeds; a declined signing leaves
                    // it unchanged.
                    if (offline) {
                        offline = false
                        setState(getState().copy(status = ""))
                    } // connectivity restored
                } catch (_: TxSigner.Declined) {
                } catch (e: Exception) {
                    // Per-step failure: record it, mark the subsystem offline, and keep retrying.
                    loopError = "${LocalTime.now().toString().take(8)} ${e::class.simpleName}: ${e.message}"
                    offline = true
                    setState(getState().copy(status = tr(Res.string.messaging_offline_x, e.message)))
                }
                // Counted even after a failed pass, so the tenth-pass schedule keeps going.
                tick++
                delay(if (nowS() < eagerUntil) 2000L else 5000L)
            }
            null
        } catch (e: Exception) {
            e
        }
        fail?.let { x -> setState(getState().copy(status = tr(Res.string.messaging_messaging_stopped_x, x.message))) }
    }

}
