/*
 * Turns ledger JSON responses into Nft and Offer records, and builds unsigned transaction JSON for
 * creating, accepting and cancelling NFT offers. The parsers drop entries that lack an id, index
 * or amount, and fill other missing fields with defaults. Offers returned by the parsers can be
 * passed to accept, and their indexes to cancel. decodeUri turns the hex URI into text, fetchUrl
 * maps that text to an HTTPS address, and meta reads the metadata JSON fetched from that address.
 */
package xts.tx

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/** XLS-20 NFTs: transfers, offers, and metadata resolution. */
object Nfts {
    /**
     * These are bit masks tested against Nft.flags.
     */
    private const val LSF_BURNABLE = 0x01L
    private const val LSF_TRANSFERABLE = 0x08L
    /**
     * This bit is set on offers built by send and sell, and offersToMe requires it on the
     * transactions it scans.
     */
    const val TF_SELL = 1L

    /**
     * transferFeePct is the ledger's TransferFee divided by 1000, so a fee of 5000 becomes 5.0.
     */
    data class Nft(val id: String, val issuer: String, val uri: String?,
        val flags: Long, val transferFeePct: Double, val taxon: Long, val serial: Long) {
        val burnable get() = (flags and LSF_BURNABLE) != 0L
        val transferable get() = (flags and LSF_TRANSFERABLE) != 0L  // false = soulbound
    }

    /**
     * The amount is kept as the raw JSON element, so any amount form passes through to callers
     * unchanged.
     */
    data class Offer(val index: String, val nftId: String, val owner: String,
        val amount: JsonElement, val destination: String?, val expiration: Long?, val sell: Boolean)

    /** Long value of a primitive field, or null when missing or not a number. */
    private fun getLong(o: JsonObject, key: String): Long? = (o[key] as? JsonPrimitive)?.longOrNull

    /** Content of a primitive field, or null when missing or not a primitive. */
    private fun getString(o: JsonObject, key: String): String? = (o[key] as? JsonPrimitive)?.contentOrNull

    /**
     * An entry without NFTokenID is skipped, while other missing fields default to an empty
     * issuer, a null URI, or 0.
     */
    fun parse(page: JsonObject): List<Nft> =
        ((page["account_nfts"] as? JsonArray) ?: emptyList()).mapNotNull { e ->
            val o = e as? JsonObject ?: return@mapNotNull null
            val id = getString(o, "NFTokenID") ?: return@mapNotNull null
            Nft(id, getString(o, "Issuer") ?: "", getString(o, "URI")?.let { decodeUri(it) },
                getLong(o, "Flags") ?: 0, (getLong(o, "TransferFee") ?: 0) / 1000.0,
                getLong(o, "NFTokenTaxon") ?: 0, getLong(o, "nft_serial") ?: 0)
        }

    /**
     * This builds a zero-amount sell offer with a Destination, so only [to] can accept it, which
     * makes it a free transfer.
     */
    fun send(account: String, nftId: String, to: String): JsonObject =
        JsonObject(mapOf(
            "TransactionType" to JsonPrimitive("NFTokenCreateOffer"), "Account" to JsonPrimitive(account),
            "NFTokenID" to JsonPrimitive(nftId), "Amount" to JsonPrimitive("0"),
            "Destination" to JsonPrimitive(to), "Flags" to JsonPrimitive(TF_SELL)))

    /** A sell offer of [nftId] that anyone may accept for [drops] of XRP. */
    fun sell(account: String, nftId: String, drops: Long): JsonObject =
        JsonObject(mapOf(
            "TransactionType" to JsonPrimitive("NFTokenCreateOffer"), "Account" to JsonPrimitive(account),
            "NFTokenID" to JsonPrimitive(nftId), "Amount" to JsonPrimitive(drops.toString()), "Flags" to JsonPrimitive(TF_SELL)))

    /**
     * The sell flag selects which offer field carries the index, so a buy offer passed with
     * sell=true names the wrong field.
     */
    fun accept(account: String, offer: Offer): JsonObject =
        JsonObject(mapOf(
            "TransactionType" to JsonPrimitive("NFTokenAcceptOffer"), "Account" to JsonPrimitive(account),
            (if (offer.sell) "NFTokenSellOffer" else "NFTokenBuyOffer") to JsonPrimitive(offer.index)))

    fun cancel(account: String, offerIndexes: List<String>): JsonObject =
        JsonObject(mapOf(
            "TransactionType" to JsonPrimitive("NFTokenCancelOffer"), "Account" to JsonPrimitive(account),
            "NFTokenOffers" to JsonArray(offerIndexes.map { JsonPrimitive(it) })))

    /**
     * The NFT id is read once from the top level and shared by every offer. The response entries
     * carry no side, so the caller supplies [sell].
     */
    fun offers(answer: JsonObject, sell: Boolean): List<Offer> {
        val nftId = getString(answer, "nft_id") ?: ""
        return ((answer["offers"] as? JsonArray) ?: emptyList()).mapNotNull { e ->
            val o = e as? JsonObject ?: return@mapNotNull null
            val idx = getString(o, "nft_offer_index") ?: return@mapNotNull null
            Offer(idx, nftId, getString(o, "owner") ?: "", o["amount"] ?: return@mapNotNull null,
                getString(o, "destination"), getLong(o, "expiration"), sell)
        }
    }

