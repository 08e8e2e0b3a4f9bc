package xts.app

import wallet.app.*

// Picks the wallet of a Screen.Wallet destination, then returns home.
fun oneScreenAutoChoose(choose: (String) -> Unit, home: () -> Unit): (Screen) -> Unit =
    { scr -> choose((scr as Screen.Wallet).id); home() }
