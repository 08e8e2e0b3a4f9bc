package alneza

import kotlin.math.max

/**
 * [Client] — the glue. The only place the layers meet.
 *
 * A contact is the XRP address. Messages are sealed to the contact's published
 * messaging key, split into chunks and paid into the configured drop boxes.
 */
class Client(
    val identity: Crypto.Identity,
    val signer: TxSigner,
    val rpc: Ledger.Rpc,
    val settings: Settings = Settings(),
    val ring: PreKeys.Ring = PreKeys.Ring(),
    val scheduler: Scheduler = Scheduler(),
    val random: Random = SecureRandom,
    /**
     * Where the ring is kept. `null` keeps it in memory only.
     */
    val ringStorage: RingStore.Storage? = null
) {

    /** The permanent identifier. This is your address, not the messaging key. */
    val address: String get() = signer.address

    private var nextSeq: Long? = null
    var scanState = Ledger.ScanState()
    var started = false
    private var ringLoaded = false

    /**
     * Senders whose identity did not resolve at last scan. Cleared each [receive].
     */
    val unresolvedSenders: MutableSet<String> = mutableSetOf()

    // Pending partials are reaped by age and count.
    val pending = LinkedHashMap<String, Partial>()
    val seenIds: MutableList<String> = mutableListOf()

    /** sender -> messaging key, cached. */
    val identities: MutableMap<String, UByteArray> = mutableMapOf()
    private val identityMisses = mutableMapOf<String, Long>()

    /** Groups by hex id. */
    val groups: MutableMap<String, Groups.Group> = mutableMapOf()

    /** Messages recovered and not yet drained. */
    val inbox: MutableList<Received> = mutableListOf()

    /** Why the last receive produced nothing for us, as far as we can tell. */
    var lastFailure: String = ""

    /**
     * Messages that were addressed to us and would not open.
     */
    val unreadable: MutableList<Unreadable> = mutableListOf()

    /**
     * Files currently being assembled, by file id.
     */
    val partialFiles = LinkedHashMap<String, PartialFile>()

    /** Files recovered and not yet drained. */
    val files: MutableList<ReceivedFile> = mutableListOf()

    // ---- bootstrap ----

    /** Arm the scheduler with the configured scan interval. */
    fun start(now: Double) {
        scheduler.scanIntervalS = settings.int("scan_interval_s")
        scheduler.start(now)
        started = true
    }

    /** Run whatever the scheduler says is due at [now]. Returns the tasks that ran. */
    suspend fun tick(now: Double): List<String> {
        loadRing()
        if (!started) start(now)
        pruneRing(now.toLong())
        val due = scheduler.due(now, balanceDrops(), ring.due(now.toLong()))
        for (task in due) {
            when (task) {
                "scan" -> receive()
                "check_announcements" -> refreshSettings(now.toLong())
                "rotate_prekey" -> rotatePrekey(now.toLong())
                "send_decoy" -> {
                    val sent = sendDecoy()
                    scheduler.budget.record(sent.priceDrops, now)
                }
            }
        }
        return due
    }

    /** Spendable balance: what is left after keeping 1,000,000 drops back, never below zero. */
    suspend fun balanceDrops(): Long =
        max(0L, Ledger.balanceDrops(rpc, address) - 1_000_000L)

    /**
     * Persist the ring now.
     */
    private suspend fun saveRing() {
        ringStorage?.save(RingStore.encode(ring))
    }

    suspend fun loadRing() {
        if (ringLoaded) return
        ringStorage?.load()?.let {
            RingStore.merge(ring, RingStore.decode(it, nowSeconds()))
        }
        ringLoaded = true
    }

    /** Publish our messaging key on-ledger. */
    suspend fun publishIdentity(): Ledger.Submitted {
        val tx = Ledger.accountSetFields(address, identity.messageKey, claimSequence(1),
            baseFee(), lastLedger())
        val submitted = submitOne(tx)
        // A submission that was not accepted may not have used its sequence,
        // so re-read it from the chain next time.
        if (!submitted.accepted) {
            resetSequence()
        }
        return submitted
    }

    /** Publish a rotated pre-key bundle (`xp1`). */
    suspend fun rotatePrekey(now: Long): Ledger.Submitted {
        loadRing()
        // Record before changing anything, so a failed save can be rolled back.
        val previousRotateAt = ring.rotateAt
        val (key, bundle) = ring.rotate(identity, now, random)
        try {
            saveRing()
        } catch (e: Exception) {
            // The key was not kept, so it must not be advertised.
            ring.keys.remove(Groups.hexOf(key.id))
            ring.rotateAt = previousRotateAt
            throw e
        }
        return publishMemo("xp1", bundle, pool = false)
    }

    /** Check for newer settings. Returns whether any were adopted. */
    suspend fun refreshSettings(now: Long): Boolean {
        val bundles = scanMemos("xa1")
            .map { it.blob }
        val adopted = settings.adoptNewest(bundles, now = now) > 0
        if (adopted) {
            scheduler.scanIntervalS = settings.int("scan_interval_s")
        }
        return adopted
    }

    // ---- identity ----

    /**
     * Looks up [addr]'s messaging key, answering from the cache when it can.
     */
    suspend fun lookupIdentity(addr: String): Ledger.IdentityLookup {
        identities[addr]?.let { return Ledger.IdentityLookup.Found(it) }
        val lookup = Ledger.lookupIdentity(rpc, addr)
        if (lookup is Ledger.IdentityLookup.Found) {
            identities[addr] = lookup.key
            identityMisses.remove(addr)
        }
        return lookup
    }

    /**
     * The messaging key for [addr], or `null`.
     *
     * A miss is remembered for [IDENTITY_RETRY_S] seconds and then asked again,
     * so a peer who publishes a key later becomes reachable.
     */
    private suspend fun identityOf(
        addr: String,
        now: Long = nowSeconds()
    ): UByteArray? {
        identities[addr]?.let { return it }
        val missedAt = identityMisses[addr]
        if (missedAt != null && now - missedAt < IDENTITY_RETRY_S) return null
        val lookup = Ledger.lookupIdentity(rpc, addr)
        if (lookup is Ledger.IdentityLookup.Found) {
            identities[addr] = lookup.key
            identityMisses.remove(addr)
            return lookup.key
        }
        identityMisses[addr] = now
        return null
    }

    // ---- send ----

    /** Send one free-text message. */
    suspend fun send(to: String, text: String): Ledger.Sent =
        sendPayload(to, 0, text.encodeToByteArray().toUByteArray())

    /** Send an already packed payload of [type] to [to]. */
    suspend fun sendPrivatePayload(to: String, type: Int, payload: UByteArray): Ledger.Sent =
        sendPayload(to, type, payload)

    /** Send a decoy message. */
    suspend fun sendDecoy(): Ledger.Sent =
        sendChunks(Wire.decoyMessage(random = random))

    /**
     * Send [text] to a group.
     */
    suspend fun sendGroup(groupId: UByteArray, text: String): Ledger.Sent {
        val g = groups[Groups.hexOf(groupId)] ?: throw IllegalArgumentException("no such group")
        val payload = Wire.packPayload(0, text.encodeToByteArray().toUByteArray())
        val built = Wire.buildGroupEnvelope(g, payload, address, random = random)
        return sendChunks(Wire.chunk(built.envelope, built.msgId, random))
    }

    /**
     * Send `data` as `name`, one part per message.
     *
     * [progress] fires after each part is sent.
     * Returns the number of parts sent.
     */
    suspend fun sendFile(
        to: String,
        name: String,
        data: UByteArray,
        progress: (done: Int, total: Int) -> Unit = { _, _ -> }
    ): Int {
        val parts = FileTransfer.split(name, data, random)
        parts.forEachIndexed { i, part ->
            sendPayload(to, 4, FileTransfer.encode(part))
            progress(i + 1, parts.size)
        }
        return parts.size
    }

    /**
     * Create a group and send its invitation to [members]. Returns the group id.
     */
    suspend fun createGroup(members: List<String>, name: String = ""): UByteArray {
        val g = Groups.Group.create(
            identity.messageKey, (members + address).toSet(), random, name)
        groups[Groups.hexOf(g.groupId)] = g
        distribute(g, members, 1)
        return g.groupId
    }

    /**
     * Add [addrs] to a group's membership and send them the invitation.
     */
    suspend fun addMembers(id: UByteArray, addrs: List<String>) {
        val g = groups[Groups.hexOf(id)] ?: throw IllegalArgumentException("no such group")
        val fresh = addrs.filter { it != address && it !in g.members }
        if (fresh.isEmpty()) return
        g.members += fresh
        distribute(g, fresh, 1)
    }

    /**
     * Remove [member]: rekey the group and send the new secret to the remaining members.
     */
    suspend fun removeMember(id: UByteArray, member: String) {
        val g = groups[Groups.hexOf(id)] ?: throw IllegalArgumentException("no such group")
        g.rekey(identity.messageKey, member, random)
        distribute(g, g.members.toList(), 2)
    }

    /** Send our group key to every member again. */
    suspend fun shareMyKey(id: UByteArray) {
        val g = groups[Groups.hexOf(id)] ?: throw IllegalArgumentException("no such group")
        g.distributedTo.clear()
        distribute(g, g.members.toList(), 1)
    }

    /**
     * One-on-one to each of [recipients], skipping ourselves.
     */
    private suspend fun distribute(
        g: Groups.Group, recipients: List<String>, type: Int
    ) {
        val body = Groups.invitationBytes(g.invitation())
        for (addr in recipients) {
            if (addr == address) continue
            sendPayload(addr, type, body)
            g.distributedTo += addr
        }
    }

    // ---- receive ----

    /**
     * Check the boxes, reassemble, decrypt, and return what arrived.
     */
    suspend fun receive(now: Long = Clock.nowSeconds()): List<Received> {
        loadRing()
        val (found, newState) = Ledger.scanBoxes(rpc, settings.pool, scanState)
        scanState = newState

        for ((msgId, chunks) in Ledger.groupMessages(found)) {
            val entry = pending.getOrPut(msgId) { Partial(now) }
            // Byte 8 of a chunk is its index within the message.
            for (f in chunks) entry.items[f.chunk[8].toInt()] = f
        }
        // Reap by age and by count.
        pending.entries.removeAll { now - it.value.firstSeen > PENDING_TTL_S }
        while (pending.size > MAX_PENDING) {
            pending.remove(pending.minByOrNull { it.value.firstSeen }!!.key)
        }

        unresolvedSenders.clear()
        val out = mutableListOf<Received>()
        // In ledger order, so a group's invitation is taken before the group's texts that follow it.
        val ready = pending.map { it.key to it.value.items.values.toList() }.sortedBy { it.second.first().ledger }
        for ((msgId, chunks) in ready) {
            val env: UByteArray
            val header: Wire.Header
            try {
                env = Wire.dechunk(chunks.map { it.chunk })
                header = Wire.parseHeader(env)
            } catch (e: Exception) {
                continue          // not complete yet
            }
            pending.remove(msgId)

            val sender = chunks[0].sender
            if (sender == address) continue

            val received = tryGroup(env, sender, chunks[0].ledger)
                ?: tryOpen(env, header, sender, chunks[0].ledger, now)
            if (received != null && !alreadyDelivered(msgId)) {
                out += received
            }
        }

        // Order by where it sits on the ledger.
        out.sortBy { it.ledgerIndex }
        inbox += out

        return out
    }

    /**
     * Messages that were addressed to us and would not open, since the last drain.
     */
    fun drainUnreadable(): List<Unreadable> {
        val list = unreadable.toList()
        unreadable.clear()
        return list
    }

    /** Take the files recovered since the last drain. */
    fun drainFiles(): List<ReceivedFile> {
        val list = files.toList()
        files.clear()
        return list
    }

    // ---- internals ----

    /** Open [env] with one of our groups' keys, if it belongs to one. */
    private suspend fun tryGroup(env: UByteArray, sender: String, ledger: Long): Received? {
        for (g in groups.values) {
            if (Wire.isForGroup(env, g)) {
                val (type, content) = try {
                    Wire.unpackPayload(Wire.openGroupEnvelope(g, env, sender))
                } catch (e: Exception) {
                    return null
                }
                if (type != 0) return null
                return Received(content, sender, ledger, g.groupId)
            }
        }
        return null
    }

    /** Open a one-on-one envelope addressed to us. */
    private suspend fun tryOpen(
        env: UByteArray, header: Wire.Header, sender: String, ledger: Long, now: Long
    ): Received? {
        val sendersKey = identityOf(sender, now)
        if (sendersKey == null) {
            unresolvedSenders += sender
            return null
        }
        if (!Wire.isForMe(env, identity, sendersKey)) return null
        pruneRing(nowSeconds())
        val prekey = ring.privateFor(header.prekeyId, nowSeconds())
        val plaintext = try {
            Wire.openEnvelope(identity, sendersKey, prekey, env, sender, address)
        } catch (e: Exception) {
            lastFailure = "addressed to us by $sender but would not open (prekey ${hexOf(header.prekeyId)}): $e"
            // Reported once per message id.
            if (!alreadyDelivered(Groups.hexOf(header.msgId))) {
                unreadable += Unreadable(sender, ledger, hexOf(header.prekeyId))
            }
            return null
        }
        return deliver(plaintext, sender, ledger)
    }

    /** Dispatch an opened payload by type: 0 text, 1–3 group control, 4 file part. */
    private suspend fun deliver(plaintext: UByteArray, sender: String, ledger: Long): Received? {
        val (type, content) = try {
            Wire.unpackPayload(plaintext)
        } catch (e: Exception) {
            return null
        }
        if (type == 0) return Received(content, sender, ledger)
        if (type == 4) {
            try {
                takeFilePart(content, sender, ledger)
            } catch (e: Exception) {
            }
            return null
        }
        if (type == 1 || type == 2 || type == 3) {
            try {
                handleControl(type, content, sender)
            } catch (e: Exception) {
                lastFailure = "a group invitation from $sender failed; our key may not have reached its members: $e"
            }
        }
        return null
    }

    /**
     * Apply a group invitation (1), reshare (2) or reply to an invitation (3).
     */
    private suspend fun handleControl(type: Int, body: UByteArray, from: String? = null) {
        val invitation = Groups.invitationFromBytes(body)
        val key = Groups.hexOf(invitation.groupId)
        val g = groups[key]
        if (g != null) {
            g.members.addAll(invitation.members)
            if (type == 2 && !invitation.secret.contentEquals(g.secret)) {
                // A new secret: start over with the new membership and a new chain.
                g.secret = invitation.secret
                g.members.clear()
                g.members.addAll(invitation.members)
                g.mine = Groups.newChain(g.groupId, identity.messageKey, random)
                g.others.clear()
                g.accept(invitation)
                distribute(g, g.members.toList(), 1)
                return
            }
            val known = g.others.containsKey(Groups.hexOf(invitation.memberId))
            g.accept(invitation)
            // Answer a new member's invitation with our own key.
            if (type == 1 && !known && from != null && from !in g.distributedTo) {
                try {
                    distribute(g, listOf(from), 3)
                } catch (e: Exception) {
                    lastFailure = "our group key did not reach $from: $e"
                }
            }
            return
        }
        val joined = Groups.Group.join(invitation, identity.messageKey, random)
        groups[key] = joined
        distribute(joined, joined.members.toList(), 1)
    }

    /** Add a file part; completes, rejects, or keeps waiting for the file. */
    private fun takeFilePart(body: UByteArray, sender: String, ledger: Long) {
        val part = FileTransfer.decode(body)
        val key = Groups.hexOf(part.fileId)
        val now = nowSeconds()
        val file = partialFiles.getOrPut(key) { PartialFile(now, sender) }
        if (file.sender != sender) return
        file.parts[part.index] = part
        val data = try {
            FileTransfer.join(file.parts.values)
        } catch (e: Exception) {
            partialFiles.remove(key)
            lastFailure = "a file from $sender did not match its checksum"
            return
        }
        if (data != null) {
            partialFiles.remove(key)
            files += ReceivedFile(part.name, data, sender, ledger)
        }
        partialFiles.entries.removeAll { now - it.value.firstSeen > FILE_TTL_S }
        while (partialFiles.size > MAX_PARTIAL_FILES) {
            partialFiles.remove(partialFiles.keys.first())
        }
    }

    /** Remembers [id]; true if it was already seen. Keeps at most [MAX_SEEN_IDS]. */
    private fun alreadyDelivered(id: String): Boolean {
        if (id in seenIds) return true
        seenIds += id
        while (seenIds.size > MAX_SEEN_IDS) {
            seenIds.removeAt(0)
        }
        return false
    }

    private suspend fun pruneRing(now: Long) {
        if (ring.prune(now) > 0) saveRing()
    }

    /**
     * Seal + chunk + send. Everything after this point has no access to text.
     */
    private suspend fun sendPayload(
        to: String, type: Int, content: UByteArray
    ): Ledger.Sent {
        val identityKey = when (val lookup = lookupIdentity(to)) {
            is Ledger.IdentityLookup.Found -> lookup.key
            is Ledger.IdentityLookup.NotSetUp ->
                throw NotSetUp(to, lookup.accountExists)
            is Ledger.IdentityLookup.CouldNotTell -> throw Ledger.RpcError(
                "could not read $to's messaging key, try again: ${lookup.reason}")
        }
        val info = prekeyFor(to)
        val prekeyId =
            info?.prekey?.copyOfRange(0, 8) ?: Sealed.NO_PREKEY
        val built = Wire.buildEnvelope(
            identity, identityKey,
            info?.prekey, prekeyId,
            Wire.packPayload(type, content),
            address, to,
            random = random)
        return sendChunks(Wire.chunk(built.envelope, built.msgId, random))
    }

    /** The newest valid pre-key on offer from [peerAddress], if any. */
    private suspend fun prekeyFor(peerAddress: String): PreKeys.Info? {
        val peerIdentity = identityOf(peerAddress) ?: return null
        var latest: PreKeys.Info? = null
        for (m in scanMemos("xp1")) {
            // A bundle from anyone who is not this peer is inadmissible.
            if (m.sender != peerAddress) continue
            val info = try {
                PreKeys.verifyBundle(m.blob, peerIdentity, nowSeconds())
            } catch (_: PreKeys.BadPreKey) {
                continue
            }
            if (latest != null && info.issued <= latest.issued) continue
            latest = info
        }
        return latest
    }

    private fun resetSequence() { nextSeq = null }

    /** Memos of [memoType] found in the latest [limit] transactions of every box. */
    private suspend fun scanMemos(memoType: String, limit: Int = 200): List<Memo> {
        val mt = memoType.encodeToByteArray()
            .joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }
            .uppercase()
        val out = mutableListOf<Memo>()

        for (box in settings.pool) {
            val page = Ledger.rawAccountTx(rpc, box, limit)
            out += Ledger.memosOfType(page, mt)
        }
        return out
    }

    /**
     * Publish [data] as a memo of [memoType]: to every box when [pool] is set,
     * otherwise to one box picked at random.
     */
    private suspend fun publishMemo(memoType: String, data: UByteArray, pool: Boolean): Ledger.Submitted {
        var boxes = settings.pool
        if (boxes.isEmpty()) throw IllegalArgumentException("no drop boxes configured")
        if (!pool) {
            boxes = listOf(boxes[random.nextInt(boxes.size)])
        }
        val mt = memoType.encodeToByteArray()
            .joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }
            .uppercase()
        var seq = claimSequence(boxes.size)
        val fee = baseFee()
        val last = lastLedger()
        var submitted: Ledger.Submitted? = null
        for (box in boxes) {
            val tx = Ledger.paymentFields(address, box, 500L, seq, fee, last, mt,
                data.joinToString("") { it.toString(16).padStart(2, '0') }.uppercase())
            submitted = submitOne(tx)
            if (!submitted.accepted) resetSequence()
            seq++
        }
        return submitted!!
    }

    private suspend fun sendChunks(chunks: List<UByteArray>): Ledger.Sent {
        val boxes = settings.pool
        if (boxes.isEmpty()) throw IllegalArgumentException("no drop boxes configured")

        val price = settings.priceDrops(chunks.size)
        val shares = Fees.split(price, chunks.size, random)
        val perTx = Ledger.batchFeeDrops(baseFee(), chunks.size)
        val last = lastLedger()

        val batch = Ledger.buildBatch(
            address, chunks, boxes,
            shares,
            claimSequence(chunks.size + 1),
            perTx, last,
            random)
        val signedBatch = sign(batch)
        val submitted = Ledger.submit(rpc, signedBatch)
        if (submitted.outcome == Ledger.Outcome.FAILED) {
            resetSequence()
            // The engine result tells whether the chain refused the price, the
            // fee, or the account.
            throw Ledger.RpcError("batch rejected: ${submitted.engineResult}")
        }
        return Ledger.Sent(
            submitted.hash,
            chunks.size,
            perTx,
            price,
            shares,
            submitted.outcome == Ledger.Outcome.QUEUED,
            last)
    }

    private suspend fun submitOne(tx: List<Pair<Xrpl.Field, Xrpl.Value>>): Ledger.Submitted {
        val s = sign(tx)
        return Ledger.submit(rpc, s)
    }

    /** Sign [tx]; a failure forgets the cached sequence. */
    private suspend fun sign(tx: List<Pair<Xrpl.Field, Xrpl.Value>>): Xrpl.Signed {
        try {
            return signer.sign(tx)
        } catch (e: Exception) {
            resetSequence()
            throw e
        }
    }

    /** Reserve [count] sequence numbers and return the first. */
    private suspend fun claimSequence(count: Int): Long {
        val seq = nextSeq ?: Ledger.nextSequence(rpc, address)
        nextSeq = count + seq
        return seq
    }

    private suspend fun nextSequence(): Long = claimSequence(1)

    private suspend fun baseFee(): Long = Ledger.baseFeeDrops(rpc)

    /** The last ledger a transaction may land in: 20 past the current one. */
    private suspend fun lastLedger(): Long = Ledger.currentLedger(rpc) + 20

    private fun nowSeconds(): Long = Clock.nowSeconds()

    private fun hexOf(bytes: UByteArray): String =
        bytes.joinToString("") { it.toString(16).padStart(2, '0') }

    companion object {
        const val FILE_TTL_S = 3600L
        const val IDENTITY_RETRY_S = 120L
        const val MAX_PARTIAL_FILES = 20
        const val MAX_PENDING = 500
        const val MAX_SEEN_IDS = 2000
        const val PENDING_TTL_S = 900L

        /** A one-line summary of a scan. */
        fun describeScan(fresh: Int, arriving: Int = 0, unidentified: Int = 0): String {
            val parts = mutableListOf(
                when (fresh) {
                    0 -> "nothing new"
                    1 -> "1 new message"
                    else -> "$fresh new messages"
                }
            )
            if (arriving > 0) parts += "$arriving still arriving"
            if (unidentified > 0) parts += "$unidentified from an address we could not identify"
            return parts.joinToString(", ")
        }
    }

    /** A memo read from a box. */
    class Memo(
        val blob: UByteArray,
        val sender: String,
        val ledger: Long
    )

    /** The recipient has no usable messaging key. */
    class NotSetUp(
        val address: String,
        val accountExists: Boolean
    ) : IllegalArgumentException(
        if (accountExists) "$address has published no messaging key"
        else "$address is not an account on this network"
    )

    /** A message whose chunks have not all arrived yet. */
    class Partial(val firstSeen: Long) {
        val items: MutableMap<Int, Ledger.Found> = mutableMapOf()
    }

    class PartialFile(val firstSeen: Long, val sender: String) {
        val parts: MutableMap<Int, FileTransfer.Part> = mutableMapOf()
    }

    /** A received message; [groupId] is set when it came through a group. */
    class Received(
        val text: UByteArray,
        val sender: String,
        val ledgerIndex: Long,
        val groupId: UByteArray? = null
    ) {
        val asText: String get() = text.toByteArray().decodeToString()
    }

    class ReceivedFile(
        val name: String,
        val bytes: UByteArray,
        val sender: String,
        val ledgerIndex: Long
    )

    /**
     * A message addressed to us that would not open on this device.
     */
    class Unreadable(
        val sender: String,
        val ledgerIndex: Long,
        val prekeyId: String
    )
}
