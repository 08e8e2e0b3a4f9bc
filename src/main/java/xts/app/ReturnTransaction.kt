package xts.app

import Q3.w_2

/**
 * Hands back the transaction being signed, unchanged.
 */
fun returnTransaction(tx: w_2): w_2 = tx
