package xts.app

import xts.vault.Vault
import wallet.app.*

// Starts messaging for the current wallet when it is set up for it, otherwise stops messaging.
fun appMessagingSync(current: Vault.Wallet?, activity: MainActivity) {
    // A null wallet also takes the stop branch, not only unconfigured ones.
    if (current != null && Messaging.isSetUp(current.id)) {
        Messaging.start(current, activity.vault)
    } else {
        Messaging.stop()
    }
}
