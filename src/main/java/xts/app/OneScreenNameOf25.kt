package xts.app

import wallet.app.*

/**
 * Same bound reference as oneScreenNameOf24, over the given activity.
 */
fun oneScreenNameOf25(activity: MainActivity): (String) -> String = activity::nameOf
