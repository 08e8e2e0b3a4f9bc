package xts.app

import alneza.Client
import alneza.FileTransfer
import alneza.Ledger
import kotlin.jvm.internal.Ref
import wallet.app.*

/**
 * Puts one part at a time and watches each one under it, resending whatever the
 * ledger refused to validate.
 */
internal suspend fun sendFileParts(
    to: String, name: String, bytes: ByteArray,
    c: Client, lastLedger: Ref.LongRef, drops: Ref.LongRef,
): Int {
    val self = Messaging.route(to)
    // Splitting works on a copy, so the caller's array is left untouched.
    val parts = FileTransfer.split(name, bytes.toUByteArray())
    parts.forEachIndexed { i, part ->
        // Up to three tries per part.
        var attempt = 1
        // attempt runs from 1 to 3; leaving the loop with 4 means all tries failed.
        while (attempt < 4) {
            Messaging.state = Messaging.state.copy(fileProgress =
                if (attempt == 1) tr(R.string.messaging_x_part_x_of_x, name, i + 1, parts.size)
                else tr(R.string.messaging_x_part_x_of_x_again, name, i + 1, parts.size))
            val sent = try {
                val wire = FileTransfer.encode(part)
                c.sendPrivatePayload(self, 4, wire)
            } catch (e: Ledger.RpcError) {
                // A refused send on the last try surfaces; before that the
                // sequence is read again and the part is retried after a pause.
                if (attempt == 3) throw e
                Messaging.resetSequence(c); kotlinx.coroutines.delay(4_000); attempt++
                continue
            }
            // A null result means the part was not validated by its last ledger.
            val ok = Messaging.awaitValidated(c, sent.hash, sent.lastLedger)
            // Only a validated part records its ledger and price, and moves on to the next part.
            if (ok != null) { lastLedger.element = ok; drops.element += sent.priceDrops; break }
            // Not validated: read the sequence again before resending.
            Messaging.resetSequence(c)
            attempt++
        }
        // Stops the whole transfer; later parts are never sent.
        if (attempt >= 4) error(tr(R.string.messaging_part_x_of_x_didn_t, i + 1, parts.size))
    }
    return parts.size
}
