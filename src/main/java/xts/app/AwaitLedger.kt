/*
 * Awaits a signed transaction by its hash and ledger limit.
 */
package xts.app

import kotlinx.serialization.json.JsonObject
import xts.tx.Sender
import xts.tx.SignedTx

/**
 * Throws if LastLedgerSequence is absent; surrounding quotes are trimmed before toLong.
 */
suspend fun awaitLedger(sender: Sender, signed: SignedTx, filled: JsonObject) =
    sender.await(signed.hashHex, filled["LastLedgerSequence"]!!.toString().trim('"').toLong())
