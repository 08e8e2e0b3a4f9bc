package wallet.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
private fun ColumnScope.composePage() {
    // composePanel is a ColumnScope extension, so it needs a ColumnScope receiver in scope here.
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
    // Muted rather than link color, so this ranks below the create and import actions.
    Text(tr(R.string.home_manage_wallets), color = muted)
}
