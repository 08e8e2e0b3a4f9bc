/*
 * Which vault page shows; Open, Edit and Move carry their entry ids, Edit also starting text.
 */
package wallet.app

/* The vault screen currently shown. */
internal sealed interface VaultView {
  data object List : VaultView
  data object Camera : VaultView
  data class Open(val id: String) : VaultView
  data class Edit(val id: String?, val start: String = "") : VaultView
  data class Move(val ids: kotlin.collections.List<String>) : VaultView
}
