/*
 * Keeps named XRP Ledger contacts, keyed by address plus optional tag, in one sealed JSON file.
 * Each public call reloads the whole list through load, which opens the file via the device layer,
 * and each change rewrites the whole list through save. Input passes through check before any
 * duplicate test, so stored addresses and names are trimmed. Nothing is cached between calls.
 */
package xts.vault

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

import alneza.Random
import alneza.SecureRandom

import xts.i18n.Words
import xts.scan.Scanner

class AddressBook(
    private val files: VaultFiles,
    private val device: DeviceLayer,
    private val random: Random = SecureRandom,
) {
    class Invalid(message: String) : IllegalArgumentException(message)
    class Duplicate(val existing: Contact) : IllegalArgumentException(
        Words.t("addressbook_already_saved_as_x", """already saved as "%1${'$'}s"""", existing.name))

    /**
     * Normalizes before validating: "  Bob  " becomes "Bob", names are cut to 40 characters and
     * notes to 200, and a blank name throws Invalid.
     */
    private fun check(c: Contact): Contact {
        val name = c.name.trim().take(40)
        if (name.isEmpty()) throw Invalid(Words.t("addressbook_give_it_a_name", "Give it a name."))
        val address = c.address.trim()
        if (!Scanner.isClassic(address)) throw Invalid(Words.t("addressbook_that_isn_t_a_valid_xrp", "That isn't a valid XRP Ledger address."))
        /**
         * A null tag is allowed. Otherwise the tag must fit an unsigned 32-bit value, so -1 or
         * 4294967296 throws Invalid.
         */
        if (c.tag != null && c.tag !in 0..0xFFFF_FFFFL) throw Invalid(Words.t("addressbook_a_tag_is_a_whole_number", "A tag is a whole number up to 4294967295."))
        return c.copy(name = name, address = address, note = c.note.trim().take(200))
    }

    private fun load(): List<Contact> {
        // A missing file reads as an empty book. A file with no "contacts" key fails on the !!.
        val sealed = files.read(FILE) ?: return emptyList()
        return parseObject(device.open(ALIAS, sealed))["contacts"]!!.jsonArray.map { el ->
            val o = el.jsonObject
            Contact(
                id = o.str("id"),
                name = o.str("name"),
                address = o.str("address"),
                tag = o["tag"]?.jsonPrimitive?.longOrNull,
                note = o["note"]?.jsonPrimitive?.contentOrNull.orEmpty(),
            )
        }
    }

    /**
     * Ids come from 8 bytes of the injected random source, so tests can pass a predictable Random.
     */
    private fun newId(): String = hex(random.bytes(8))

    private fun save(contacts: List<Contact>) {
        val json = JsonObject(
            mapOf(
                "v" to JsonPrimitive(1),
                "contacts" to JsonArray(contacts.map { c ->
                    JsonObject(
                        mapOf(
                            "id" to JsonPrimitive(c.id),
                            "name" to JsonPrimitive(c.name),
                            "address" to JsonPrimitive(c.address),
                            "tag" to if (c.tag != null) JsonPrimitive(c.tag) else JsonNull,
                            "note" to JsonPrimitive(c.note),
                        )
                    )
                }),
            )
        )
        // The whole list is sealed under ALIAS and written as one file, so every change costs a
        // full rewrite.
        files.write(FILE, device.seal(ALIAS, json.toString().encodeToByteArray()))
    }

    /**
     * @throws Duplicate if the address/tag is already saved.
     */
    fun add(name: String, address: String, tag: Long?, note: String = ""): Contact {
        val fresh = check(Contact(id = newId(), name = name, address = address, tag = tag, note = note))
        val contacts = load()
        // Address and tag together form the identity. The same address with tag 5 and with no tag
        // counts as two contacts.
        contacts.firstOrNull { it.address == fresh.address && it.tag == fresh.tag }?.let { throw Duplicate(it) }
        save(contacts + fresh)
        return fresh
    }

    /** Sorted by name, ignoring case. */
    fun all(): List<Contact> = load().sortedBy { it.name.lowercase() }

    /** The contact for an address + tag, or null. */
    fun find(address: String, tag: Long?): Contact? =
        load().firstOrNull { it.address == address && it.tag == tag }

    /** The saved name for an address, whichever tag. */
    fun nameOf(address: String): String? =
        load().firstOrNull { it.address == address }?.name

    /**
     * An unknown id still rewrites the file, unchanged.
     */
    fun remove(id: String) {
        save(load().filterNot { it.id == id })
    }

    /**
     * @throws IllegalArgumentException if no contact has that id.
     * @throws Duplicate if the new address/tag collides with another contact.
     */
    fun update(c: Contact) {
        val fixed = check(c)
        val contacts = load()
        // The contact's own id is skipped, so saving it with the same address and tag doesn't
        // collide with itself. This check runs before the existence check, so an unknown id whose
        // address collides throws Duplicate.
        contacts.firstOrNull { it.id != c.id && it.address == fixed.address && it.tag == fixed.tag }
            ?.let { throw Duplicate(it) }
        if (contacts.none { it.id == c.id }) {
            throw IllegalArgumentException(Words.t("addressbook_no_such_contact", "no such contact"))
        }
        // Keeps the contact's position in the stored list. Only all() sorts.
        save(contacts.map { if (it.id == c.id) fixed else it })
    }

    data class Contact(
        val id: String,
        val name: String,
        val address: String,
        val tag: Long?,
        val note: String,
    )

    /**
     * ALIAS is passed to both seal and open, so changing it makes existing files unreadable.
     */
    companion object {
        const val FILE = "contacts"
        const val ALIAS = "xts-contacts"
    }
}
