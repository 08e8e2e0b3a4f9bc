/*
 * Keeps the keys for a group chat in which each member sends on their own hash chain. A chain
 * turns its current key into a message key and a next chain key, and advances its counter. A Group
 * holds the shared secret, our own chain, and the other members' chains keyed by hex member id.
 * Invitations carry a chain's current key and counter so other members can accept it, and they
 * travel as canonical JSON with hex byte fields.
 */
@file:OptIn(ExperimentalUnsignedTypes::class)

package alneza

object Groups {
    const val MEMBER_ID_LEN = 8
    const val GROUP_ID_LEN = 16
    const val MAX_NAME = 60

    class Invitation(
        val groupId: UByteArray,
        val secret: UByteArray,
        val memberId: UByteArray,
        val chain: UByteArray,
        val n: Int,
        val members: List<String>,
        val name: String = "",
    )

    class SenderChain(
        val memberId: UByteArray,
        var key: UByteArray,
        var n: Int = 0,
    ) {
        /**
         * Keys for indexes that were stepped past, kept in insertion order so the oldest can be
         * dropped first.
         */
        val skipped = linkedMapOf<Int, UByteArray>()

        /**
         * Both derived keys come from the same current key under different labels, and the message
         * key is paired with the index it was made at.
         */
        fun nextKey(): Pair<UByteArray, Int> {
            val i = n
            val messageKey = Crypto.hkdf(key, "alneza/group-message-key".encodeToByteArray())
            key = Crypto.hkdf(key, "alneza/group-chain-key".encodeToByteArray())
            n++
            return messageKey to i
        }

        /** Steps the chain forward to message [i], keeping the keys it passes for late arrivals. */
        fun keyFor(i: Int): UByteArray {
            // A key kept for a late message is handed out once and then removed, so the same index
            // cannot be decrypted twice.
            skipped.remove(i)?.let { return it }
            require(i >= n) { "message $i already used" }
            // For example, with n = 5 a request for i = 261 stores the keys for 5..260 (256 of
            // them), while i = 262 is refused.
            require(i - n <= 256) { "too many skipped group messages" }
            while (n < i) {
                skipped[n] = nextKey().first
                // Holds the store at no more than 512 keys by evicting the earliest-inserted ones.
                while (skipped.size > 512) skipped.remove(skipped.keys.first())
            }
            return nextKey().first
        }
    }

