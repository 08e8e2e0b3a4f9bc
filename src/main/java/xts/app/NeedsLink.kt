/*
 * Resolves the wallet's address forward through a link resolver built on the given node.
 */
package xts.app

import xts.msg.Link
import xts.node.WsNode
import xts.vault.Vault

private suspend fun needsLink(node: WsNode, wallet: Vault.Wallet) =
    Link.Resolver(node).forward(wallet.address)
