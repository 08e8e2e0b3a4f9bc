package wallet.app

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import xts.vault.FileCrypt
import xts.vault.FileVault

/** The real disk: files in a folder, written through a partial file that is only renamed into place
 *  once it is complete; partial files left over from an earlier run are deleted on start. */
class AndroidBlobs(val dir: File) : FileVault.Blobs {
    /**
     * Leftover .part files are never finished writes, so deleting them loses nothing committed.
     */
    init { dir.mkdirs(); dir.listFiles()?.filter { it.name.endsWith(".part") }?.forEach { it.delete() } }

    override fun create(id: String): FileVault.Writer {
        val part = File(dir, "$id.part")
        val fos = FileOutputStream(part)
        // 1 shl 20 gives a 1,048,576-byte buffer.
        val out = BufferedOutputStream(fos, 1 shl 20)
        return object : FileVault.Writer {
            override fun write(bytes: ByteArray) = out.write(bytes)
            // Flush and sync before the rename, so a renamed file always holds the full bytes; if
            // the rename fails, the .part file stays until the next start.
            override fun commit() { out.flush(); fos.fd.sync(); out.close(); if (!part.renameTo(File(dir, id))) throw IOException("couldn't save the file") }
            // Close errors are ignored so the partial file is still deleted.
            override fun abandon() { try { out.close() } catch (_: Exception) {}; part.delete() }
        }
    }

    override fun read(id: String): FileCrypt.Source {
        val file = File(dir, id); if (!file.exists()) throw FileVault.NotFound()
        val input = BufferedInputStream(FileInputStream(file), 1 shl 20)
        return FileCrypt.Source { buf -> readChunk(input, buf) }
    }

    /**
     * A missing file reports a length of 0.
     */
    override fun size(id: String) = File(dir, id).length()
    /**
     * Removes both the finished file and any partial file for this id.
     */
    override fun delete(id: String) { File(dir, id).delete(); File(dir, "$id.part").delete() }
    /**
     * Partial files are hidden; if the folder cannot be listed, this gives an empty list.
     */
    override fun list() = dir.list()?.filterNot { it.endsWith(".part") } ?: emptyList()

    companion object {
        /** Fill [buf] with the next chunk of the file, returning how much was read;
         *  -1 once there is nothing left, after closing the stream. */
        private fun readChunk(input: BufferedInputStream, buf: ByteArray): Int {
            val got = input.read(buf)
            if (got < 0) { input.close(); return -1 }
            return got
        }
    }
}
