package wallet.app

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.util.regex.Pattern
import xts.vault.VaultFiles

/** Vault files in a plain directory. Each write lands atomically or not at all. */
class DirFiles(context: Context) : VaultFiles {
    private val dir = File(context.noBackupFilesDir, "vault").also { it.mkdirs() }

    // A vault file is addressed by just its name: make sure that name cannot
    // climb out of the vault directory before it touches the filesystem.
    private fun fileFor(name: String): AtomicFile {
        // Only lowercase letters, digits and hyphens are allowed. With no slash or dot, a name can
        // neither leave the directory nor end in .new or .bak and be hidden by list().
        require(Pattern.compile("[a-z0-9-]+").matcher(name).matches()) {
            tr(R.string.platform_bad_file_name)
        }
        return AtomicFile(File(dir, name))
    }

    override fun list(): List<String> =
        // .new and .bak are AtomicFile's own bookkeeping, not vault files.
        dir.list()?.filter { !it.endsWith(".new") && !it.endsWith(".bak") }
            ?: emptyList()

    override fun read(name: String): ByteArray? =
        try {
            fileFor(name).readFully()
        } catch (e: FileNotFoundException) {
            null
        }

    override fun write(name: String, bytes: ByteArray) {
        val file = fileFor(name)
        val stream = file.startWrite()
        try {
            stream.write(bytes)
            file.finishWrite(stream)
        } catch (e: Exception) {
            // This drops the partial write and keeps the previous contents, and the error still
            // reaches the caller.
            file.failWrite(stream)
            throw e
        }
    }

    override fun delete(name: String) {
        fileFor(name).delete()
    }
}
