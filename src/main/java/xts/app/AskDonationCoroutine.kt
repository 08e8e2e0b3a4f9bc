package xts.app

import xts.node.Token
import wallet.app.*

/**
 * Suspends until Donations.ask returns, and its result is discarded.
 */
suspend fun askDonationCoroutine(token: Token) { Donations.ask(token) }
