/*
 * Runs a WorkManager worker that, for each vault account, fetches up to 20 recent transactions
 * from the node and compares their newest ledger with a per-account value kept in preferences.
 * When PaymentAlerts selects entries past that value, it posts one notification per account. The
 * companion object handles scheduling with two jobs: a 15-minute unique periodic job, and a
 * separate 5-minute one-off chain. Each run of the chain is tagged, so doWork's finally block
 * enqueues its successor. Both kinds of run share the same check, and the only state carried
 * between runs is the "xts-ui" alert flag and the "xts-pay" ledger values.
 */
package wallet.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import xts.node.Describe
import xts.node.Network
import xts.node.NodeError
import xts.node.PaymentAlerts
import xts.node.WsNode
import xts.node.params
import xts.vault.AddressBook
import xts.vault.Vault
import java.util.concurrent.TimeUnit

/**
 * Background payment watcher. Periodically asks the node for each vault account's newest transactions
 * (read-only, no vault unlock) and notifies when new payments appear since the last check. The node module does the
 * actual detection ([Describe] parsing + [PaymentAlerts] selection); the app just schedules, gates on
 * [MessageCheck.canNotify], and renders banners.
 *
 * The last-seen ledger baseline starts at the first check, so payments received before that check do not alert.
 *
 * On by default. Nothing is posted while the app is in the foreground.
 */
