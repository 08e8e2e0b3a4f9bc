/*
 * Exports an account's transaction history as a CSV file and offers it for sharing. exportPeriods
 * builds the period choices. exportHistory pages through account_tx off the main thread, keeps the
 * rows whose UTC day falls in the chosen period, and writes them to a file in the cache's exports
 * folder. ExportScreen keeps the chosen period, progress text, error and finished file in Compose
 * state, runs the export in its own coroutine scope, and shows a share button once a file exists.
 */
package wallet.app

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import xts.node.Accounts
import xts.node.Export
import xts.node.params
import xts.vault.Vault

/** Everything, then each of the last five financial years (calendar years, as the CSV's UTC dates), newest first. */
internal fun exportPeriods(today: LocalDate = LocalDate.now(ZoneOffset.UTC)): List<Period> =
    listOf(Period(tr(R.string.export_everything), null, null, "all")) + (0..4).map { today.year - it }.map { y ->
        Period(tr(R.string.export_fy_x, y.toString()), LocalDate.of(y, 1, 1), LocalDate.of(y, 12, 31), "fy$y")
    }

/**
 * Reads every page of [address]'s account_tx and writes the CSV (see [Export]) of its rows dated within [period] (UTC days)
 * to the share folder; [progress] gets the number of transactions read so far. Returns the file.
 */
internal suspend fun exportHistory(ctx: Context, address: String, names: (String) -> String?, period: Period, progress: (Int) -> Unit = {}): File =
    withContext(Dispatchers.IO) {
        val rows = mutableListOf<Export.Row>()
        var marker: JsonElement? = null
        var read = 0
        do {
            // Pages come oldest first, at most 200 transactions each, so rows are added in date
            // order.
            val args = mutableListOf<Pair<String, Any>>("account" to address, "limit" to 200, "forward" to true)
            marker?.let { args += "marker" to it }
            // Chain.node must be set before an export; if it is not, this throws and the screen
            // shows the error as a problem.
            val page = Chain.node!!.request("account_tx", params(*args.toTypedArray()))
            val items = (page["transactions"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
            for (item in items) rows += Export.rows(item, address, names).filter { row ->
                val day = Instant.ofEpochMilli(row.utcMillis).atOffset(ZoneOffset.UTC).toLocalDate()
                // A null bound leaves that side open, and both bounds count as inside. For
                // example, a fiscal year 2023 period keeps a row dated 2023-12-31 but drops one
                // dated 2024-01-01.
                period.from?.let { day.isBefore(it) } != true && period.to?.let { day.isAfter(it) } != true
            }
            read += items.size
            progress(read)
            // A missing or JSON-null marker ends the loop; any other marker asks for the page
            // after this one.
            marker = page["marker"]?.takeIf { it !is kotlinx.serialization.json.JsonNull }
        } while (marker != null)
        val dir = File(ctx.cacheDir, "exports").apply { mkdirs() }
        // The name carries the network, address and period tag, so exporting the same choice again
        // replaces the earlier file.
        File(dir, "xts-${Chain.network.name.lowercase()}-$address-${period.tag}.csv").apply {
            // Amounts with no issuer keep their bare code; issued currencies get a name from
            // Accounts.currencyName.
            writeText(Export.csv(rows) { code, issuer -> if (issuer == null) code else Accounts.currencyName(code, issuer) })
        }
    }

/** Export: the account's transactions as a CSV file (Koinly-style columns), then shared. */
@Composable
fun ExportScreen(vault: Vault, id: String, names: (String) -> String?, onBack: () -> Unit) {
    val wallet = remember(id) { vault.wallet(id) }
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null means idle and shows the button; otherwise it holds the progress text shown while the
    // export runs.
    var busy by remember { mutableStateOf<String?>(null) }
    var problem by remember { mutableStateOf<String?>(null) }
    var file by remember { mutableStateOf<File?>(null) }
    val periods = remember { exportPeriods() }
    var chosen by remember { mutableStateOf(0) }
    Page(tr(R.string.export_title), onBack, wallet = wallet.name) {
        NetworkBadge()
        Body(tr(R.string.export_about))
        Body(tr(R.string.export_columns_note), muted, 13)
        SectionTitle(tr(R.string.export_period))
        // Picking another period clears the file, so an export made for the old period cannot be
        // shared.
        Options(periods.map { p -> Option(p.label, if (p.from == null) "" else "${p.from} – ${p.to}") }, chosen) { chosen = it; file = null }
        Problem(problem)
        // The local copy lets Kotlin smart-cast the delegated state property.
        val working = busy
        if (working != null) Busy(working)
        else Primary(tr(R.string.export_make)) {
            problem = null
            busy = tr(R.string.export_reading_x, "0")
            scope.launch {
                try {
                    file = exportHistory(ctx, wallet.address, names, periods[chosen]) { busy = tr(R.string.export_reading_x, it.toString()) }
                } catch (e: Exception) {
                    problem = tr(R.string.export_failed_x, e.message ?: e.toString())
                } finally {
                    // Clearing this in finally brings the button back after both success and
                    // failure.
                    busy = null
                }
            }
        }
        file?.let { f ->
            Notice(tr(R.string.export_saved), Tone.GOOD)
            Secondary(tr(R.string.export_save)) {
                // FileProvider throws here unless a provider with this authority covers the cache
                // exports folder.
                val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.updates", f)
                // The read grant lets the receiving app open the content URI.
                ctx.startActivity(Intent.createChooser(
                    Intent(Intent.ACTION_SEND).setType("text/csv").putExtra(Intent.EXTRA_STREAM, uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), null,
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }
}
