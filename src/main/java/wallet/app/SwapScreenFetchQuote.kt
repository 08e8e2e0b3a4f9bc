package wallet.app

/**
 * Passes both assets through in the same order; keep from first.
 */
private suspend fun swapScreenFetchQuote(from: SwapAsset, to: SwapAsset) =
    fetchQuote(from, to)
