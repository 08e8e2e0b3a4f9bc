/*
 * Two private composables draw the address book's search hint text and a search icon, both in the
 * muted color.
 */
package wallet.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@Composable
private fun composeSearchHint() {
    Text(tr(R.string.addressbook_search_name_address_or_tag), color = muted)
}

@Composable
private fun composeSearchIcon() {
    Glyph(Ico.search, muted, 18.dp)
}
