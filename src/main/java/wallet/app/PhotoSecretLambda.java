/*
 * Binds an int and an s0.U_2 so that a no-argument invoke calls PhotoEditorKt.setBrushSize when
 * kind is 0 and SecretEntryKt.selectRow for any other kind, passing the same two values either
 * way.
 */
package wallet.app;

public final class PhotoSecretLambda implements m3.a_2 {
    public final int kind;
    public final int value;
    public final s0.U_2 info;
    public PhotoSecretLambda(final int value, final s0.U_2 info, final int kind) {
        this.kind = kind;
        this.value = value;
        this.info = info;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            default: {
                return SecretEntryKt.selectRow(this.value, this.info);
            }
            case 0: {
                return PhotoEditorKt.setBrushSize(this.value, this.info);
            }
        }
    }
}