class PaymentCheck(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    /**
     * Tags come from the request that launched this run. Only requests built by quick carry QUICK,
     * so periodic runs and now() runs finish without enqueueing anything.
     */
    override suspend fun doWork(): Result {
        // Only the immediate (tagged) check re-arms itself; the periodic runs don't.
        val immediate = QUICK in tags
        var threw = true
        return try {
            check().also { threw = false }
        } finally {
            // Re-arming happens after check has finished, so a retry result or a thrown error
            // still schedules a successor. Enqueue failures are swallowed so that check's result
            // or exception is what the worker reports.
            val ctx = applicationContext
            // Every exit path, including a thrown error, re-arms the immediate chain. After a thrown
            // error the successor replaces this run, because work appended to a failed run fails too.
            if (immediate && alertsOn(ctx)) try { quick(ctx, if (threw) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.APPEND_OR_REPLACE) } catch (_: Exception) { }
        }
    }

    private suspend fun check(): Result {
        val ctx = applicationContext
        if (!alertsOn(ctx)) return Result.success()       // opted out
        if (Foreground.INSTANCE.visible) return Result.success()   // app is in the foreground

        // Payment checks run against the saved network, mainnet when none is saved.
        val network = Network.entries.firstOrNull {
            it.name == applicationContext.getSharedPreferences("xts", Context.MODE_PRIVATE).getString("network", null)
        } ?: Network.MAINNET

        // The address book maps a sender's address to a saved contact's name.
        val files = DirFiles(ctx)
        val key = KeystoreDevice(ctx)
        val wallets = Vault(files, key, AndroidClocks.INSTANCE).wallets()
        // An empty wallet list ends the run as success before any node connection is opened or any
        // preference is written.
        if (wallets.isEmpty()) return Result.success()
        // Fail-soft: a book-decrypt error just shows short addresses rather than blocking the alert.
        val book = try { AddressBook(files, key) } catch (_: Exception) { null }

        val prefs = ctx.getSharedPreferences("xts-pay", Context.MODE_PRIVATE)
        // One connection serves every wallet in the loop, and the finally below closes it on
        // success, on retry and on any thrown error.
        val node = WsNode(Hosts.url(network.wsUrl))
        try {
            for (w in wallets) {
                // The key combines the network name and the wallet id, so each network and account
                // keeps its own value. A missing entry reads as -1, meaning no run has recorded
                // one yet.
                val seenKey = "seen_${network.name}_${w.id}"
                val tail = try {
                    val page = node.request("account_tx", params("account" to w.address, "limit" to 20))
                    // Only one page of at most 20 entries is requested. The first component of
                    // Describe.page's result is the list whose ledger fields are compared below.
                    Describe.page(page, w.address).first
                } catch (e: NodeError) {
                    if (e.code == "actNotFound") continue // unfunded account — notify nothing
                    // Any other node error ends the whole run with retry, so later wallets in the
                    // list wait for the next attempt. Values already written for earlier wallets
                    // are kept.
                    return Result.retry()
                } catch (_: Exception) {
                    return Result.retry()
                }
                // An empty list skips the wallet and leaves its stored value untouched.
                val newest = tail.maxOfOrNull { it.ledger } ?: continue
                val seen = prefs.getLong(seenKey, -1L)
                // The stored value only moves forward: with seen 500 and newest 480 it stays 500.
                // It is written before notify is called, so the next run compares against the new
                // value.
                prefs.edit().putLong(seenKey, maxOf(newest, seen)).apply()
                // On the first successful check, seen is -1, so only the value is recorded and
                // nothing is posted. For example, newest 480 stores 480, and the next run alerts
                // only for entries PaymentAlerts.select picks relative to 480.
                if (seen >= 0L) {
                    val alerts = PaymentAlerts.select(tail, seen)
                    if (alerts.isNotEmpty()) {
                        // Each alert becomes a pair of its amount as text and a sender label from
                        // nameOf.
                        notify(ctx, w, alerts.map { it.amount.toString() to nameOf(wallets, book, it.from) })
                    }
                }
            }
            return Result.success()
        } finally {
            node.close()
        }
    }

    companion object {
        /**
         * Unique-work name of the periodic job; schedule updates or cancels it by this name.
         */
        private const val WORK = "xts-payment-check"
        private const val QUICK_WORK = "xts-payment-check-5min"   // the fast follow-up chain
        private const val QUICK = "quick"                          // tag distinguishing an immediate check → re-arms 5-min
        private const val CHANNEL = "payments"

        /** On by default. */
        fun alertsOn(ctx: Context) =
            ctx.getSharedPreferences("xts-ui", Context.MODE_PRIVATE).getBoolean("payAlert", true)

        /**
         * The flag is saved before scheduling, so alertsOn in later runs and in doWork's finally
         * sees the new value.
         */
        fun setAlerts(ctx: Context, on: Boolean) {
            ctx.getSharedPreferences("xts-ui", Context.MODE_PRIVATE).edit().putBoolean("payAlert", on).apply()
            schedule(ctx, on)
        }

        /**
         * Schedules the 15-min periodic check and arms the [quick] 5-min follow-up; when [on] is false both are
         * cancelled.
         */
        fun schedule(ctx: Context, on: Boolean) {
            val wm = WorkManager.getInstance(ctx)
            if (!on) {
                wm.cancelUniqueWork(WORK)
                wm.cancelUniqueWork(QUICK_WORK)
                return
            }
            // UPDATE keeps an already enqueued periodic job and applies this request to it, so
            // repeated schedule calls don't enqueue a second periodic job.
            wm.enqueueUniquePeriodicWork(
                WORK, ExistingPeriodicWorkPolicy.UPDATE,
                PeriodicWorkRequestBuilder<PaymentCheck>(15, TimeUnit.MINUTES)
                    .setConstraints(online()).build()
            )
            quick(ctx, ExistingWorkPolicy.KEEP) // arm the 5-min follow-up if absent
        }

        // 5-min one-off, tagged QUICK so its run re-arms itself. KEEP from [schedule] (arm-if-absent);
        // APPEND_OR_REPLACE from [doWork]'s finally so each run schedules exactly one successor.
        private fun quick(ctx: Context, policy: ExistingWorkPolicy) {
            // Each link waits 5 minutes and needs a connection. Combined with the re-arm in
            // doWork, fast checks repeat about every 5 minutes plus run time while alerts stay on.
            val req = OneTimeWorkRequestBuilder<PaymentCheck>()
                .setInitialDelay(5, TimeUnit.MINUTES).setConstraints(online()).addTag(QUICK).build()
            WorkManager.getInstance(ctx).enqueueUniqueWork(QUICK_WORK, policy, req)
        }

        /** Run a check now. */
        fun now(ctx: Context) {
            // This request has no QUICK tag, so its run never starts a new 5-minute chain.
            val oneTime = OneTimeWorkRequestBuilder<PaymentCheck>().setConstraints(online()).build()
            // APPEND_OR_REPLACE so an in-flight check never blocks a later "check now" (KEEP would no-op it).
            WorkManager.getInstance(ctx).enqueueUniqueWork("xts-payment-check-now", ExistingWorkPolicy.APPEND_OR_REPLACE, oneTime)
        }

        /**
         * Every request here waits for a connected network, because check talks to the node.
         */
        private fun online() = Constraints(requiredNetworkType = NetworkType.CONNECTED)

        /** Sender label: wallet name → address book → [shortAddress]. */
        private fun nameOf(wallets: List<Vault.Wallet>, book: AddressBook?, address: String): String =
            wallets.firstOrNull { it.address == address }?.name ?: book?.nameOf(address) ?: shortAddress(address)

        /** Posts one notification summarising a wallet's newly-settled payments (amount to sender label). */
        fun notify(ctx: Context, wallet: Vault.Wallet, items: List<Pair<String, String>>) {
            // Returns before any channel or intent work when MessageCheck.canNotify is false or
            // there is nothing to show.
            if (!MessageCheck.canNotify(ctx) || items.isEmpty()) return
            val nm = ctx.getSystemService(NotificationManager::class.java)!!
            // The channel is created only when absent, so its name, importance and lock-screen
            // setting are fixed by the first call.
            if (nm.getNotificationChannel(CHANNEL) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(CHANNEL, tr(R.string.paymentcheck_payments_received), NotificationManager.IMPORTANCE_HIGH).apply {
                        description = tr(R.string.paymentcheck_xrp_and_tokens_arriving_in_your)
                        lockscreenVisibility = NotificationCompat.VISIBILITY_PRIVATE
                    }
                )
            }
            // Request code 1 and the same intent are used for every wallet, so all payment
            // notifications open MainActivity the same way.
            val open = PendingIntent.getActivity(
                ctx, 1, Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE
            )
            // A single payment shows its amount in the title and its sender in the body. Several
            // payments show a count title and at most four "amount from sender" entries joined by
            // a middle dot, so six items list only the first four.
            val (title, body) = if (items.size == 1) {
                "${wallet.name} received ${items[0].first}" to "From ${items[0].second}"
            } else {
                tr(R.string.paymentcheck_x_received_x_payments, wallet.name, items.size) to
                    items.take(4).joinToString(" \u00b7 ") { "${it.first} from ${it.second}" }
            }
            val n = NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_xts)
                .setContentTitle(title).setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                // Lock-screen sees only the generic "Payment received" — no amount, no address.
                .setPublicVersion(NotificationCompat.Builder(ctx, CHANNEL)
                    .setSmallIcon(R.drawable.ic_stat_xts)
                    .setContentTitle(tr(R.string.paymentcheck_payment_received)).build())
                .setContentIntent(open).setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH).setCategory(NotificationCompat.CATEGORY_STATUS).build()
            // The id is derived from the wallet id, so a new alert for the same wallet replaces
            // its earlier notification instead of stacking. A SecurityException from posting is
            // swallowed.
            try { NotificationManagerCompat.from(ctx).notify(("pay" + wallet.id).hashCode(), n) } catch (_: SecurityException) { }
        }
    }
}
