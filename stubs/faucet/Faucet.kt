// Stand-in for the XRPL node (and faucet) for runs on this machine: the test-net faucet's POST /accounts.
package stubs.faucet

import com.ionspin.kotlin.crypto.signature.Signature
import java.security.SecureRandom
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import stubs.node.Keys
import stubs.node.Ledger
import stubs.node.XrplNodeStub

/** Funds the given account, or a new Ed25519 one, with [XRP] XRP, and answers like the public test-net faucet. */
object Faucet {
    const val XRP = 1000L

    fun reply(node: XrplNodeStub, body: String): String {
        val req = if (body.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(body).jsonObject
        val dest = (req["destination"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
        val (address, secret) = if (dest != null) dest to null else newWallet()
        Keys.accountId(address)
        node.fund(address, XRP * Ledger.DROPS)
        val balance = synchronized(node.ledger) { node.ledger.drops(address) } / Ledger.DROPS
        return buildJsonObject {
            put("account", buildJsonObject {
                put("address", address)
                put("classicAddress", address)
                if (secret != null) put("secret", secret)
            })
            put("amount", XRP)
            put("balance", balance)
        }.toString()
    }

    /** A new Ed25519 wallet: its address and its seed ("sEd…"). */
    fun newWallet(): Pair<String, String> {
        val entropy = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val seed = Keys.base58Check(byteArrayOf(0x01, 0xE1.toByte(), 0x4B) + entropy)
        val keys = Signature.seedKeypair(Keys.sha512Half(entropy).toUByteArray())
        val pub = byteArrayOf(0xED.toByte()) + keys.publicKey.toByteArray()
        return Keys.address(Keys.accountIdFor(pub)) to seed
    }
}
