package xts.app

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonObject
import xts.node.AccountState
import xts.sign.SignRequest
import xts.tx.Destination
import xts.tx.Sender
import xts.vault.Vault
import wallet.app.*

/**
 * Checks [wallet] and, for payments, the destination on the ledger. Problems
 * that must stop signing go to [block], ones the user should know about go to
 * [warn].
 */
suspend fun checkWalletAndDestination(tx: JsonObject, request: SignRequest,
    wallet: Vault.Wallet, block: MutableList<String>, warn: MutableList<String>) {
    val reader = Chain.reader!!
    val account = reader.read(wallet.address)
    if (account !is AccountState.Active)
        block.add(tr(R.string.sign_x_isn_t_activated_yet_so, wallet.name))

    val dest = (tx["Destination"] as? JsonPrimitive)?.content
    if (request.type != "Payment" || dest == null) return

    if (dest == wallet.address && tx["SendMax"] == null)
        block.add(tr(R.string.sign_this_would_pay_the_wallet_itself))
    when (val target = Sender(Chain.node!!).destination(dest, Chain.reader!!.reserve().baseDrops)) {
        is Destination.Exists ->
            if (target.requiresTag && tx["DestinationTag"] == null)
                block.add(tr(R.string.sign_the_receiving_address_needs_a_destination))

        is Destination.NotActivated ->
            warn.add(tr(R.string.sign_the_receiving_address_isn_t_activated))
    }
    // A payment to a known exchange without a destination tag
    if (tx["DestinationTag"] == null)
        Chain.exchangeName(dest)?.let {
            warn.add(tr(R.string.sign_the_receiving_address_belongs_to_x, it))
        }

    // Flag a payment of at least half the available balance
    val amount = (tx["Amount"] as? JsonPrimitive)?.content?.toLongOrNull()
    if (account is AccountState.Active && amount != null && amount * 2 >= account.availableDrops) {
        warn.add(tr(R.string.sign_this_is_a_large_payment_at, wallet.name))
    }
}
