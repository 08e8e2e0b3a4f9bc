/*
 * Defers one of two option-selection calls and passes code, spec and context through unchanged;
 * selector 0 calls the export variant, and every other selector, not only 1, calls the
 * secret-entry variant.
 */
package wallet.app;

public final class ExportOrEntrySupplier
implements m3.a_2 {
    public final int selector;
    public final int code;
    public final s0.U_2 spec;
    public final s0.X_2 context;

    public ExportOrEntrySupplier(int code, s0.U_2 spec, s0.X_2 context, int selector) {
        this.selector = selector;
        this.code = code;
        this.spec = spec;
        this.context = context;
    }

    @Override
    public final Object invoke() {
        switch (this.selector) {
            case 0: {
                return ExportScreenKt.selectExportOption(this.code, this.spec, this.context);
            }
        }
        return SecretEntryKt.selectEntryOption(this.code, this.spec, this.context);
    }
}
