package xts.scan;

import e3.a_2;

import w2.r_2;

public enum SecretType {
    FAMILY_SEED,
    PRIVATE_KEY,
    MNEMONIC;

    /**
     * Built once from values(), so getEntries returns the same object on every call.
     */
    private static final a_2 $ENTRIES = r_2.S(values());

    public static a_2 getEntries() {
        return $ENTRIES;
    }
}
