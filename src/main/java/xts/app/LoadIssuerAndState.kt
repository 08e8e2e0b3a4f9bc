package xts.app

import xts.node.AccountState
import xts.node.Accounts
import xts.node.NodeError
import xts.node.params
import xts.tx.IssuerInfo
import xts.tx.TokenReader
import xts.vault.Vault
import wallet.app.*

/**
 * Makes blocking node calls, so callers run it on Dispatchers.IO. The Boolean says whether dest
 * holds a line for currency.
 */
internal suspend fun loadIssuerAndState(
    issuer: String,
    wallet: Vault.Wallet,
    dest: String,
    currency: String,
): Triple<IssuerInfo, AccountState, Boolean> {
    val node = Chain.node!!
    val issuerInfo = TokenReader(node).issuer(issuer)
    val state = Chain.reader!!.read(wallet.address)
    // A send to the issuer itself counts as having the line.
    val destHasLine = dest == issuer || try {
        // Only the validated ledger counts. A line still pending does not.
        val lines = node.request("account_lines", params(
            "account" to dest, "peer" to issuer, "ledger_index" to "validated",
        ))
        // The peer filter already limits lines to this issuer, so matching the code is enough.
        Accounts.tokens(lines).first.any { it.code == currency }
    } catch (e: NodeError) {
        // An account the node doesn't know has no lines.
        if (e.code != "actNotFound") throw e
        false
    }
    return Triple(issuerInfo, state, destHasLine)
}
