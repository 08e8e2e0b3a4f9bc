/*
 * Binds a FileVault, a FileVault.Entry and an index, then on a two-argument invoke picks one of
 * six VaultScreenKt functions by mode. It calls that function with the vault, entry, index and the
 * cast s0.m_2 and int arguments. Every branch passes the same values in the same order and only
 * the target differs, so a new mode needs its own case placed before default.
 */
package wallet.app;

import m3.e_2;

import xts.vault.FileVault;

public final class VaultEntryHandler implements e_2 {
    public final FileVault.Entry entry;
    public final FileVault vault;
    public final int index;
    public final int mode;

    /**
     * Vault comes before entry and mode is last, so (vault, entry, 3, 4) sets index 3 and mode 4,
     * which selects imageRow.
     */
    public VaultEntryHandler(FileVault vault, FileVault.Entry entry, int index, int mode) {
        this.mode = mode;
        this.vault = vault;
        this.entry = entry;
        this.index = index;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        int mode = this.mode;
        s0.m_2 composer = (s0.m_2) first;
        // Unboxing throws NullPointerException for a null second argument and ClassCastException
        // for a non-Integer.
        int changed = (int) second;
        switch (mode) {
            case 0:
                FileVault.Entry entry = this.entry;
                int index = this.index;
                return VaultScreenKt.entryRow(this.vault, entry, index, composer, changed);
            case 1:
                FileVault.Entry entry1 = this.entry;
                int index1 = this.index;
                return VaultScreenKt.entryCard(this.vault, entry1, index1, composer, changed);
            case 2:
                FileVault.Entry entry2 = this.entry;
                int index2 = this.index;
                return VaultScreenKt.pdfRow(this.vault, entry2, index2, composer, changed);
            case 3:
                FileVault.Entry entry3 = this.entry;
                int index3 = this.index;
                return VaultScreenKt.entryTile(this.vault, entry3, index3, composer, changed);
            case 4:
                FileVault.Entry entry4 = this.entry;
                int index4 = this.index;
                return VaultScreenKt.imageRow(this.vault, entry4, index4, composer, changed);
            // Modes 5 and above, and negative modes, all reach imageCard.
            default:
                FileVault.Entry entry5 = this.entry;
                int index5 = this.index;
                return VaultScreenKt.imageCard(this.vault, entry5, index5, composer, changed);
        }
    }
}
