package wallet.app

// Hands on an already built transaction, rethrowing a failed build.
internal suspend fun swapScreenStepPass2(tx: Result<Any?>) = tx.getOrThrow()