    /** NFT transfer offers addressed TO [me] (incoming sell offers): scans the given transactions
     *  for successful NFTokenCreateOffer sells with Destination==me and takes the offer's ledger
     *  index from the tx metadata. */
    fun offersToMe(items: List<JsonObject>, me: String): List<Offer> {
        // The transaction is read from "tx" or "tx_json", and the metadata from "meta" or
        // "metaData", so both response shapes are accepted.
        val out = items.mapNotNull { e ->
            val tx = ((e["tx"] ?: e["tx_json"]) as? JsonObject) ?: return@mapNotNull null
            // Only sell-flagged NFTokenCreateOffer transactions whose Destination equals [me] are
            // kept.
            if (getString(tx, "TransactionType") != "NFTokenCreateOffer" ||
                getString(tx, "Destination") != me ||
                ((getLong(tx, "Flags") ?: 0) and TF_SELL) == 0L) return@mapNotNull null
            val meta = ((e["meta"] ?: e["metaData"]) as? JsonObject) ?: return@mapNotNull null
            if (getString(meta, "TransactionResult") != "tesSUCCESS") return@mapNotNull null
            // The transaction itself does not carry the offer's ledger index, so it comes from the
            // first CreatedNode of type NFTokenOffer in the metadata.
            val idx = ((meta["AffectedNodes"] as? JsonArray) ?: emptyList()).firstNotNullOfOrNull { n ->
                (n as? JsonObject)?.get("CreatedNode")?.let { it as? JsonObject }?.let { c ->
                    if (getString(c, "LedgerEntryType") == "NFTokenOffer") getString(c, "LedgerIndex") else null
                }
            } ?: return@mapNotNull null
            Offer(idx, getString(tx, "NFTokenID") ?: "", getString(tx, "Account") ?: "",
                tx["Amount"] ?: JsonPrimitive("0"), me, getLong(tx, "Expiration"), true)
        }
        // When the same offer appears in more than one item, only the first occurrence is kept.
        return out.distinctBy { it.index }
    }

    /** Pending NFT offers for an account (NFTokenOffer ledger objects). */
    fun ownOffers(objects: List<JsonObject>): List<Offer> =
        objects.filter { getString(it, "LedgerEntryType") == "NFTokenOffer" }.mapNotNull { o ->
            val idx = getString(o, "index") ?: return@mapNotNull null
            // Bit 1 of the Flags field is the same mask as TF_SELL, and it sets Offer.sell.
            val flags = getLong(o, "Flags") ?: 0
            Offer(idx, getString(o, "NFTokenID") ?: "", getString(o, "Owner") ?: "",
                o["Amount"] ?: return@mapNotNull null, getString(o, "Destination"),
                getLong(o, "Expiration"), (flags and 1L) != 0L)
        }

    /** URI is hex of UTF-8: decode, and keep the result only when it is non-blank printable ASCII. */
    fun decodeUri(hex: String): String? =
        try {
            // Each pair of hex digits becomes one byte, so "4869" gives "Hi". A non-hex pair
            // throws, and the catch below turns that into null.
            val bytes = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
            val s = String(bytes)
            if (s.isNotBlank() && s.all { it.code in 0x20..0x7e }) s else null
        } catch (e: Exception) { null }

    /** Resolve an NFT URI/CID/URL to a fetchable HTTPS URL via the site's IPFS gateway. */
    fun fetchUrl(uri: String?, site: String = "https://wallet-site.example"): String? {
        val u = uri?.trim() ?: return null
        val cid = when {
            u.startsWith("ipfs://ipfs/", true) -> u.substring(12)
            u.startsWith("ipfs://", true)      -> u.substring(7)
            u.matches(Regex("^(Qm[1-9A-HJ-NP-Za-km-z]{44}|b[a-z2-7]{50,})(/.*)?$")) -> u
            Regex("^https://[^/]+/ipfs/(.+)$", RegexOption.IGNORE_CASE).find(u)?.groupValues?.get(1) != null ->
                Regex("^https://[^/]+/ipfs/(.+)$", RegexOption.IGNORE_CASE).find(u)!!.groupValues[1]
            else -> null
        }
        if (cid != null) return site + "/explorer/api/ipfs/" + cid.trimStart('/')
        // Any other https URL is returned as is, while http and other schemes give null.
        return if (u.startsWith("https://", true)) u else null
    }

    data class Meta(val name: String?, val description: String?, val image: String?, val traits: List<Pair<String, String>>)

    /** Parse fetched NFT metadata JSON. */
    fun meta(o: JsonObject): Meta {
        val rawAttrs = (o["attributes"] as? JsonArray) ?: emptyList()
        val traits = rawAttrs.mapNotNull { a ->
            val ao = a as? JsonObject ?: return@mapNotNull null
            // The key falls back to "name". Attributes with no key or no string value are dropped
            // before the limit of 30 is applied.
            val k = getString(ao, "trait_type") ?: getString(ao, "name") ?: return@mapNotNull null
            val v = getString(ao, "value") ?: return@mapNotNull null
            k.take(40) to v.take(80)
        }.take(30)
        /**
         * The name is cut to 80 characters and the description to 600. The image comes from
         * "image", or from "image_url" when "image" is absent.
         */
        return Meta(
            (getString(o, "name") ?: null)?.take(80),
            (getString(o, "description") ?: null)?.take(600),
            (getString(o, "image") ?: getString(o, "image_url")),
            traits
        )
    }
}
