package xts.app

import xts.msg.MsgStore
import xts.msg.TransferBundle
import wallet.app.*

/**
 * The setup's seed and payer address are passed with the current time in whole seconds.
 */
fun importBundle(bytes: ByteArray, setup: MsgStore.Setup) =
    TransferBundle.import(bytes, setup.identitySeed, setup.payerAddress, Messaging.nowS().toLong())
