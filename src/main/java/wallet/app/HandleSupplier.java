/*
 * Wraps a single d.h_2 source in a no-argument call chosen by selector: 0 launches the media
 * picker, 1 requests camera permission, 2 launches the file picker, and any other value falls
 * through to listHeader.
 */
package wallet.app;

public final class HandleSupplier
implements m3.a_2 {
    public final int selector;
    public final d.h_2 source;

    public HandleSupplier(d.h_2 source, int selector) {
        this.selector = selector;
        this.source = source;
    }

    @Override
    public final Object invoke() {
        switch (this.selector) {
            case 0: {
                return MessagesKt.launchMediaPicker(this.source);
            }
            case 1: {
                return QrScanKt.requestCameraPermission(this.source);
            }
            case 2: {
                return VaultScreenKt.launchFilePicker(this.source);
            }
        }
        return VaultScreenKt.listHeader(this.source);
    }
}
