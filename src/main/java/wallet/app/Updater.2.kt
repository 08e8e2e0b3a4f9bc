package wallet.app

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

@Composable
fun UpdatesCard() {
    val ctx: Context = LocalContext.current
    val scope = rememberCoroutineScope()
    var status by remember { mutableStateOf<String?>(null) }
    var problem by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf<Updater.Info?>(null) }
    var file by remember { mutableStateOf<File?>(null) }
    var busy by remember { mutableStateOf(false) }

    // Without the install permission, send the user to the system setting first.
    fun install(f: File) {
        if (Updater.mayInstall(ctx)) {
            Updater.install(ctx, f)
        } else {
            status = tr(R.string.updater_android_needs_your_ok_to_let)
            Updater.openInstallPermission(ctx)
        }
    }

    Card {
        Body(tr(R.string.label_updates), TextC)
        Body(tr(R.string.updater_this_version_x, "1.0.83"), Muted, 13)
        status?.let { Body(it, TextC, 14) }
        Problem(problem)
        if (busy) Busy("Working…")
        // Copied into locals because delegated state properties cannot be smart-cast after the
        // null checks below.
        val f = file
        val i = info
        // A downloaded file takes priority, so it is never downloaded a second time.
        if (f != null) {
            Primary(tr(R.string.updater_install_x, i?.name ?: ""), !busy) { install(f) }
        } else if (i != null && Updater.isNewer(i)) {
            // Size is in bytes; 12,345,678 shows as "12.3".
            Primary(tr(R.string.updater_download_x_x_mb, i.name, "%.1f".format(i.size / 1e6)), !busy) {
                busy = true
                problem = null
                scope.launch {
                    try {
                        val got = withContext(Dispatchers.IO) {
                            // The progress callback runs on the IO thread, so each update is
                            // launched back onto the composition scope before touching state;
                            // 5,000,000 of 20,000,000 bytes shows 25.
                            Updater.download(ctx, i) { n ->
                                scope.launch { status = tr(R.string.updater_downloading_x, n * 100 / i.size) }
                            }
                        }
                        // Kept before installing so that, if the user is sent to the permission
                        // setting, an Install button is waiting on return.
                        file = got
                        status = tr(R.string.updater_downloaded_and_checked_sha_256_matches)
                        install(got)
                    } catch (e: Exception) {
                        problem = tr(R.string.updater_download_failed_x, e.message)
                        status = null
                    } finally {
                        // Runs on both success and failure, so the buttons are always enabled
                        // again.
                        busy = false
                    }
                }
            }
        } else {
            Secondary(tr(R.string.updater_check_for_updates), enabled = !busy) {
                busy = true
                problem = null
                status = null
                scope.launch {
                    try {
                        val l = withContext(Dispatchers.IO) { Updater.latest() }
                        info = l
                        status = if (Updater.isNewer(l)) tr(R.string.updater_version_x_is_available, l.name)
                        else tr(R.string.updater_you_have_the_latest_version)
                    } catch (e: Exception) {
                        // A null message falls back to the no-connection text.
                        problem = tr(R.string.updater_couldn_t_check_x, e.message ?: tr(R.string.word_no_connection))
                    } finally {
                        busy = false
                    }
                }
            }
        }
    }
}
