package xts.vault;

/** Device-bound sealing of data under a named key alias. */
public interface DeviceLayer {

    byte[] seal(String alias, byte[] plain);

    /**
     * Reverses seal for the same alias.
     */
    byte[] open(String alias, byte[] sealed);

    void destroy(String alias);
}
