package xts.app

import xts.msg.MsgStore
import xts.msg.TransferBundle
import wallet.app.*

/**
 * The export is made with the setup's seed, payer address and current time in seconds.
 */
fun buildBundle(setup: MsgStore.Setup, contents: TransferBundle.Contents) =
    TransferBundle.export(setup.identitySeed, setup.payerAddress, contents, Messaging.nowS().toLong())
