package wallet.app

import xts.tx.Nfts

/** What the NFT view shows: the held tokens, the offers made to this account,
 *  and this account's own offers. */
internal class NftData(
    val nfts: List<Nfts.Nft>,
    val toMe: List<Nfts.Offer>,
    val mine: List<Nfts.Offer>,
)
