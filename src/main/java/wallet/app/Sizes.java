/*
 * Reads the current Configuration from the composition and classifies the screen width against
 * fixed breakpoints through a single shared instance.
 */
package wallet.app;

import android.content.res.Configuration;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ProvidableCompositionLocal;
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt;

public final class Sizes {
    public static final int $stable = 0;
    public static final Sizes INSTANCE = new Sizes();

    private Sizes() {
    }

    public final boolean tablet(Composer composer, int i) {
        ProvidableCompositionLocal<Configuration> local = AndroidCompositionLocals_androidKt.getLocalConfiguration();
        // Widths of 600 dp or more count; e.g. 800 dp yields true here but false from
        // threeColumns, which needs 1100.
        return composer.consume(local).screenWidthDp >= 600;
    }

    public final boolean threeColumns(Composer composer, int i) {
        ProvidableCompositionLocal<Configuration> local = AndroidCompositionLocals_androidKt.getLocalConfiguration();
        return composer.consume(local).screenWidthDp >= 1100;
    }
}
