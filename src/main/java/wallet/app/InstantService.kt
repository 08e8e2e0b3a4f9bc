/*
 * Runs a foreground service that, while Instant alerts are on, keeps one WebSocket subscription
 * open for the user's wallet addresses plus any message pools that network carries. onStartCommand
 * posts the ongoing notification and launches listen once. listen builds the address list,
 * subscribes, runs checkNow to catch up, then turns each pushed transaction event into a debounced
 * checkSoon refresh while pinging every 50 seconds. Any failure closes the node and retries after
 * a doubling delay. All jobs share one scope, which onDestroy cancels.
 */
package wallet.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import xts.node.Network
import xts.node.WsNode
import xts.node.params
import xts.vault.Vault

// The realtime reader. It runs only while the user has Instant alerts on: it subscribes to the user's
// addresses over a WebSocket and refreshes the local facts on each pushed transaction. Reconnects back
// off up to a cap and the idle ping is sparse.
class InstantService : Service() {
    /**
     * SupervisorJob lets one failing child, such as a refresh or the event observer, end without
     * cancelling the listener loop or its siblings.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the listener job so that repeated start commands never launch a second connection
     * while one is still active.
     */
    private var loop: Job? = null
    private var pending: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // When alerts are off the service ends before it goes to the foreground, and
        // START_NOT_STICKY keeps the system from recreating it.
        if (!InstantAlerts.on(this)) {
            stopSelf()
            return START_NOT_STICKY
        }
        val fgType = if (Build.VERSION.SDK_INT >= 34)
            ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING else 0
        val n = note()
        if (Build.VERSION.SDK_INT >= 34)
            startForeground(NOTE_ID, n, fgType)
        else if (Build.VERSION.SDK_INT >= 29)
            startForeground(NOTE_ID, n, fgType)
        else
            startForeground(NOTE_ID, n)
        if (loop?.isActive != true) loop = scope.launch { listen() }
        // START_STICKY asks the system to recreate the service after it is killed, and each
        // restart re-checks the setting first.
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun note(): Notification {
        val nm = getSystemService(NotificationManager::class.java)!!
        // The channel is created only on first use, and Android keeps an existing channel's
        // importance, so changing it here does not affect channels already created.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            val ch = NotificationChannel(
                CHANNEL, tr(R.string.instant_alerts),
                NotificationManager.IMPORTANCE_MIN,
            )
            ch.setShowBadge(false)
            nm.createNotificationChannel(ch)
        }
        // Tapping the notification opens MainActivity, and newer Android versions require a
        // mutability flag on pending intents.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_xts)
            .setContentTitle(tr(R.string.instant_alerts))
            .setContentText(tr(R.string.instant_listening))
            .setOngoing(true)
            .setSilent(true)
            .setShowWhen(false)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setContentIntent(open)
            .build()
    }

    private fun addresses(network: Network): List<String> {
        val vault = Vault(DirFiles(this), KeystoreDevice(this), AndroidClocks.INSTANCE)
        val pools = if (MsgNet.carries(network))
            if (network == Network.MAINNET) MsgNet.MAINNET_POOL else MsgNet.DEVNET_POOL
        else emptyList()
        // distinct removes an address that is both a pool and a wallet, so each address is
        // subscribed only once.
        return (pools + vault.wallets().map { it.address }).distinct()
    }

    private fun checkNow() {
        MessageCheck.now(this)
        // Message checks run on every refresh, but payment checks run only when their own alerts
        // are enabled.
        if (PaymentCheck.alertsOn(this)) PaymentCheck.now(this)
    }

    // Collapses a burst of pushes (a block carrying several transactions) into one refresh,
    // run two seconds after the first push.
    private fun checkSoon() {
        // While a refresh is waiting, further pushes are ignored, and the first push after that
        // refresh has run schedules a new one.
        if (pending?.isActive == true) return
        pending = scope.launch { delay(2_000); checkNow() }
    }

    // Subscribe and listen; on an error reconnect with capped backoff.
    private suspend fun listen() {
        // The waits run 5, 10, 20, 40, 80 and then 120 seconds, staying at the cap, and a
        // successful subscribe resets them to 5.
        var backoff = 5_000L
        while (scope.isActive) {
            // The stored network is read on every attempt, so a switch applies on the next reconnect.
            val net = Network.entries.firstOrNull {
                it.name == getSharedPreferences("xts", MODE_PRIVATE).getString("network", null)
            } ?: Network.MAINNET
            val addrs = try { addresses(net) } catch (_: Exception) { emptyList() }
            // With no addresses there is nothing to subscribe to, so the loop waits a minute and
            // then reads the wallets again.
            if (addrs.isEmpty()) { delay(60_000); continue }
            val node = WsNode(Hosts.url(net.wsUrl))
            try {
                try {
                    node.request("subscribe", params("accounts" to JsonArray(
                        addrs.map { JsonPrimitive(it) })))
                    backoff = 5_000L
                    checkNow() // anything that landed while we were down
                    // Events are collected in a sibling job so the ping loop below can run at the
                    // same time. Only events whose type field is the string "transaction" cause a
                    // refresh.
                    val obs = scope.launch {
                        node.events.filter { (it["type"] as? JsonPrimitive)
                            ?.content == "transaction" }.collect { checkSoon() }
                    }
                    try {
                        while (scope.isActive) {
                            delay(50_000)
                            node.request("ping") // a failed ping means the link is dead → reconnect
                        }
                    } finally {
                        obs.cancel()
                    }
                    continue
                } catch (_: Exception) {
                }
                // A failed subscribe or ping lands here and waits the current backoff before the
                // next attempt.
                delay(backoff)
                backoff = (backoff * 2).coerceAtMost(120_000L)
            } finally {
                // The node is closed on every exit path, so each retry opens a fresh WsNode.
                node.close()
            }
        }
    }

    companion object {
        private const val CHANNEL = "instant"
        /**
         * A fixed id makes each startForeground call replace the same notification instead of
         * adding a new one.
         */
        private const val NOTE_ID = 7301
    }
}
