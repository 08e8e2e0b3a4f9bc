/*
 * Draws the home screen from the vault's wallet list and hands every choice back through
 * callbacks: onChoose marks a wallet current, onGo opens a screen and onTab switches the bottom
 * tab. HomeScreen draws nothing of its own beyond this page. A set of small private composables
 * supplies the fixed labels and the messaging teaser panel. The public link color is shared with
 * other screens, including the Messages screen.
 */
@file:JvmName("HomeKt")

package wallet.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import xts.vault.Vault
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Colour for tappable text links, here and in Messages.kt.
 */
val link = Color(0xFF5AA9FF)

@Composable
private fun ColumnScope.composePage() {
    Panel {
        composePanel()
    }
}

@Composable
private fun ColumnScope.composePanel() {
    Text(tr(R.string.home_messaging_is_coming), color = textC, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    Body(tr(R.string.home_private_messages_between_xrp_ledger_wallets), muted, 14)
}

@Composable
private fun composeCreateWallet() {
    Text(tr(R.string.home_create_a_new_wallet), color = link)
}

@Composable
private fun composeImportWallet() {
    Text(tr(R.string.addwallet_import_a_wallet), color = link)
}

@Composable
private fun composeManageWallets() {
    Text(tr(R.string.home_manage_wallets), color = muted)
}

/** The wallet list: picking a wallet makes it current and opens it. */
@Composable
fun HomeScreen(vault: Vault, current: String?, onChoose: (String) -> Unit, onTab: (Tab) -> Unit, onGo: (Screen) -> Unit) {
    // The list is read once and re-read only when current changes, so a wallet added or removed
    // elsewhere shows up only when current changes or the screen re-enters composition.
    val wallets = remember(current) { vault.wallets() }
    Page(tr(R.string.lock_xts_wallet), null) {
        // The warning sits above everything else, so it is seen before any wallet is opened.
        if (PlatformKt.looksRooted()) Notice(tr(R.string.home_this_device_looks_rooted_other_apps), Tone.WARN)
        NetworkBadge()
        // With an empty vault the loop below draws nothing, and these two lines take its place.
        if (wallets.isEmpty()) {
            Body(tr(R.string.mainactivity_no_wallets_yet), textC)
            Body(tr(R.string.home_create_a_new_wallet_or_import))
        }
        for (w in wallets) {
            Column(
                Modifier.fillMaxWidth()
                    .background(if (w.id == current) chosen else panel, RoundedCornerShape(12.dp))
                    .clickable { onChoose(w.id); onGo(Screen.Wallet(w.id)) }
                    .padding(14.dp)
            ) {
                Text(w.name, color = textC, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Body(shortAddress(w.address))
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            Column(Modifier.clickable { onGo(Screen.Create) }) { composeCreateWallet() }
            Column(Modifier.clickable { onGo(Screen.Import) }) { composeImportWallet() }
        }
        // Manage needs a wallet id, so the link is shown only once some wallet is current.
        if (current != null) Column(Modifier.clickable { onGo(Screen.Manage(current)) }) { composeManageWallets() }
        Chip(tr(R.string.home_scan_qr_code), Ico.scan) { onGo(Screen.Scan) }
        composePage()
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Chip(tr(R.string.addressbook_address_book)) { onGo(Screen.AddressBook) }
            Chip(tr(R.string.label_messages)) { onTab(Tab.MESSAGES) }
            Chip(tr(R.string.vault_title)) { onTab(Tab.VAULT) }
            Chip(tr(R.string.label_settings)) { onTab(Tab.SETTINGS) }
        }
    }
}
