package xts.app

import androidx.compose.runtime.MutableState
import xts.vault.FileVault

/** Decodes the entry's text and fills the editor state with it. */
internal fun loadEntry(
  vault: FileVault,
  id: String,
  nameState: MutableState<String>,
  originalState: MutableState<String>,
  textState: MutableState<String>,
) {
  val entry = vault.get(id)
  // Decoded as UTF-8; malformed bytes become replacement characters rather than throwing.
  val text = vault.bytes(id).decodeToString()
  nameState.value = entry.name
  originalState.value = text
  textState.value = text
}
