/*
 * Thin wrappers that read strings and plurals from Tr.res, so they follow the chosen language and
 * need Tr.init to have run.
 */
@file:JvmName("TrKt")

package wallet.app

// Looks up a string in the chosen language, formatted with args if there are any.
fun tr(id: Int, vararg args: Any?): String {
    if (args.isEmpty()) return Tr.res.getString(id)
    return Tr.res.getString(id, *args)
}

// a plural string in the chosen language, agreeing with the quantity.
fun trp(id: Int, quantity: Int, vararg args: Any?): String =
    Tr.res.getQuantityString(id, quantity, *args)
