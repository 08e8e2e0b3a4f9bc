package wallet.app

// Hands on an already built transaction, rethrowing a failed build.
internal suspend fun swapScreenStepPass4(tx: Result<Any?>) = tx.getOrThrow()
