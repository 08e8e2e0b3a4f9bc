/*
 * Holds a text and a target; run passes the text to one of three callbacks picked by kind, casting
 * the target to the type that callback takes.
 */
package wallet.app;

import android.content.ClipboardManager;

/** Runs a clipboard or scanned-text callback, chosen by kind. */
public final class ClipboardRunnable implements Runnable {
    public final String text;
    public final int kind;
    public final Object target;

    public ClipboardRunnable(String text, int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.text = text;
    }

    @Override
    public final void run() {
        String text = this.text;
        Object target = this.target;
        // Kinds 0 and 1 need a ClipboardManager target and any other kind needs an m3.c_2, or the
        // cast throws ClassCastException.
        switch (kind) {
            case 0:
                MoneyKt.clearClipboardIfCopied((ClipboardManager) target, text);
                return;
            case 1:
                VaultScreenKt.copyToClipboard((ClipboardManager) target, text);
                return;
            default:
                QrScanKt.deliverText(text, (m3.c_2) target);
        }
    }
}
