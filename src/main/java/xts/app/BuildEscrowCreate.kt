/*
 * Turns the escrow form's state into one escrow-creation transaction. Without a token it passes
 * the drops; with one it passes the token's code, issuer and amount. Both paths read the same
 * destination, finish and tag states, then stamp the current time.
 */
package xts.app

import androidx.compose.runtime.MutableState
import xts.node.Token
import xts.tx.Escrows
import xts.vault.Vault
import java.math.BigDecimal

/** Build one Escrows.create / Escrows.createToken tx from the wallet and
 *  form-state: an XRP escrow without [tok], a token escrow with it. */
suspend fun buildEscrowCreate(
    tok: Token?,
    w: Vault.Wallet,
    drops: Long?,
    cancelAt: Long?,
    tokAmt: BigDecimal?,
    to: MutableState<String>,
    finish: MutableState<Long>,
    tag: MutableState<String>,
) =
    if (tok == null)
        /**
         * A null drops throws here. A tag text that isn't a whole number, such as "12a", is sent
         * as null.
         */
        Escrows.create(
            w.address, createEscrowTo(to), drops!!, createEscrowFinish(finish),
            cancelAt, createEscrowTag(tag).toLongOrNull(), nowUnix(),
        )
    else
        Escrows.createToken(
            w.address, createEscrowTo(to), tok.code, tok.issuer, tokAmt!!,
            createEscrowFinish(finish), cancelAt,
            createEscrowTag(tag).toLongOrNull(), nowUnix(),
        )

private fun createEscrowTo(to: MutableState<String>) = to.value
private fun createEscrowFinish(finish: MutableState<Long>) = finish.value
private fun createEscrowTag(tag: MutableState<String>) = tag.value
/**
 * Milliseconds are cut to whole seconds, so 1500 ms gives 1.
 */
private fun nowUnix(): Long = System.currentTimeMillis() / 1000
