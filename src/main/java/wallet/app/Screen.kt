/*
 * Names every destination the app can show as one closed set of values: fixed screens are
 * singleton objects, and screens tied to an account or payload are data classes whose constructor
 * fields carry the id and any prefilled inputs.
 */
package wallet.app

import xts.node.PoolAsset

/**
 * Being sealed, a `when` over Screen can be exhaustive without an else branch, and data types
 * compare by value, so two Send(id = "a") instances are equal.
 */
sealed interface Screen {
    data object Home : Screen
    data object Create : Screen
    data object Import : Screen
    data object Settings : Screen
    data object Messages : Screen
    data object AddressBook : Screen
    data object Scan : Screen
    data class Sign(val link: String) : Screen
    data class PayLink(val link: String) : Screen
    data object ChangePasscode : Screen
    data object DeviceCheck : Screen
    data object Vault : Screen
    data class Wallet(val id: String) : Screen
    data class Manage(val id: String, val security: Boolean = false) : Screen
    /**
     * Every field but id has a default, so Send("a") yields empty to, tag and amount and a null
     * plan.
     */
    data class Send(val id: String, val to: String = "", val tag: String = "", val amount: String = "", val plan: String? = null) : Screen
    /**
     * A token is identified by its currency together with its issuer.
     */
    data class SendToken(val id: String, val currency: String, val issuer: String, val to: String = "", val tag: String = "", val amount: String = "", val plan: String? = null) : Screen
    data class Receive(val id: String) : Screen
    data class History(val id: String) : Screen
    data class Token(val id: String, val currency: String, val issuer: String) : Screen
    data class Nfts(val id: String) : Screen
    data class Worth(val id: String) : Screen
    /**
     * Both sides of the swap are optional code and issuer pairs defaulting to null, so Swap(id)
     * alone is valid.
     */
    data class Swap(val id: String, val fromCode: String? = null, val fromIssuer: String? = null, val toCode: String? = null, val toIssuer: String? = null) : Screen
    data class Cleanup(val id: String) : Screen
    data class AddToken(val id: String) : Screen
    data class Pools(val id: String) : Screen
    data class CreatePool(val id: String, val a: PoolAsset, val b: PoolAsset) : Screen
    /**
     * The remove flag defaults to false when omitted.
     */
    data class Liquidity(val id: String, val ammAccount: String, val remove: Boolean = false) : Screen
    data class Escrows(val id: String) : Screen
    data class Recurring(val id: String) : Screen
    data class Export(val id: String) : Screen
    data class DeleteAccount(val id: String) : Screen
}
