package xts.app

import alneza.Client
import alneza.Ledger
import wallet.app.*

/** Publishes the messaging key unless the ledger already holds it, then rotates the pre-key. */
internal suspend fun switchOn(c: Client): Any? {
    val found = (c.lookupIdentity(c.address) as? Ledger.IdentityLookup.Found)
    val already = found != null && found.key.contentEquals(c.identity.messageKey)
    // Publishes only when no identity is found or P rejects the found key.
    if (!already) {
        val tx = c.publishIdentity()
        if (!tx.accepted) error(tr(R.string.messaging_publishing_the_messaging_key_was_refused, tx.engineResult))
    }
    return c.rotatePrekey(Messaging.nowS().toLong())
}
