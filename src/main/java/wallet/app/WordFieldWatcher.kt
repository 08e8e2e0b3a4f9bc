/*
 * Watches one EditText and compares the text after each edit with the string stored in the field's
 * tag. It calls onChange only when the two differ, and stores the new text first.
 */
package wallet.app

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

// remembers the current field value on `tag` so redrawing can skip the unchanged
// ones, and hands each real change to `onChange`.
class WordFieldWatcher(
    private val text: EditText,
    private val onChange: (String) -> Unit,
) : TextWatcher {
    override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        // A null Editable counts as empty text, and a tag that isn't a String never matches, so
        // the first edit always reports.
        val value = s?.toString() ?: ""
        if (value != text.getTag() as? String) {
            text.setTag(value)
            onChange(value)
        }
    }
}
