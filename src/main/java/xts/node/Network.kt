package xts.node

/** The networks the app can connect to, with their node, faucet and explorer endpoints. */
enum class Network(val label: String, val wsUrl: String, val faucetUrl: String?, private val explorer: String) {
    MAINNET("Mainnet", "wss://node.wallet.example", null,
        "https://wallet.example/explorer/tx/"),
    TESTNET("Testnet", "wss://s.altnet.rippletest.net:51233", "https://faucet.altnet.rippletest.net/accounts",
        "https://testnet.xrpl.org/transactions/"),
    DEVNET("Devnet", "wss://s.devnet.rippletest.net:51233", "https://faucet.devnet.rippletest.net/accounts",
        "https://devnet.xrpl.org/transactions/");

    /**
     * The explorer bases end in a slash, so the hash is appended as is.
     */
    fun explorerTx(hash: String) = "$explorer$hash"
    /**
     * Every network but mainnet counts as a test network; only those carry a faucet URL.
     */
    val isTest get() = this != MAINNET
}
