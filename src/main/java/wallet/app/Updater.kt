/*
 * Checks for, fetches and installs app updates over HTTPS. latest reads a JSON description, which
 * must carry a 64-character lowercase SHA-256, and isNewer compares its version code. download
 * streams the APK into the cache's updates folder while counting bytes and hashing, and keeps the
 * file only if both size and hash match the description. install hands the file to the system
 * installer through a FileProvider URI. The network calls block, so they belong off the main
 * thread, and installing needs mayInstall to be true, or else openInstallPermission sends the user
 * to the settings page first.
 */
package wallet.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.regex.Pattern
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

object Updater {
    // true when talking to the free public URL, false when a pre-release build token
    // was baked in. The two builds fetch different paths to live apart on the site.
    private val isPublic: Boolean get() = "".isEmpty()

    /**
     * The description and APK paths both follow isPublic, so a build always pairs its own
     * description with its own APK.
     */
    private val infoPath: String get() = if (isPublic) "/app/release.json" else "/app/app.json"

    private val apkPath: String get() = if (isPublic) "/app/release.apk" else "/app/app.apk"

    // the cache folder that holds downloaded updates.
    private fun dir(context: Context): File = File(context.cacheDir, "updates").apply { mkdirs() }

    class Info(
        val code: Int,
        val name: String,
        val size: Long,
        val sha256: String,
    )

    private fun open(path: String): HttpURLConnection =
        (URL(Hosts.url("https://wallet-site.example$path")).openConnection() as HttpURLConnection).apply {
            /**
             * Connecting gives up after 15 s and each read waits at most 30 s, so a stalled
             * transfer fails instead of hanging.
             */
            connectTimeout = 15_000
            readTimeout = 30_000
            // a pre-release build authorizes itself with its token.
            if (!isPublic) setRequestProperty("Authorization", "Bearer ")
            // the file changes under a fixed name when there's a new version, so
            // never serve ourselves the old one from a cache.
            setRequestProperty("Cache-Control", "no-cache")
        }

    // the newest published version.
    fun latest(): Info {
        val connection = open(infoPath)
        try {
            // Any status other than 200, such as 404, raises an error whose message quotes the
            // code.
            if (connection.responseCode != 200)
                throw Exception(tr(R.string.updater_the_update_server_answered_x, connection.responseCode))
            val body = connection.getInputStream().bufferedReader().readText()
            val data = JSONObject(body)
            // an update without a valid checksum is refused.
            val sha256 = data.optString("sha256")
            // matches needs the whole string to fit, so uppercase hex, extra characters or a
            // missing field (optString gives an empty string) are all refused.
            if (!Pattern.compile("[0-9a-f]{64}").matcher(sha256).matches())
                throw Exception(tr(R.string.updater_the_update_has_no_valid_checksum))
            // getInt, getString and getLong throw if a field is missing or has the wrong type, so
            // an incomplete description never produces an Info.
            return Info(
                code = data.getInt("version_code"),
                name = data.getString("version_name"),
                size = data.getLong("size"),
                sha256 = sha256,
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * True only for announced codes above this build's version code.
     */
    fun isNewer(info: Info): Boolean = info.code > BuildConfig.VERSION_CODE

    // Android only allows installing from other apps after the user opts in once
    // for this app.
    fun mayInstall(context: Context): Boolean = context.packageManager.canRequestPackageInstalls()

    fun openInstallPermission(context: Context) {
        context.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")))
    }

    // downloads the published update and fails unless it's byte-for-byte the one
    // that was announced.
    fun download(context: Context, info: Info, progress: (Long) -> Unit): File {
        // clear out earlier downloads first.
        dir(context).listFiles()?.forEach { it.delete() }
        // Named after the version code, for example Wallet-85.apk. Because the folder was just
        // cleared, only this download sits there.
        val temp = File(dir(context), "Wallet-${info.code}.apk")
        val digest = MessageDigest.getInstance("SHA-256")
        val connection = open(apkPath)
        var done = 0L
        try {
            if (connection.responseCode != 200)
                throw Exception(tr(R.string.updater_the_update_server_answered_x, connection.responseCode))
            connection.getInputStream().use { input ->
                temp.outputStream().use { output ->
                    val buffer = ByteArray(65536)
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        output.write(buffer, 0, count)
                        // Hashing each chunk as it is written means the file never has to be read
                        // a second time.
                        digest.update(buffer, 0, count)
                        done += count
                        progress(done)
                        // never write more than the announced size: a flood of data must
                        // not be able to fill the phone's storage.
                        if (done > info.size) throw Exception(tr(R.string.updater_the_download_is_bigger_than_announced))
                    }
                }
            }
            val hex = StringBuilder(64)
            // Formatting a Byte with %02x treats it as unsigned, so -1 becomes ff and 10 becomes
            // 0a, which is the lowercase form latest demands.
            for (byte in digest.digest()) hex.append("%02x".format(byte))
            // Catches a stream that ends early, for example 900 bytes of an announced 1000. The
            // check inside the loop covers the too-large case.
            if (done != info.size)
                throw Exception(tr(R.string.updater_the_download_stopped_early_x_of, done, info.size))
            if (hex.toString() != info.sha256)
                throw Exception(tr(R.string.updater_the_download_s_checksum_is_wrong))
        } catch (failure: Exception) {
            // don't leave a half-finished update lying around to be picked up.
            temp.delete()
            // Rethrown unchanged, so after the cleanup the caller still sees the original message.
            throw failure
        } finally {
            connection.disconnect()
        }
        return temp
    }

    // hands the downloaded APK to the system installer.
    fun install(context: Context, file: File) {
        // The authority is the package name plus .updates. It must match a FileProvider the app
        // declares, or the call throws.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".updates", file)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        // NEW_TASK allows starting from a context that isn't an activity, and the read grant lets
        // the installer open the file in the app's private cache.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(intent)
    }
}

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
        Body(tr(R.string.label_updates), textC)
        Body(tr(R.string.updater_this_version_x, BuildConfig.VERSION_NAME), muted, 13)
        status?.let { Body(it, textC, 14) }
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
