/*
 * Holds a 320 by 240 preview size, a per-instance RepeatingStreamConstraintForVideoRecordingQuirk
 * fetched by class, and a shared E.d_2 built with false.
 */
package camera.quirks;

import android.util.Size;

import androidx.camera.camera2.internal.compat.quirk.RepeatingStreamConstraintForVideoRecordingQuirk;

/** Default preview size and the repeating-stream quirk for video recording. */
public final class PreviewDefaults {
    /**
     * Static and immutable, so every caller shares this one 320 by 240 size.
     */
    public static final Size previewSize = new Size(320, 240);
    public final RepeatingStreamConstraintForVideoRecordingQuirk repeatingStreamQuirk = (RepeatingStreamConstraintForVideoRecordingQuirk) x.a_2.a.b(RepeatingStreamConstraintForVideoRecordingQuirk.class);
    public static final E.d_2 defaultConfig = new E.d_2(false);
}
