package xts.tx

import kotlinx.serialization.json.JsonObject

/** A signed tx: the transaction, its signed blob (hex), and its hash (hex). */
class SignedTx(val tx: JsonObject, val blobHex: String, val hashHex: String)
