package xts.msg

import alneza.Ledger
import kotlinx.serialization.json.JsonObject
import xts.node.NodeError
import xts.node.NodeLink
import xts.node.NodeOffline

/** Messaging's ledger requests, sent through the app's node connection. */
class NodeRpc(private val node: NodeLink) : Ledger.Rpc {
    override suspend fun request(method: String, params: JsonObject): JsonObject =
        try {
            node.request(method, params)
        } catch (e: NodeError) {
            throw Ledger.RpcError(e.message ?: e.code, e.code)
        } catch (e: NodeOffline) {
            throw Ledger.RpcError(e.message ?: "the node is offline")
        }
}
