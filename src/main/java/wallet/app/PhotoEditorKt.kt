package wallet.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Private to this file, so it does not clash with the same-named Cancel in MessagesKt.
 */
@Composable
private fun RowScope.composeCancelButton() {
    Text(tr(R.string.label_cancel), color = muted)
}

@Composable
private fun RowScope.composeAddButton() {
    Text(tr(R.string.label_add), color = link)
}

@Composable
private fun composeAddTextLabel() {
    Text(tr(R.string.photoeditor_add_text), color = textC)
}

@Composable
private fun composeWordsLabel() {
    Text(tr(R.string.label_words), color = muted)
}
