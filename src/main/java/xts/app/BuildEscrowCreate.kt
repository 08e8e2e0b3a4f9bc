package xts.app

import s0.X_2
import v3.x_2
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
    to: X_2,
    finish: X_2,
    tag: X_2,
) =
    if (tok == null)
        /**
         * drops must be non-null for an XRP escrow, as tokAmt must be for a token escrow, or !!
         * throws. Both branches stamp nowUnix() at build time.
         */
        Escrows.create(
            w.address, createEscrowTo(to), drops!!, createEscrowFinish(finish),
            cancelAt, x_2.G0(createEscrowTag(tag)), nowUnix(),
        )
    else
        Escrows.createToken(
            w.address, createEscrowTo(to), tok.code, tok.issuer, tokAmt!!,
            createEscrowFinish(finish), cancelAt,
            x_2.G0(createEscrowTag(tag)), nowUnix(),
        )
