package xts.i18n

/**
 * Lookup for user-facing words that the core would otherwise hard-code in
 * English. The platform installs a real one; the default finds nothing, so
 * the English text is used and the app stays fully functional, just
 * untranslated.
 */
object Words {
    var lookup: (key: String) -> String? = { null }

    /**
     * Looks up [key], falling back to [english] when the lookup has nothing or
     * fails, and substitutes [args] into the template, positionally.
     * Templates are written with `%1$s`, `%2$s`, … (1-based argument numbers)
     * and an optional `%%` for a literal percent. A placeholder without a
     * matching argument becomes empty; `%%` stays `%%` when no arguments were
     * given. Arguments are inserted in one pass and never rescanned, so they
     * can carry any characters without being mistaken for a placeholder.
     */
    fun t(key: String, english: String, vararg args: Any?): String {
        // A throwing lookup counts as a miss, so the English text is still returned.
        val format = (try { lookup(key) } catch (e: Exception) { null }) ?: english
        return format.replace(Regex("""%(\d+)\${'$'}s|%%""")) { m ->
            val which = m.groups[1]?.value?.toIntOrNull()
                ?: return@replace if (args.isEmpty()) "%%" else "%"
            // Numbers are 1-based, so `%1$s` takes args[0]; `%0$s`, a number past the last
            // argument or a null argument all become empty.
            args.getOrNull(which - 1)?.toString() ?: ""
        }
    }
}
