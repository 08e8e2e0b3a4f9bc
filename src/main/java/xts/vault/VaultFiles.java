package xts.vault;

import java.util.List;

/** Storage for the vault's files: read, write whole, list, delete. */
public interface VaultFiles {
    byte[] read(String name);
    /**
     * Writes the whole file at once, replacing any previous content.
     */
    void write(String name, byte[] data);
    List<String> list();
    void delete(String name);
}
