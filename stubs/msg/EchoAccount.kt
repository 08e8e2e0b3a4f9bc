// Stand-in for the messaging echo account (wallet.app.MsgNet.ECHO_ADDRESS): it answers each message sent to it with the same text.
package stubs.msg

import alneza.Client
import alneza.Crypto
import alneza.Ledger
import alneza.Settings
import alneza.Xrpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import stubs.node.Codec
import stubs.node.Keys
import stubs.node.RpcError
import stubs.node.XrplNodeStub
import stubs.node.obj
import java.security.SecureRandom

/**
 * The echo account [address] on [node]. Like a wallet with a separate messaging account, it and a messaging account of its
 * own point at each other (AccountSet WalletLocator "XTSM" 01 + account id); the messaging account publishes its key, reads
 * the drop boxes of [settings] and sends every message it can open back to its sender.
 */
class EchoAccount(private val node: XrplNodeStub, val address: String, settings: Settings) {
    private val wallet = Xrpl.Wallet.generate()
    private val rpc = object : Ledger.Rpc {
        override suspend fun request(method: String, params: JsonObject): JsonObject =
            try { node.request(method, params) } catch (e: RpcError) { throw Ledger.RpcError(e.message ?: e.error, e.error) }
    }
    private val client = Client(Crypto.Identity(ByteArray(32).also { SecureRandom().nextBytes(it) }.toUByteArray()), wallet, rpc, settings)
    private val scope = CoroutineScope(Dispatchers.IO)

    private fun locator(to: String) = "5854534D01" + Codec.hex(Keys.accountId(to)) + "00".repeat(7)

    fun start() {
        node.fund(address)
        node.fund(wallet.address)
        for ((from, to) in listOf(address to wallet.address, wallet.address to address))
            node.applyAs(obj("TransactionType" to "AccountSet", "Account" to from, "WalletLocator" to locator(to)))
        check(runBlocking { client.publishIdentity() }.accepted) { "the echo account's key was refused" }
        scope.launch {
            // It answers while its node serves.
            while (isActive && node.serving) {
                try { for (m in client.receive()) client.send(m.sender, m.asText) } catch (e: Ledger.RpcError) {}
                delay(200)
            }
        }
    }

    fun stop() = scope.cancel()
}
