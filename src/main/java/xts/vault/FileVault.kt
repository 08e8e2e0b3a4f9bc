package xts.vault

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import alneza.Random
import alneza.SecureRandom

/**
 * The encrypted file vault.  Two kinds of secret bytes, in two places:
 *
 *  - the **index** (logical names, MIME types, sizes, dates, and each
 *    file's symmetric key) is sealed with [DeviceLayer] in
 *    `vault-index`;
 *  - the file **bodies** are encrypted [Blobs], each under its own
 *    fresh random key from [FileCrypt] and with an opaque random id.
 *
 * Deleting a file removes its index entry first and then its blob;
 * adding is the reverse - bytes land in a blob, the index learns about
 * them last, so an interrupted add leaves at most an orphan blob,
 * which [tidy] sweeps.
 *
 * [files] is file-area plumbing, [device] does the seal/open,
 * [blobs] is the body storage, [clock] supplies timestamps.
 */
class FileVault(
    private val files: VaultFiles,
    private val device: DeviceLayer,
    private val blobs: Blobs,
    private val clock: () -> Long,
    private val random: Random = SecureRandom,
) {
    /** Blob storage: id -> ciphertext bytes. */
    interface Blobs {
        /** The still-encrypted source for a blob. */
        fun read(id: String): FileCrypt.Source
        /** A write handle for a new blob, finished by [Writer.commit]
         *  or [Writer.abandon]. */
        fun create(id: String): Writer
        fun delete(id: String)
        /** Bytes a blob occupies. */
        fun size(id: String): Long
        fun list(): List<String>
    }

    interface Writer : FileCrypt.Sink {
        fun commit()
        fun abandon()
    }

    /** One file's index entry; all of the secrecy-sensitive bytes of
     *  the vault are in here, so the index seals as one JSON blob. */
    data class Entry(
        val id: String,
        val name: String,
        val mime: String,
        val size: Long,
        val created: Long,
        val modified: Long,
        /** Hex of the blob's 32-byte [FileCrypt] key. */
        internal val key: String,
    ) {
        // Leaves the key out.
        override fun toString(): String = "Entry($id, $name, $mime, $size)"
    }

    fun entries(): List<Entry> = load().sortedByDescending { it.modified }

    fun get(id: String): Entry = load().firstOrNull { it.id == id } ?: throw NotFound()

    /** Encrypt [source] into a fresh blob and index it.  Progress
     *  callbacks default to a no-op. */
    fun add(
        name: String,
        mime: String,
        source: FileCrypt.Source,
        progress: (Long) -> Unit = {},
    ): Entry {
        // 16 random bytes give a 32-character hex id that reveals nothing about the name.
        val id = hex(random.bytes(16))
        val key = FileCrypt.newKey(random)
        // The blob is written and committed before the index changes, so an interrupted add leaves
        // at most an orphan blob for tidy.
        val size = write(id, key, source, progress)
        val now = clock()
        // The name is cleaned, for example "../a/b" becomes ".._a_b", and a blank MIME type falls
        // back to application/octet-stream.
        val entry = Entry(
            id = id,
            name = cleanName(name),
            mime = mime.ifBlank { "application/octet-stream" },
            size = size,
            created = now,
            modified = now,
            key = hex(key),
        )
        // If saving the index fails, nothing points at the new blob, so it is deleted before
        // rethrowing.
        try {
            save(load() + entry)
        } catch (e: Exception) {
            // The index never learned about the blob - don't leave it behind.
            blobs.delete(id)
            throw e
        }
        return entry
    }

    /** Decrypt a blob into [sink]; [NotFound] for an unknown id. */
    fun open(
        id: String,
        sink: FileCrypt.Sink,
        progress: (Long) -> Unit = {},
    ): Entry {
        // The index lookup comes first, so an unknown id throws NotFound before any blob is read.
        val entry = get(id)
        FileCrypt.decrypt(unhex(entry.key), blobs.read(id), sink, progress)
        return entry
    }

    /** Materialise a blob's plaintext whole, in memory. */
    fun bytes(id: String): ByteArray {
        val parts = ArrayList<ByteArray>()
        // The sink may be called once per chunk, so the chunks are gathered and then joined into
        // one array of their total size.
        open(id, FileCrypt.Sink { parts.add(it) })
        var off = 0
        val out = ByteArray(parts.sumOf { it.size })
        for (p in parts) { p.copyInto(out, off); off += p.size }
        return out
    }

    fun rename(id: String, name: String) {
        get(id)
        // Only the matching entry changes; the lookup above throws NotFound before any save
        // happens.
        save(load().map { if (it.id == id) it.copy(name = cleanName(name)) else it })
    }

    /** Replace a file's bytes: writes a fresh blob (new random id, new
     *  random key), commits it to the index, and only then deletes the
     *  old blob - so a failed replace leaves the original untouched. */
    fun replace(
        id: String,
        source: FileCrypt.Source,
        progress: (Long) -> Unit = {},
    ): Entry {
        val old = get(id)
        val newId = hex(random.bytes(16))
        val key = FileCrypt.newKey(random)
        val size = write(newId, key, source, progress)
        // Name, MIME type and created time carry over; only the id, size, modified time and key
        // change.
        val updated = old.copy(id = newId, size = size, modified = clock(), key = hex(key))
        try {
            save(load().map { if (it.id == id) updated else it })
        } catch (e: Exception) {
            blobs.delete(newId)   // the commit didn't happen - don't leave a fresh orphan
            throw e
        }
        // If this delete fails, the old blob is left as an orphan that tidy removes.
        blobs.delete(id)   // old bytes go only after the new ones are committed
        return updated
    }

    fun remove(ids: Collection<String>) {
        val drop = ids.toSet()
        // The index goes first, so an interruption leaves only orphan blobs. Ids not in the index
        // are dropped without error.
        save(load().filterNot { it.id in drop })
        drop.forEach { blobs.delete(it) }
    }

    /** Delete any orphan blobs the index doesn't know about. */
    fun tidy() {
        val known = load().map { it.id }.toSet()
        // Any blob id missing from the index is deleted; with no index file, every blob goes.
        blobs.list().filterNot { it in known }.forEach { blobs.delete(it) }
    }

    // --- Transfer -------------------------------------------------------
    // The blob is already a [FileCrypt] ciphertext, so a transfer
    // re-streams it byte-for-byte and it decrypts on arrival from the
    // key carried in [transferMeta].

    /** Serialized metadata for a transfer: enough to index the blob
     *  that will follow (name/mime/dates + size + its key). */
    fun transferMeta(id: String): String {
        // The meta string carries the hex key the receiver needs to decrypt the body, so it is as
        // secret as the file.
        val e = get(id)
        return buildJsonObject {
            put("name", e.name)
            put("mime", e.mime)
            put("size", e.size)
            put("created", e.created)
            put("modified", e.modified)
            put("key", e.key)
        }.toString()
    }

    /** The on-disk size of the blob that will stream plus its
     *  still-encrypted source. */
    fun transferBody(id: String): Pair<Long, FileCrypt.Source> {
        get(id)
        // This is the ciphertext size on disk, which differs from the plaintext Entry.size.
        return Pair(blobs.size(id), blobs.read(id))
    }

    /** Receiver side: copy the streamed, still-encrypted blob into a
     *  fresh blob, VERIFY it by decrypting into a discarded sink
     *  (throws [FileCrypt.Corrupt] on a bad key - nothing is indexed),
     *  then index it under the received metadata.  Returns the new
     *  entry (plaintext [Entry.size]). */
    fun transferIn(
        meta: String,
        body: FileCrypt.Source,
        progress: (Long) -> Unit = {},
    ): Entry {
        val m = parseObject(meta.encodeToByteArray())
        val key = m.str("key")
        // 64 lowercase hex digits make 32 bytes. A bad key throws FileCrypt.Corrupt before any
        // blob is created.
        require(Regex("[0-9a-f]{64}").matches(key)) { throw FileCrypt.Corrupt("bad key in transfer") }
        // A fresh local id is used; the sender's id is never taken.
        val id = hex(random.bytes(16))
        val w = blobs.create(id)
        try {
            val buf = ByteArray(65536)
            var copied = 0L
            var r: Int
            while (body.read(buf).also { r = it } > 0) {
                // The buffer is reused, so the writer gets its own copy of exactly r bytes.
                w.write(buf.copyOf(r))
                copied += r
                progress(copied)
            }
            // The commit happens before the check because the check reads the blob back through
            // blobs.read.
            w.commit()
        } catch (e: Throwable) {
            w.abandon(); throw e
        }
        try {
            // Verify the key opens it, without holding the plaintext.
            val size = FileCrypt.decrypt(unhex(key), blobs.read(id), FileCrypt.Sink { })
            val entry = Entry(
                id = id,
                name = cleanName(m.str("name")),
                mime = m.str("mime"),
                size = size,
                created = m["created"]!!.jsonPrimitive.long,
                modified = m["modified"]!!.jsonPrimitive.long,
                key = key,
            )
            save(load() + entry)
            return entry
        } catch (e: Throwable) {
            // Any failure, whether a bad key, a missing field or a failed save, removes the blob
            // so nothing half-received remains.
            blobs.delete(id); throw e
        }
    }

    class NotFound : Exception("no such file in the vault")

    // --- internals ---------------------------------------------------------

    private fun load(): List<Entry> =
        files.read(FILE)?.let { sealed ->
            val obj = parseObject(device.open(ALIAS, sealed))
            /**
             * No index file means an empty vault, but an index without "files" throws.
             */
            obj["files"]!!.jsonArray.map {
                val f = it.jsonObject
                Entry(
                    id = f.str("id"),
                    name = f.str("name"),
                    mime = f.str("mime"),
                    size = f["size"]!!.jsonPrimitive.long,
                    created = f["created"]!!.jsonPrimitive.long,
                    modified = f["modified"]!!.jsonPrimitive.long,
                    key = f.str("key"),
                )
            }
        } ?: emptyList()

    private fun save(entries: List<Entry>) {
        val doc = buildJsonObject {
            // Format version of the sealed index.
            put("v", 1)
            put("files", JsonArray(entries.map { e ->
                buildJsonObject {
                    put("id", e.id)
                    put("name", e.name)
                    put("mime", e.mime)
                    put("size", e.size)
                    put("created", e.created)
                    put("modified", e.modified)
                    put("key", e.key)
                }
            }))
        }
        // The whole index is resealed and rewritten on every change.
        files.write(FILE, device.seal(ALIAS, doc.toString().encodeToByteArray()))
    }

    private fun write(
        id: String,
        key: UByteArray,
        source: FileCrypt.Source,
        progress: (Long) -> Unit,
    ): Long {
        val w = blobs.create(id)
        return try {
            val size = FileCrypt.encrypt(key, source, w, random, progress)
            w.commit()
            size
        } catch (e: Throwable) {
            // A failed encrypt abandons the handle, so no partial blob is committed.
            w.abandon()
            throw e
        }
    }

    /** Decode a lowercase hex key back into its bytes. */
    private fun unhex(hex: String): UByteArray {
        // Two hex digits make one byte, so "0a1f" gives 0x0a, 0x1f; an odd trailing digit is
        // ignored.
        val out = UByteArray(hex.length / 2)
        for (i in 0 until hex.length / 2) {
            val at = i * 2
            out[i] = hex.substring(at, at + 2).toInt(16).toUByte()
        }
        return out
    }

    /** Strip path separators, control chars, and bound the length -
     *  the name is chosen by whoever sent the file (imports) and
     *  could otherwise lie in interesting ways at export time. */
    private fun cleanName(name: String): String =
        name.replace(Regex("[\\u0000-\\u001f/\\\\]"), "_").trim().take(120).ifEmpty { "file" }

    companion object {
        /**
         * Changing ALIAS or FILE stops the existing sealed index from being found or opened under
         * them.
         */
        const val ALIAS = "xts-vault"
        const val FILE = "vault-index"
    }
}
