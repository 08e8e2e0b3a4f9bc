package wallet.app

/** Refreshes the token values of the address. */
private suspend fun refreshBalance(address: String) =
    TokenValues.refresh(address)
