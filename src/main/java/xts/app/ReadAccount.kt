package xts.app

/** Reads the account through the chain's reader. */
suspend fun readAccount(m: String) = Chain.reader!!.read(m)