    /** One member's view of a group of several members. */
    class Group(
        val groupId: UByteArray,
        var secret: UByteArray,
        var mine: SenderChain,
        val others: MutableMap<String, SenderChain> = linkedMapOf(),
        val members: MutableSet<String> = mutableSetOf(),
        val name: String = "",
    ) {
        /** Who our current key has already been sent to. */
        val distributedTo: MutableSet<String> = mutableSetOf()

        /**
         * Shares our current chain key and counter, so a receiver can derive our keys only from
         * index n onward.
         */
        fun invitation() = Invitation(groupId, secret, mine.memberId, mine.key, mine.n, members.toList(), name)

        /**
         * The first MEMBER_ID_LEN bytes carry our member id for decryptKey to read back, followed
         * by 24 random bytes.
         */
        fun senderHandle(random: Random = SecureRandom): UByteArray =
            mine.memberId + random.bytes(24)

        fun encryptKey(): Pair<UByteArray, Int> = mine.nextKey()

        fun decryptKey(senderHandle: UByteArray, n: Int): UByteArray {
            // A handle shorter than MEMBER_ID_LEN bytes makes copyOfRange throw.
            val memberId = senderHandle.copyOfRange(0, MEMBER_ID_LEN)
            require(!memberId.contentEquals(mine.memberId)) { "this is our own message" }
            val chain = others[hexOf(memberId)] ?: throw IllegalArgumentException("no sender key for that member yet")
            return chain.keyFor(n)
        }

        fun accept(inv: Invitation) {
            require(inv.groupId.contentEquals(groupId)) { "invitation is for a different group" }
            val key = hexOf(inv.memberId)
            if (inv.memberId.contentEquals(mine.memberId)) return
            // An invitation whose counter is behind the stored chain is ignored. One that is equal
            // or ahead replaces the chain, along with its skipped keys.
            others[key]?.let { if (inv.n < it.n) return }
            others[key] = SenderChain(inv.memberId, inv.chain, inv.n)
        }

        /**
         * Removes [member], if given, and starts over with a new secret and
         * a new chain of our own; the other members' chains are forgotten.
         */
        fun rekey(myMessageKey: UByteArray, member: String? = null, random: Random = SecureRandom) {
            // The new chain's member id is derived again from the same group id and key, so only
            // the chain key and the counter change.
            member?.let { members.remove(it) }
            secret = random.bytes(32)
            mine = newChain(groupId, myMessageKey, random)
            others.clear()
        }

        /** Derived from the group secret and the group id. */
        val detectSecret: UByteArray
            get() = Crypto.hkdf(secret, "alneza/group-detect".encodeToByteArray(), groupId)

        companion object {
            /** Starts a new group with ourselves as the first chain. */
            fun create(
                myMessageKey: UByteArray,
                members: Set<String> = emptySet(),
                random: Random = SecureRandom,
                name: String = "",
            ): Group {
                // The group id is random and never changes after this point.
                val groupId = random.bytes(GROUP_ID_LEN)
                return Group(
                    groupId, random.bytes(32), newChain(groupId, myMessageKey, random),
                    members = members.toMutableSet(), name = name.take(MAX_NAME),
                )
            }

            // The inviter's chain is accepted straight away, so their messages can be decrypted
            // from the invitation's counter onward.
            fun join(inv: Invitation, myMessageKey: UByteArray, random: Random = SecureRandom): Group =
                Group(
                    inv.groupId, inv.secret,
                    newChain(inv.groupId, myMessageKey, random),
                    members = inv.members.toMutableSet(), name = inv.name.take(MAX_NAME),
                ).also { it.accept(inv) }
        }
    }

    /**
     * Lowercase, two digits per byte. For example, 0x0a 0xff becomes "0aff".
     */
    fun hexOf(b: UByteArray): String = b.joinToString("") { it.toString(16).padStart(2, '0') }

    /**
     * The same identity key always gives the same 8-byte id within one group, but gives different
     * ids in different groups.
     */
    fun memberId(groupId: UByteArray, identityMessageKey: UByteArray): UByteArray =
        Crypto.hkdf(identityMessageKey, "alneza/group-member".encodeToByteArray(), groupId, MEMBER_ID_LEN)

    internal fun newChain(groupId: UByteArray, myMessageKey: UByteArray, random: Random = SecureRandom) =
        SenderChain(memberId(groupId, myMessageKey), random.bytes(32))

    // -- Wire encoding ---------------------------------------------------

    fun invitationBytes(inv: Invitation): UByteArray {
        val json = CanonicalJson.encode(
            mapOf(
                "group_id" to hexOf(inv.groupId),
                "secret" to hexOf(inv.secret),
                "member_id" to hexOf(inv.memberId),
                "chain" to hexOf(inv.chain),
                "n" to inv.n,
                "members" to inv.members,
                "name" to inv.name,
            )
        )
        return json.encodeToByteArray().toUByteArray()
    }

    fun invitationFromBytes(blob: UByteArray): Invitation {
        val fields = CanonicalJson.decodeObject(blob.toByteArray().decodeToString())
        // Each byte field must be present as a string, otherwise decoding fails.
        fun hex(name: String) = Wire.hexToBytes(
            fields[name] as? String ?: throw IllegalArgumentException("invitation is missing $name")
        )
        // A missing list gives no members, and entries that are not strings are dropped.
        val members = (fields["members"] as? List<*>)?.filterIsInstance<String>().orEmpty()
        // A missing n becomes 0, and the name is cut to MAX_NAME characters.
        return Invitation(
            groupId = hex("group_id"),
            secret = hex("secret"),
            memberId = hex("member_id"),
            chain = hex("chain"),
            n = (fields["n"] as? Int) ?: 0,
            members = members,
            name = (fields["name"] as? String)?.take(MAX_NAME) ?: "",
        )
    }
}
