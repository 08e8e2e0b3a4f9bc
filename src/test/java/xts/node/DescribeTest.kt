/*
 * Checks that Describe.entry turns an OfferCreate and its metadata into a one-line headline from
 * this account's point of view. The metadata shows XRP leaving the account and a new USD trust
 * line, so the expected reading is a swap.
 */
package xts.node

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Test

class DescribeTest {
    /**
     * Used as the offer's Account, as the AccountRoot that changes, and as the HighLimit issuer of
     * the new line, which makes this account the high side of that line.
     */
    private val me = "rMeMeMeMeMeMeMeMeMeMeMeMeMeMeMeMeM"
    private val issuer = "rIssuerIssuerIssuerIssuerIssuerIs"

    @Test
    fun anOrderThatBuysATokenWithNoTrustLineYetReadsAsASwap() {
        // The balance falls from 100000000 to 89999988 drops, which is 10000012: the 10 XRP given
        // (TakerGets 10000000) plus the 12-drop Fee. A RippleState balance of -5 means the high
        // side holds 5, so this account ends with 5 USD.
        val item = Json.parseToJsonElement("""{
          "tx": {"TransactionType": "OfferCreate", "Account": "$me", "Fee": "12", "hash": "AB",
                 "TakerGets": "10000000", "TakerPays": {"currency": "USD", "issuer": "$issuer", "value": "5"}},
          "meta": {"TransactionResult": "tesSUCCESS", "AffectedNodes": [
            {"ModifiedNode": {"LedgerEntryType": "AccountRoot",
              "FinalFields": {"Account": "$me", "Balance": "89999988"}, "PreviousFields": {"Balance": "100000000"}}},
            {"CreatedNode": {"LedgerEntryType": "RippleState", "NewFields": {
              "Balance": {"currency": "USD", "issuer": "rrrrrrrrrrrrrrrrrrrrBZbvji", "value": "-5"},
              "LowLimit": {"currency": "USD", "issuer": "$issuer", "value": "0"},
              "HighLimit": {"currency": "USD", "issuer": "$me", "value": "0"}}}}
          ]}
        }""") as JsonObject
        // The headline shows 10 XRP rather than 10.000012, so the fee is not counted in the
        // swapped amount.
        assertEquals("You swapped 10 XRP for 5 USD", Describe.entry(item, me)!!.headline)
    }
}
