/*
 * Drives the token clean-up, Add token, NFT and export screens against `node`. Each test first
 * builds ledger state by applying raw JSON transactions, then walks the screen with clicks,
 * awaited texts and a typed password. Finally it reads the outcome back from `node.ledger` (trust
 * lines, owner counts, NFTs) or from the file the screen wrote. `issue` builds the trust line most
 * tests start from. `sign` is the shared last step of every signed action.
 */
package wallet.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.faucet.Faucet
import stubs.node.nfts
import xts.node.Network

/**
 * Token clean-up (return to the issuer, reserve figures, a dropped connection), Add token's checks, an NFT's offers, and exporting
 * one year, through their screens.
 */
@RunWith(RobolectricTestRunner::class)
class TokenNftExportScreensTest : OnNodeStandIn(listOf(stubs.http.donations)) {
    /**
     * Takes the last node with that text, so when a label shows more than once the later match is
     * pressed. It is scrolled into view first so the click lands. With `substring` true a row is
     * found by its start alone, as with "EUR 5 · ", whatever follows the dot.
     */
    private fun click(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).onLast().performScrollTo().performClick()
    /**
     * Waits for the password prompt, types `pw`, then presses `label` again, the same text as the
     * action that opened the prompt; `click` picks the last node with that text.
     */
    private fun sign(label: String) {
        await(tr(R.string.mainactivity_password))
        rule.onNodeWithText(tr(R.string.mainactivity_password)).performTextInput(pw)
        click(label)
    }

    /** A new issuer (rippling on) of [code], whose tokens the wallet trusts as the app's TrustSet does (No Ripple set). */
    private fun issue(code: String, amount: String): String {
        // Only the address is kept from the new wallet; funding it on this node is a separate
        // step.
        val (issuer, _) = Faucet.newWallet()
        node.fund(issuer)
        apply("""{"TransactionType":"AccountSet","Account":"$issuer","SetFlag":8}""")
        apply("""{"TransactionType":"TrustSet","Account":"${w.address}","Flags":131072,"LimitAmount":{"currency":"$code","issuer":"$issuer","value":"1000"}}""")
        // With amount "0" no payment is sent, leaving an empty line that still adds one to the
        // wallet's owner count, which the reserve tests rely on.
        if (amount != "0") apply("""{"TransactionType":"Payment","Account":"$issuer","Destination":"${w.address}","Amount":{"currency":"$code","issuer":"$issuer","value":"$amount"}}""")
        return issuer
    }

    @Test
    fun cleanupSendsARefusedLineBackToItsIssuerAndRemovesItUnderTheWalletsDefaultRipple() {
        // Sets on the wallet itself the same AccountSet flag that `issue` sets on each issuer,
        // before the line is made, so the line is created under that default.
        apply("""{"TransactionType":"AccountSet","Account":"${w.address}","SetFlag":8}""")
        val issuer = issue("EUR", "5")
        // A frozen token is one the donation service refuses.
        apply("""{"TransactionType":"AccountSet","Account":"$issuer","SetFlag":7}""")
        Chain.choose(ctx, Network.MAINNET)
        show { CleanupScreen(vault, w.id) {} }
        await(tr(R.string.token_burn_send_back_to_the_issuers))
        // Ticks the EUR row, matched by its code and balance of 5.
        click("EUR 5 · ", substring = true)
        click(tr(R.string.label_clean_up))
        sign(tr(R.string.label_clean_up))
        await(tr(R.string.token_done_the_reserve_those_tokens_held))
        // Both checks together show the tokens went back and the line was removed: no EUR line is
        // left and the wallet owns nothing.
        assertNull(node.ledger.line(w.address, issuer, "EUR"))
        assertEquals(0L, node.ledger.owners(w.address))
    }

    @Test
    fun cleanupCountsTheReserveFromTheLedgerAndTellsADroppedConnectionFromALedgerFailure() {
        // Two empty lines, USD and EUR, so the wallet holds two owner reserves.
        val usd = issue("USD", "0")
        issue("EUR", "0")
        show { CleanupScreen(vault, w.id) {} }
        // Two lines at the server's per-line reserve of 0.2 XRP; one ticked frees one share.
        await("0.4 XRP")
        click("USD 0 · ", substring = true)
        // One ticked line of the two frees 0.2 XRP, half of the 0.4 XRP total shown before.
        await(tr(R.string.token_removing_x_frees_0_2_xrp_2, "USD", "0.2 XRP"))
        click(tr(R.string.label_clean_up))
        // The node is stopped after the clean-up is confirmed but before signing, so the
        // submission cannot reach it.
        node.stop()
        sign(tr(R.string.label_clean_up))
        val dropped = tr(R.string.token_the_connection_dropped_check_history_before)
        rule.waitUntil(45_000) { rule.onAllNodesWithText(dropped).fetchSemanticsNodes().isNotEmpty() }
        // The USD line must still be on the ledger, since nothing was applied while the node was
        // down.
        assertNotNull(node.ledger.line(w.address, usd, "USD"))
    }

