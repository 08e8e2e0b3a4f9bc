/*
 * Lists the three secret kinds in a fixed order. getEntries returns one EnumEntries built once
 * from values().
 */
package xts.scan;

import kotlin.enums.EnumEntries;

import kotlin.enums.EnumEntriesKt;

public enum SecretType {
    FAMILY_SEED,
    PRIVATE_KEY,
    MNEMONIC;

    private static final EnumEntries<SecretType> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<SecretType> getEntries() {
        return $ENTRIES;
    }
}
