package xts.app

import wallet.app.*

/** Reads the account through the chain's reader. */
internal suspend fun readAccount(m: String) = Chain.reader!!.read(m)
