package xts.msg

import alneza.History
import alneza.RingStore
import alneza.SecureRandom
import alneza.Wire
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import xts.vault.DeviceLayer
import xts.vault.VaultFiles
import xts.vault.parseObject

/*
 * Messaging state kept on the device, per wallet: the setup, the pre-key ring, the
 * conversations, groups, identity links, read and cleared marks, and received files.
 * Each wallet's record is one file sealed under its own alias; each file is sealed on its own.
 */
class MsgStore(private val files: VaultFiles, private val device: DeviceLayer) {

    /** The payer account and its public key, and the seed of the messaging identity. */
    class Setup(val payerAddress: String, val payerPubKey: UByteArray, val identitySeed: UByteArray)

    private val cache = HashMap<String, JsonObject>()

    // ---- setup ----

    fun setup(wid: String): Setup? {
        val s = record(wid)["setup"] as? JsonObject ?: return null
        return Setup(
            s.text("payer") ?: return null,
            Wire.hexToBytes(s.text("pub") ?: return null),
            Wire.hexToBytes(s.text("seed") ?: return null),
        )
    }

    fun setUp(wid: String, setup: Setup) = edit(wid) {
        put("setup", buildJsonObject {
            put("payer", setup.payerAddress)
            put("pub", hex(setup.payerPubKey))
            put("seed", hex(setup.identitySeed))
        })
    }

    // ---- pre-keys ----

    fun ring(wid: String): RingStore.Storage = object : RingStore.Storage {
        override suspend fun load(): String? = record(wid).text("ring")
        override suspend fun save(blob: String) = edit(wid) { put("ring", JsonPrimitive(blob)) }
    }

    // ---- conversations and groups ----

    fun chats(wid: String): List<History.Conversation> = History.decode(record(wid).text("chats") ?: "")

    fun saveChats(wid: String, chats: List<History.Conversation>) =
        edit(wid) { put("chats", JsonPrimitive(History.encode(chats))) }

    fun groups(wid: String): String? = record(wid).text("groups")

    fun saveGroups(wid: String, groups: String) = edit(wid) { put("groups", JsonPrimitive(groups)) }

    // ---- links between messaging and main accounts ----

    fun links(wid: String): Map<String, String> =
        (record(wid)["links"] as? JsonObject).orEmpty().mapNotNull { (k, v) -> (v as? JsonPrimitive)?.contentOrNull?.let { k to it } }.toMap()

    fun setLinks(wid: String, links: Map<String, String>) =
        edit(wid) { put("links", JsonObject(links.mapValues { JsonPrimitive(it.value) })) }

    fun addLink(wid: String, from: String, to: String) = setLinks(wid, links(wid) + (from to to))

    // ---- read, cleared and unread marks ----

    fun readTo(wid: String): Map<String, Long> = marks(wid, "read")

    fun setReadTo(wid: String, peer: String, ledger: Long) = setMark(wid, "read", peer, ledger)

    fun clearedTo(wid: String): Map<String, Long> = marks(wid, "cleared")

    fun setClearedTo(wid: String, peer: String, ledger: Long) = setMark(wid, "cleared", peer, ledger)

    /** Unread messages as "peer|ledger" keys. */
    fun unread(wid: String): Set<String> =
        (record(wid)["unread"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.toSet()

    fun addUnread(wid: String, keys: List<String>) {
        val all = unread(wid) + keys
        edit(wid) { put("unread", JsonArray(all.map { JsonPrimitive(it) })) }
    }

    fun clearUnread(wid: String) = edit(wid) { remove("unread") }

    /** Remember the newest ledger a message was seen in. */
    fun setSeenUpTo(wid: String, ledger: Long) = edit(wid) { put("seen", JsonPrimitive(ledger)) }

    // ---- files ----

    /** Keep [bytes] (received or sent as [name]) and return the handle to open it by. */
    fun saveFile(wid: String, name: String, bytes: ByteArray): String {
        val handle = hex(SecureRandom.bytes(8))
        files.write(fileName(wid, handle), device.seal(alias(wid), bytes))
        edit(wid) {
            val names = (this["files"] as? JsonObject).orEmpty() + (handle to JsonPrimitive(name))
            put("files", JsonObject(names))
        }
        return handle
    }

    fun file(wid: String, handle: String): ByteArray? {
        if (!isHandle(handle)) return null
        return files.read(fileName(wid, handle))?.let { device.open(alias(wid), it) }
    }

    /** The name the file [handle] was kept under. */
    fun nameOf(wid: String, handle: String): String? =
        ((record(wid)["files"] as? JsonObject)?.get(handle) as? JsonPrimitive)?.contentOrNull

    fun deleteFile(wid: String, handle: String) {
        if (!isHandle(handle)) return
        files.delete(fileName(wid, handle))
        edit(wid) {
            put("files", JsonObject((this["files"] as? JsonObject).orEmpty() - handle))
        }
    }

    /** Drop everything kept for [wid]. */
    @Synchronized
    fun forget(wid: String) {
        for (name in files.list()) {
            if (name == recordName(wid) || name.startsWith("${recordName(wid)}-")) files.delete(name)
        }
        cache.remove(wid)
        device.destroy(alias(wid))
    }

    // ---- internals ----

    @Synchronized
    private fun record(wid: String): JsonObject = cache.getOrPut(wid) {
        files.read(recordName(wid))?.let { parseObject(device.open(alias(wid), it)) } ?: JsonObject(emptyMap())
    }

    @Synchronized
    private fun edit(wid: String, change: MutableMap<String, JsonElement>.() -> Unit) {
        val next = JsonObject(record(wid).toMutableMap().apply(change))
        files.write(recordName(wid), device.seal(alias(wid), next.toString().encodeToByteArray()))
        cache[wid] = next
    }

    private fun marks(wid: String, key: String): Map<String, Long> =
        (record(wid)[key] as? JsonObject).orEmpty().mapNotNull { (k, v) -> (v as? JsonPrimitive)?.longOrNull?.let { k to it } }.toMap()

    private fun setMark(wid: String, key: String, peer: String, ledger: Long) = edit(wid) {
        put(key, JsonObject((this[key] as? JsonObject).orEmpty() + (peer to JsonPrimitive(ledger))))
    }

    private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    private fun recordName(wid: String) = "msg-$wid"

    private fun fileName(wid: String, handle: String) = "${recordName(wid)}-$handle"

    private fun alias(wid: String) = "xts-msg-$wid"

    private fun isHandle(handle: String) = handle.length == 16 && handle.all { it in '0'..'9' || it in 'a'..'f' }

    private fun hex(b: UByteArray): String = b.joinToString("") { it.toString(16).padStart(2, '0') }
}
