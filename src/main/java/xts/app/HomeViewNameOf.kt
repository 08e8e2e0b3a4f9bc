package xts.app

import wallet.app.*

/**
 * Bound method reference; this activity instance is captured for every call.
 */
fun homeViewNameOf(activity: MainActivity): (String) -> String = activity::nameOf
