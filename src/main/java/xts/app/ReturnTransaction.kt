package xts.app

import kotlinx.serialization.json.JsonObject

/**
 * Hands back the transaction being signed, unchanged.
 */
fun returnTransaction(tx: JsonObject): JsonObject = tx
