package xts.tx

import Q3.w_2

/** A signed tx: the transaction, its signed blob (hex), and its hash (hex). */
class SignedTx(val tx: w_2, val blobHex: String, val hashHex: String)
