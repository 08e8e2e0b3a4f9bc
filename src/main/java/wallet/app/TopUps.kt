package wallet.app

import xts.node.Entry
import xts.vault.Vault

/** Top-ups: an outgoing Payment into one of my messaging wallets is framed as a wallet top-up. */
internal object TopUps {
    /** Wallets provider. */
    var wallets: () -> List<Vault.Wallet> = { emptyList() }

    /** Name of my wallet whose separate messaging address is [address], or null. */
    fun owner(address: String): String? = try {
        // A wallet whose messaging address is its own address never counts as a top-up target.
        wallets().firstOrNull { it.messagingAddress == address && it.messagingAddress != it.address }?.name
    } catch (e: Exception) {
        // If the provider throws, nothing is treated as a top-up.
        null
    }

    fun isTopUp(e: Entry): Boolean =
        e.type == "Payment" && e.mine && e.incoming == false && e.counterparty?.let(::owner) != null

    /** Reframe an outgoing Payment into a messaging wallet as a wallet top-up. */
    fun label(e: Entry): Entry = e.counterparty?.let { cp ->
        if (e.type != "Payment" || !e.mine || e.incoming != false) return@let e
        val name = owner(cp) ?: return@let e
        // Without an amount the entry stays unlabeled.
        val amt = e.amount?.toString() ?: return@let e
        // The wallet is named only when there is more than one to tell apart.
        e.copy(headline = if (wallets().size > 1) tr(R.string.home_messaging_wallet_top_up_for, amt, name)
                      else tr(R.string.home_messaging_wallet_top_up_x, amt))
    } ?: e
}
