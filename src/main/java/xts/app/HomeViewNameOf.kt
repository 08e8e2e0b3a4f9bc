package xts.app

/**
 * Bound method reference; this activity instance is captured for every call.
 */
fun homeViewNameOf(activity: MainActivity): (String) -> String = activity::nameOf
