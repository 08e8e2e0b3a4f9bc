package xts.app

// Maps every name to null.
private object NullNameFunction : (String) -> Nothing? {
    /**
     * This always returns null, so no account ever gets a name.
     */
    override fun invoke(account: String): Nothing? = null
}
