/*
 * Writes a freshly built bundle into a cache subfolder and offers it through the Android share
 * chooser using a FileProvider URI. On success both busy and problem are cleared. On any exception
 * busy is cleared and problem gets the exception's message.
 */
package xts.app

import androidx.compose.runtime.MutableState
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import xts.vault.Vault
import wallet.app.*

// Build the messages bundle and hand it to the system share sheet so the user can send it however they like.
internal suspend fun moveOutShareFile(
    wallet: Vault.Wallet, ctx: Context, days: MutableState<Int>,
    busy: MutableState<Any?>, problem: MutableState<String?>,
) {
    try {
        val bundle = Messaging.buildBundle(wallet, days.value)
        val dir = File(ctx.cacheDir, "transfer").apply {
            mkdirs()
            listFiles()?.forEach { it.delete() }            // tidy old transfers
        }
        // Characters other than letters and digits are dropped from the name, so "My Wallet!"
        // gives xts-messages-MyWallet.xtsmove.
        val file = File(dir, "xts-messages-${wallet.name.replace(Regex("[^A-Za-z0-9]"), "")}.xtsmove")
        file.writeBytes(bundle)
        val share = Intent(Intent.ACTION_SEND).apply {
            type = "application/octet-stream"
            putExtra(
                Intent.EXTRA_STREAM, FileProvider.getUriForFile(ctx, "${ctx.packageName}.updates", file)
            )
            // This grant lets the chosen app read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        ctx.startActivity(Intent.createChooser(share, tr(R.string.messages_send_the_messages_file)))
        busy.value = null; problem.value = null
    } catch (err: Exception) {
        busy.value = null; problem.value =
            err.message
    }
}
