/*
 * Reduces a TextWatcher to one callback given the full text after each edit.
 */
package xts.app

import android.text.Editable
import android.text.TextWatcher

/**
 * A [TextWatcher] that forwards every edit into [onChange].
 */
class PrivateTextWatcher(private val onChange: (String) -> Unit) : TextWatcher {
  override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

  override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

  override fun afterTextChanged(s: Editable?) {
    // A null Editable is passed on as empty text.
    onChange(s?.toString() ?: "")
  }
}
