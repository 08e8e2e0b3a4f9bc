package xts.app

import wallet.app.*

// Resolves a wallet's display name from its id through the activity.
fun appNameOf(receiver: MainActivity): (String) -> String = { id -> receiver.nameOf(id) }
