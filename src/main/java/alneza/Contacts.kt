package alneza

/**
 * The address book: local names for XRPL addresses, like contacts on a phone.
 */
object Contacts {

    class Rejected(message: String) : Exception(message)

    /** One named address. The address is canonical; the name is trimmed and bounded. */
    class Contact(val name: String, val address: String)

    /** Names are bounded to this many characters. */
    const val MAX_NAME = 40

    /**
     * Add or rename. The address must parse, the name must be non-empty. Any existing entry for
     * the same address is replaced, so the list never holds two names for one account: which name
     * to show would otherwise depend on nothing but storage order.
     */
    @Throws(Rejected::class)
    fun add(list: List<Contact>, name: String, address: String): List<Contact> {
        // Parsing first gives the canonical form, so different spellings of one account collide in
        // the filter below.
        val account = Xrpl.parseScannedAddress(address)
            ?: throw Rejected("That is not a valid XRPL address.")
        // Trim before bounding, so padding never uses up the 40 characters and a blank name is
        // rejected.
        val cleaned = name.trim().take(MAX_NAME)
        if (cleaned.isEmpty()) {
            throw Rejected("Give the contact a name.")
        }
        // A replaced entry is not edited in place: it is dropped and the new one goes to the end
        // of the list.
        return list.filter { it.address != account } + Contact(cleaned, account)
    }

    /** Drop whatever is held against an address. Removing none is not an error. */
    fun remove(list: List<Contact>, address: String): List<Contact> =
        list.filter { it.address != address }

    /** The saved name for an address, or the address itself when there is none. */
    fun nameFor(list: List<Contact>, address: String): String =
        list.find { it.address == address }?.name ?: address

    /** The label to print: the saved name when there is one, else the shortened address. */
    fun nameOrShort(list: List<Contact>, address: String): String {
        val name = nameFor(list, address)
        // A saved name identical to its address also prints shortened.
        return if (name == address) shortAddress(address) else name
    }

    /**
     * The query is canonicalised before comparing; input that does not parse is never known.
     */
    fun isKnown(list: List<Contact>, address: String): Boolean =
        Xrpl.parseScannedAddress(address)?.let { account ->
            list.any { it.address == account }
        } ?: false

    /**
     * Read the stored list. Tolerant by design: a corrupt entry is skipped rather than throwing,
     * so one bad record cannot wipe the whole book, and anything that no longer parses as a valid
     * address is dropped rather than carried forward.
     */
    fun decode(text: String): List<Contact> {
        if (text.isBlank()) return emptyList()
        val items = try {
            CanonicalJson.decodeArray(text)
        } catch (e: Exception) {
            // Undecodable text yields an empty book rather than an error.
            return emptyList()
        }
        val out = mutableListOf<Contact>()
        for (item in items) {
            val map = item as? Map<*, *> ?: continue
            val name = (map["name"] as? String)?.trim()?.take(MAX_NAME)
                ?: continue
            val address = map["address"] as? String ?: continue
            if (name.isEmpty()) continue
            val account = Xrpl.parseScannedAddress(address) ?: continue
            // The first valid entry for an account wins and later ones are skipped, the same
            // one-name-per-account rule that add keeps.
            if (out.any { it.address == account }) continue
            out.add(Contact(name, account))
        }
        return out
    }

    /** Canonical, so the same book always serialises to the same bytes. */
    fun encode(list: List<Contact>): String =
        CanonicalJson.encode(list.map { c ->
            mapOf("name" to c.name, "address" to c.address)
        })

    /**
     * Seven leading and four trailing characters around an ellipsis: a 34-character address prints
     * as 12. Anything up to 14 characters is shown whole.
     */
    fun shortAddress(address: String): String =
        if (address.length > 14) "${address.take(7)}…${address.takeLast(4)}" else address
}
