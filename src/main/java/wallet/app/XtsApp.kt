package wallet.app

import android.app.Application

class XtsApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Tr.init(this)
        Hosts.init(this)
        alneza.Crypto.init()
        Fiat.init(this)
        // Words zoekt vertalingen op via string-resources met de naam k_<sleutel>;
        // de gevonden ids (0 = niet gevonden) worden bewaard.
        val slots = HashMap<String, Int>()
        xts.i18n.Words.lookup = { key ->
            val id = synchronized(slots) {
                slots.getOrPut(key) { resources.getIdentifier("k_$key", "string", packageName) }
            }
            if (id != 0) Tr.res.getString(id) else null
        }
    }
}
