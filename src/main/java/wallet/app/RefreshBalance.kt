package wallet.app

/** Refreshes the token values of the address. */
internal suspend fun refreshBalance(address: String) =
    TokenValues.refresh(address)
