/*
 * Keeps the app's current language: it stores the user's pick in shared preferences, builds a
 * Resources object for that language and exposes it as res, which the tr helpers read for every
 * string. init must run first, because it captures the application context and does the first
 * load. Setting chosen saves the code and reloads res straight away. The offered list is built
 * lazily on the first load by probing each candidate's resources against English, and a saved
 * choice outside that list falls back to the system resources.
 */
package wallet.app

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import java.util.Locale

// The user's language choice. By default we follow the phone's language; once the
// user picks a language here it takes over, and strings come from that language's
// resources instead.
object Tr {
    /**
     * Only init sets this, and every other member reads it, so using Tr before init throws because
     * the property is still uninitialized.
     */
    private lateinit var app: Context

    /**
     * load replaces this every time it runs, so readers always get the latest choice without
     * holding a reference of their own.
     */
    lateinit var res: Resources

    // the languages we offer, as code -> native name. A language other than English
    // is only listed if its resources really carry a translation (its label_send
    // differs from English), so the picker never offers one we don't ship.
    val languages: List<Pair<String, String>> by lazy {
        availableLanguages()
    }

    // the saved choice as a plain language code, e.g. "ja". A stored "pt-BR" reads as "pt".
    var chosen: String
        get() {
            // A missing key reads as the empty string, which load treats as no choice and so uses
            // the system resources.
            val code = Tr.app.getSharedPreferences("xts-ui", 0).getString("lang", "") ?: ""
            return if (code == "pt-BR") "pt" else code
        }
        set(value) {
            Tr.app.getSharedPreferences("xts-ui", 0).edit().putString("lang", value).apply()
            // Reloading right after saving means the next tr call already uses the new language.
            Tr.load()
        }

    private fun availableLanguages(): List<Pair<String, String>> = buildList {
        // The result keeps this order. For example, if the German label_send text equals the
        // English one, de is simply left out.
        for ((code, name) in listOf(Pair("en", "English"), Pair("ja", "日本語"), Pair("ko", "한국어"), Pair("es", "Español"), Pair("pt", "Português"), Pair("de", "Deutsch"), Pair("fr", "Français"), Pair("id", "Bahasa Indonesia"), Pair("tr", "Türkçe"), Pair("vi", "Tiếng Việt"))) {
            // English is the base, and it can't be compared with itself (we'd get
            // our own string back), so we always offer it as a fallback. Every other
            // language has to actually translate a sentence: we load it and compare
            // it with English.
            val works = code == "en" ||
                resIn(code).getString(R.string.label_send) !=
                resIn("en").getString(R.string.label_send)
            if (works) add(Pair(code, name))
        }
    }

    // the Resources for the chosen language, or the system's if none is set or it isn't offered.
    private fun load() {
        val code = chosen
        // For example, a stored "pt-BR" reads as "pt", matches the Português entry and gets
        // resIn("pt"). A code that isn't offered gets the system resources.
        res = if (code.isNotEmpty() && languages.isNotEmpty() && languages.any { it.first == code })
            resIn(code) else app.getResources()
    }

    // a Resources backed by values-<tag>/, independent of the system language.
    private fun resIn(tag: String): Resources {
        // Works on a copy, so the app's own configuration keeps its locale.
        val config = Configuration(app.getResources().getConfiguration())
        config.setLocale(Locale.forLanguageTag(tag))
        return app.createConfigurationContext(config).getResources()
    }

    // the guide link in the user's own language, so the page arrives translated too.
    fun guideUrl(section: String = "guide"): String {
        val lang = res.getConfiguration().getLocales().get(0).language
        val code = if (lang == "in") "id" else lang  // Android reports Indonesian as "in"
        return "https://wallet-site.example/wallet?lang=$code#$section"
    }

    fun init(context: Context) {
        // The application context outlives any activity passed in, so keeping it here holds no
        // screen in memory.
        app = context.getApplicationContext()
        load()
    }
}
