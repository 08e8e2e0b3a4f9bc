package xts.app

import wallet.app.*

/**
 * Same bound reference as homeViewNameOf, holding the activity passed in.
 */
fun oneScreenNameOf24(activity: MainActivity): (String) -> String = activity::nameOf
