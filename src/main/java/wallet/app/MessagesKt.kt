package wallet.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun ColumnScope.composeAddWalletFirst() {
    Body(tr(R.string.messages_add_a_wallet_first))
}

@Composable
private fun LazyItemScope.composeListSpacer() {
    // Keep in step with composeListGap, which adds the same 8dp gap.
    Spacer(Modifier.height(8.dp))
}

@Composable
private fun RowScope.composeDeleteButton() {
    // The bad color sets the destructive choice apart from Cancel's link color.
    Text(tr(R.string.label_delete), color = bad)
}

@Composable
private fun RowScope.composeCancelButton() {
    Text(tr(R.string.label_cancel), color = link)
}

@Composable
private fun composeTakePictureLabel() {
    Text(tr(R.string.messages_take_a_picture), color = textC)
}

@Composable
private fun LazyItemScope.composeListGap() {
    Spacer(Modifier.height(8.dp))
}

@Composable
private fun composeChooseFileLabel() {
    Text(tr(R.string.messages_choose_a_file), color = textC)
}

@Composable
private fun composeMessageLabel() {
    Text(tr(R.string.label_message), color = muted)
}
