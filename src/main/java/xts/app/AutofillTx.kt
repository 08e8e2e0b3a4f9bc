package xts.app

import Q3.w_2
import xts.tx.Sender

/**
 * The sender's autofill result is returned as given, and tx is not changed here.
 */
suspend fun autofillTx(sender: Sender, tx: w_2) = sender.autofill(tx)
