/*
 * Exercises the app's background work under Robolectric against a locally started node server that
 * also serves the update and diagnostics routes. Each test seeds a wallet, preferences or a
 * published update, runs one worker, service, widget or updater call directly, and asserts on
 * posted notifications, widget views, started intents or what the diagnostics route received. up()
 * starts the server before every test and writes its URL into the "xts" preferences under "hosts";
 * down() stops it. Workers get hand-built WorkerParameters and run doWork on the test thread, and
 * waitFor polls for results that other threads produce.
 */
package wallet.app

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ProgressUpdater
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import alneza.Crypto
import example.Host
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.http.Diagnostics
import stubs.http.Updates
import stubs.node.XrplNodeStub
import xts.app.sendDiagnostics
import xts.msg.MsgStore
import xts.msg.Payer
import xts.vault.KdfCost
import xts.vault.Recurring
import xts.vault.SecretKind
import xts.vault.Vault
import xts.vault.WalletSecret
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.Executors

/** The background jobs (J34–J42) against the node, update-server and diagnostics stand-ins. */
@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest {
    /**
     * The init block comes before the property initializers, so Host.prepare runs before the
     * context, routes and node below are created.
     */
    init { Host.prepare() }

    private val ctx: Application = ApplicationProvider.getApplicationContext()
    private val updates = Updates()
    private val diag = Diagnostics()
    /**
     * The update and diagnostics routes are mounted on this node server, so they share the one
     * port it starts on.
     */
    private val node = XrplNodeStub(services = listOf(updates.route, diag.route))
    /**
     * This is a getter, so every read takes a fresh shadow and sees the notifications posted up to
     * that moment.
     */
    private val notes get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))

    @Before fun up() {
        // commit writes synchronously, so the host URL is stored before the test body runs;
        // start() supplies the port.
        ctx.getSharedPreferences("xts", Context.MODE_PRIVATE).edit().putString("hosts", "http://127.0.0.1:${node.start()}").commit()
    }

    @After fun down() = node.stop()

    /**
     * Each call stores a new wallet named "Main" with a generated family seed and the TEST KDF
     * cost level.
     */
    private fun wallet() = Vault(DirFiles(ctx), KeystoreDevice(ctx), AndroidClocks.INSTANCE)
        .add(WalletSecret.generate(SecretKind.FAMILY_SEED), "Main", "correct horse", KdfCost.TEST)

    /** A worker's parameters, as WorkManager gives them. */
    private fun params(): WorkerParameters {
        val executor = Executors.newSingleThreadExecutor()
        // The two zeros are the run attempt count and generation. The factory returns null, and
        // both updaters throw if called, so a worker that reports progress or goes foreground
        // fails the test.
        return WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            executor, Dispatchers.Default, WorkManagerTaskExecutor(executor), object : WorkerFactory() { override fun createWorker(c: Context, n: String, p: WorkerParameters) = null },
            ProgressUpdater { _, _, _ -> error("unused") }, ForegroundUpdater { _, _, _ -> error("unused") })
    }

    /** Runs a worker the way WorkManager does: built from its parameters, then doWork. */
    private fun run(make: (Context, WorkerParameters) -> CoroutineWorker): Result = runBlocking { make(ctx, params()).doWork() }

    /**
     * Polls up to 200 times, 100 ms apart (about 20 seconds), and returns the first non-null
     * value; the return leaves repeat directly because repeat is inline.
     */
    private fun <T : Any> waitFor(what: () -> T?): T {
        repeat(200) { what()?.let { return it }; Thread.sleep(100) }
        throw AssertionError("timed out")
    }

    /**
     * A missing title gives the text "null" rather than an exception.
     */
    private fun title(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    @Test
    fun appStartSchedulesPaymentChecksAndStartsInstantAlerts() {
        val work = WorkManager.getInstance(ctx)
        // Cancelled first, so the check below only passes if launching the activity schedules the
        // work again.
        work.cancelUniqueWork("xts-payment-check").result.get()
        ctx.getSharedPreferences("xts-ui", Context.MODE_PRIVATE).edit().putBoolean("instantAlerts", true).commit()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(work.getWorkInfosForUniqueWork("xts-payment-check").get().any { !it.state.isFinished })
        // Expected because instantAlerts was set to true before the activity started.
        assertEquals(InstantService::class.java.name, shadowOf(ctx).nextStartedService.component?.className)
    }

    @Test
    fun paymentToAWatchedWalletIsNotifiedOnce() {
        val w = wallet()
        node.fund(w.address, 100_000_000)
        // The first run sees the 100 XRP funding and must post nothing.
        assertEquals(Result.success(), run(::PaymentCheck))
        assertTrue(notes.allNotifications.isEmpty())
        node.fund(w.address, 25_000_000)
        run(::PaymentCheck)
        // 25_000_000 drops is 25 XRP, reported in a single notification.
        assertTrue(title(notes.allNotifications.single()).startsWith("Main received 25"))
        ctx.getSystemService(NotificationManager::class.java)!!.cancelAll()
        // With no new funds and the earlier notification cleared, nothing is posted again, so the
        // payment is reported only once.
        run(::PaymentCheck)
        assertTrue(notes.allNotifications.isEmpty())
    }

    @Test
    fun instantServiceReportsAPaymentAsItArrives() {
        val w = wallet()
        node.fund(w.address)
        ctx.getSharedPreferences("xts-ui", Context.MODE_PRIVATE).edit().putBoolean("instantAlerts", true).commit()
        val service = Robolectric.buildService(InstantService::class.java).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        fun checks() = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("xts-payment-check-now").get().map { it.id }.toSet()
        // The ids of the service's first catch-up check; the later wait needs a check id outside
        // this set.
        val caughtUp = waitFor { checks().ifEmpty { null } }
        node.fund(w.address, 5_000_000)
        waitFor { (checks() - caughtUp).ifEmpty { null } }
        // Called directly to stop the service at the end of the test.
        service.onDestroy()
    }

    @Test
    fun dueRecurringPaymentRaisesItsReminder() {
        val w = wallet()
        // A monthly payment of "10" named "Rent" to a fresh address, due today by epoch day.
        Recurring(DirFiles(ctx), KeystoreDevice(ctx)).add(w.id, "Rent", WalletSecret.generate(SecretKind.FAMILY_SEED).address(),
            null, "10", null, null, Recurring.Every.MONTHLY, LocalDate.now().toEpochDay())
        run(::RecurringCheck)
        assertTrue(title(notes.allNotifications.single()).contains("Rent"))
    }

    @Test
    fun aMessageCheckStoppedWhileItListensStopsTheMessagingItStarted() {
        val w = wallet()
        runBlocking { Crypto.initAndWait() }
        val secret = Vault(DirFiles(ctx), KeystoreDevice(ctx), AndroidClocks.INSTANCE).open(w.id, "correct horse")
        MsgStore(DirFiles(ctx), KeystoreDevice(ctx)).setUp(w.id, Payer.setup(secret, w.messagingPayer))
        // Marks the app as not visible before the check runs.
        Foreground.INSTANCE.visible = false
        val check = CoroutineScope(Dispatchers.IO).launch { MessageCheck(ctx, params()).doWork() }
        // Main-looper work does not run by itself under Robolectric, so each poll idles it until
        // messaging reports a wallet id.
        waitFor { shadowOf(Looper.getMainLooper()).idle(); Messaging.state.walletId }
        check.cancel()
        // takeIf turns false into null, so waitFor keeps polling until the cancelled job has
        // completed.
        waitFor { shadowOf(Looper.getMainLooper()).idle(); check.isCompleted.takeIf { it } }
        // Cancelling the check must also stop the messaging it started.
        assertNull(Messaging.state.walletId)
    }

    @Test
    fun widgetShowsTheTotalAndHidesItOnTap() {
        val w = wallet()
        node.fund(w.address, 120_000_000)
        val widgets = shadowOf(AppWidgetManager.getInstance(ctx))
        val id = widgets.createWidget(BalanceWidget::class.java, R.layout.widget_balance)
        run(::WidgetRefresh)
        fun total() = widgets.getViewFor(id).findViewById<TextView>(R.id.w_total)!!.text.toString()
        // The assertion message shows the actual widget text when it lacks "120".
        assertTrue(total(), total().contains("120"))
        // The hide broadcast must replace the total with the hidden text.
        BalanceWidget().onReceive(ctx, Intent(ctx, BalanceWidget::class.java).setAction("xts.app.WIDGET_HIDE"))
        assertEquals(tr(R.string.widget_hidden), total())
    }

    @Test
    fun newerUpdateIsOfferedAndHandedToTheInstaller() {
        // One version code above this build, so isNewer must be true; the bytes are a 200,000-byte
        // pattern.
        updates.publish(BuildConfig.VERSION_CODE + 1, "1.0.84", ByteArray(200_000) { (it * 7).toByte() })
        val info = Updater.latest()
        assertTrue(Updater.isNewer(info))
        Updater.install(ctx, Updater.download(ctx, info) {})
        val started = shadowOf(ctx).nextStartedActivity
        // The installer gets a content URI under the app's ".updates" authority, named by version
        // code.
        assertEquals("content://${ctx.packageName}.updates/updates/Wallet-${info.code}.apk", started.data.toString())
    }

    @Test
    fun thisOrAnOlderBuildIsNotOfferedAndATamperedApkIsRefused() {
        val apk = ByteArray(1000) { it.toByte() }
        updates.publish(BuildConfig.VERSION_CODE, "1.0.83", apk)
        assertFalse(Updater.isNewer(Updater.latest()))
        updates.publish(BuildConfig.VERSION_CODE + 1, "1.0.84", apk)
        val info = Updater.latest()
        // Swapped after latest() was read, so the served file no longer matches what info
        // describes.
        updates.apk = ByteArray(1000) { (it + 1).toByte() }
        val failure = runCatching { Updater.download(ctx, info) {} }.exceptionOrNull()
        assertEquals(tr(R.string.updater_the_download_s_checksum_is_wrong), failure?.message)
        // isNullOrEmpty also passes when the directory is missing, since listFiles then returns
        // null.
        assertTrue(ctx.cacheDir.resolve("updates").listFiles().isNullOrEmpty())
    }

    @Test
    fun deviceCheckRunsAndItsReportIsReceived() = runBlocking {
        // Crypto is initialized before the test vectors run.
        Crypto.initAndWait()
        val vectors = DeviceCheck.vectors()
        // The message lists the failing vectors if any fail.
        assertTrue(vectors.filterNot { it.ok }.toString(), vectors.all { it.ok })
        val keystore = DeviceCheck.keystore()
        // The keystore stand-in answers honestly: its keys are in software, neither secure hardware nor StrongBox.
        assertEquals(Triple(null, false, false), Triple(keystore.error, keystore.hardware, keystore.strongbox))
        // A null result means the report was sent.
        assertNull(DeviceCheck.send(DeviceCheck.report(vectors, emptyList(), keystore)))
        val got = JSONObject(diag.received.single().second)
        // The body the diagnostics route got must count every vector as passed.
        assertEquals(vectors.size, got.getJSONObject("vectors").getInt("passed"))
    }

    @Test
    fun diagnosticsReportGetsAReceiptAndAnUnreachableReceiverIsReported() = runBlocking {
        val receipt = sendDiagnostics(Messaging.diagnostics())
        // The receipt must end with the first item the route recorded.
        assertTrue(receipt.endsWith(diag.received.single().first))
        node.stop()
        // With the server stopped, send must return a failure.
        assertNotNull(DeviceCheck.send(DeviceCheck.report(emptyList(), emptyList(), null)))
    }
}