    @Test
    fun addTokenRefusesALineAlreadyHeldAndOneTheReserveCannotCover() {
        val held = issue("USD", "0")
        val (other, _) = Faucet.newWallet()
        node.fund(other)
        // Leaves the wallet its current reserve plus 100,000 drops. That is less than the 0.2 XRP
        // (200,000 drops) one more line needs, per the reserve the clean-up test reads.
        val left = node.ledger.reserve(node.ledger.owners(w.address)) + 100_000
        // Pays away the balance minus `left`. For example, a balance of 50,000,000 drops with
        // `left` at 10,100,000 sends 39,900,000.
        apply("""{"TransactionType":"Payment","Account":"${w.address}","Destination":"$other","Amount":"${node.ledger.drops(w.address) - left}"}""")
        show { AddTokenScreen(vault, w.id) {} }
        rule.onNodeWithText(tr(R.string.token_token_code_e_g_usd_solo)).performTextInput("USD")
        rule.onNodeWithText(tr(R.string.token_issuer_address)).performTextInput(held)
        click(tr(R.string.label_next))
        // `held` is the issuer of the wallet's existing USD line, so the screen refuses the pair
        // before any reserve check.
        await(tr(R.string.token_this_wallet_already_has_that_token))
        // Keeps the code USD and swaps the issuer field to `other`, which the wallet does not
        // trust; this time the low balance is what stops it.
        rule.onNodeWithText(held).performTextReplacement(other)
        click(tr(R.string.label_next))
        await(tr(R.string.token_not_enough_xrp_adding_a_token))
    }

    @Test
    fun nftIsOfferedForAPriceAndSoldToABuyOffer() {
        val (buyer, _) = Faucet.newWallet()
        node.fund(buyer)
        apply("""{"TransactionType":"NFTokenMint","Account":"${w.address}","NFTokenTaxon":1,"Flags":8}""")
        // `single()` also checks that the mint left exactly one NFT with the wallet.
        val id = node.ledger.nfts(w.address).single()["NFTokenID"]!!.jsonPrimitive.content
        // A buy offer of 5,000,000 drops from `buyer`, shown as "5 XRP" when the NFT is opened.
        apply("""{"TransactionType":"NFTokenCreateOffer","Account":"$buyer","Owner":"${w.address}","NFTokenID":"$id","Amount":"5000000"}""")
        show { NftsScreen(vault, w.id) {} }
        await(tr(R.string.nft_about))
        click(tr(R.string.nft_about))
        await("5 XRP")
        // The price field is matched by its label and by being editable, so plain text reading
        // "Price" elsewhere is not picked.
        rule.onNode(hasText(tr(R.string.label_price)) and hasSetTextAction()).performTextInput("7")
        click(tr(R.string.nft_sell))
        sign(tr(R.string.nft_sell))
        await(tr(R.string.nft_on_sale))
        click(tr(R.string.label_done))
        click(tr(R.string.nft_about))
        await("7 XRP")
        click(tr(R.string.nft_accept))
        sign(tr(R.string.nft_accept))
        await(tr(R.string.nft_sold))
        // The minted NFT now belongs to `buyer`, so accepting the buy offer moved it.
        assertEquals(listOf(id), node.ledger.nfts(buyer).map { it["NFTokenID"]!!.jsonPrimitive.content })
    }

    @Test
    fun exportOfOneYearHoldsThatYearsRowsOnly() {
        val (friend, _) = Faucet.newWallet()
        node.fund(friend)
        // The last full calendar year, counted in UTC so the export's year boundaries match.
        val year = LocalDate.now(ZoneOffset.UTC).year - 1
        // Payments of 2, 3 and 4 XRP, in the year before, in that year and now.
        for ((xrp, y) in listOf(2 to year - 1, 3 to year, 4 to null)) {
            // Shifts the ledger's clock so each close time falls on 1 July of `y` at midnight UTC,
            // as seconds from now. Null resets the shift to 0, so the 4 XRP payment closes now and
            // the shift is left at 0 after the loop.
            node.ledger.timeShift = y?.let { LocalDate.of(it, 7, 1).atStartOfDay().toEpochSecond(ZoneOffset.UTC) - System.currentTimeMillis() / 1000 } ?: 0
            // Appending six zeros turns whole XRP into drops, so 3 becomes "3000000".
            apply("""{"TransactionType":"Payment","Account":"$friend","Destination":"${w.address}","Amount":"${xrp}000000"}""")
        }
        show { ExportScreen(vault, w.id, { null }) {} }
        click(tr(R.string.export_fy_x, year.toString()))
        click(tr(R.string.export_make))
        await(tr(R.string.export_saved))
        // Blank lines are dropped, then the first remaining line, the header, so only payment rows
        // are counted.
        val rows = File(ctx.cacheDir, "exports/xts-devnet-${w.address}-fy$year.csv").readLines().filter { it.isNotEmpty() }.drop(1)
        assertEquals(1, rows.size)
        // The one row holds amount "3" in XRP: only the payment dated inside `year` is exported.
        assertTrue(rows.single().contains("\"3\",\"XRP\""))
    }
}
