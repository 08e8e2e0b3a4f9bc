/*
 * Turns groups into one text blob for on-device storage and back, and folds saved groups into the
 * live map. Groups are joined by one control character, their six fields by another, and list
 * items and chain parts by two more. Names and members are backslash-escaped so those characters
 * inside them cannot split a record. decode skips any record whose shape, hex or key sizes fail
 * rather than rejecting the whole blob, and merge then updates existing live groups in place.
 */
package alneza

/** Text encoding of groups for storage on the device. */
object GroupStore {

    private const val RECORD = "\u001e"   // groups
    private const val FIELD = "\u001f"    // within a group
    private const val ITEM = "\u001c"     // within a list
    private const val CHAIN = "\u001d"    // within a chain

    /**
     * Backslashes are doubled first; otherwise the backslashes added for the separators would be
     * doubled again and unescape would misread them.
     */
    private fun escape(s: String): String =
        s.replace("\\", "\\\\").replace(RECORD, "\\r").replace(FIELD, "\\f")
            .replace(CHAIN, "\\c").replace(ITEM, "\\i")

    private fun unescape(s: String): String {
        val out = StringBuilder()
        var i = 0
        while (i < s.length) {
            // A lone trailing backslash is copied as is, and an unknown escape keeps just the
            // following character.
            if (s[i] == '\\' && i + 1 < s.length) {
                when (s[i + 1]) {
                    '\\' -> out.append('\\')
                    'r' -> out.append(RECORD)
                    'f' -> out.append(FIELD)
                    'c' -> out.append(CHAIN)
                    'i' -> out.append(ITEM)
                    else -> out.append(s[i + 1])
                }
                i += 2
            } else {
                out.append(s[i]); i += 1
            }
        }
        return out.toString()
    }

    private fun chainOf(c: Groups.SenderChain): String =
        listOf(Groups.hexOf(c.memberId), Groups.hexOf(c.key), c.n.toString()).joinToString(CHAIN)

    /**
     * Returns null unless there are exactly three parts, a non-negative index, an 8-byte member id
     * and a 32-byte key, so one bad chain is skipped without losing its group.
     */
    private fun chainFrom(s: String): Groups.SenderChain? {
        val parts = s.split(CHAIN)
        if (parts.size != 3) return null
        val n = parts[2].toIntOrNull() ?: return null
        if (n < 0) return null
        val id = hexOrNull(parts[0]) ?: return null
        val key = hexOrNull(parts[1]) ?: return null
        if (id.size != 8 || key.size != 32) return null
        return Groups.SenderChain(id, key, n)
    }

    /**
     * Odd-length hex is refused up front, and any exception from Wire.hexToBytes also becomes
     * null.
     */
    private fun hexOrNull(hex: String): UByteArray? = try {
        if (hex.length % 2 != 0) null else Wire.hexToBytes(hex)
    } catch (e: Exception) {
        null
    }

    /**
     * Members are sorted so the same set always encodes to the same text.
     */
    fun encode(groups: Collection<Groups.Group>): String = groups.joinToString(RECORD) { g ->
        listOf(
            Groups.hexOf(g.groupId),
            Groups.hexOf(g.secret),
            escape(g.name),
            g.members.sorted().joinToString(ITEM) { escape(it) },
            chainOf(g.mine),
            g.others.values.joinToString(ITEM) { chainOf(it) }
        ).joinToString(FIELD)
    }

    fun decode(blob: String): List<Groups.Group> {
        // Splitting a blank blob would still yield one empty record, so this returns an empty list
        // directly.
        if (blob.isBlank()) return emptyList()
        return blob.split(RECORD).mapNotNull { record ->
            val f = record.split(FIELD)
            if (f.size != 6) return@mapNotNull null
            val id = hexOrNull(f[0]) ?: return@mapNotNull null
            val secret = hexOrNull(f[1]) ?: return@mapNotNull null
            if (id.size != 16 || secret.size != 32) return@mapNotNull null
            val mine = chainFrom(f[4]) ?: return@mapNotNull null
            // Chains are keyed by member id hex; if two share an id, the later one is kept.
            val others = f[5].split(ITEM).mapNotNull(::chainFrom).associateBy { Groups.hexOf(it.memberId) }
            // Empty member items are dropped, and the name is cut to 60 characters on load.
            Groups.Group(
                groupId = id,
                secret = secret,
                mine = mine,
                others = LinkedHashMap(others),
                members = f[3].split(ITEM).filter { it.isNotEmpty() }.map(::unescape).toMutableSet(),
                name = unescape(f[2]).take(60)
            )
        }
    }

    /** Union the saved groups into the live map: per sender the higher
     *  chain index wins, members only grow, and a group missing from the
     *  live map is added whole. */
    fun merge(live: MutableMap<String, Groups.Group>, stored: List<Groups.Group>) {
        for (g in stored) {
            val key = Groups.hexOf(g.groupId)
            val have = live[key]
            if (have == null) {
                live[key] = g
                continue
            }
            // Stored n 7 against live n 5 copies the stored key and 7 into the live chain; on a
            // tie the live key stays.
            if (g.mine.n > have.mine.n) {
                have.mine.key = g.mine.key
                have.mine.n = g.mine.n
            }
            for ((memberKey, chain) in g.others) {
                val current = have.others[memberKey]
                if (current == null || chain.n > current.n) have.others[memberKey] = chain
            }
            // Set union, so members only grow.
            have.members += g.members
        }
    }
}
