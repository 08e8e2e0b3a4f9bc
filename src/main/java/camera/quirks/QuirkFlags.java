/*
 * Reads three device quirks once at construction and keeps them as flags. closeSurfaces later uses
 * those flags to decide whether to call a() on every deferrable surface in a list and log one
 * message. The flags never change after the constructor, so the decision is fixed per instance.
 */
package camera.quirks;

import D.P_2;
import D.r0_2;

import androidx.camera.camera2.internal.compat.quirk.ConfigureSurfaceToSecondarySessionFailQuirk;
import androidx.camera.camera2.internal.compat.quirk.PreviewOrientationIncorrectQuirk;
import androidx.camera.camera2.internal.compat.quirk.TextureViewIsClosedQuirk;

import java.util.ArrayList;

/** Device quirks that require deferrable surfaces to be closed explicitly. */
public final class QuirkFlags {
    public final boolean textureViewClosed;
    public final boolean previewOrientationIncorrect;
    public final boolean secondarySessionFail;

    public QuirkFlags(r0_2 quirks, r0_2 quirks2) {
        // This flag comes from the second quirk set, while the other two come from the first, so
        // callers must pass the sets in this order.
        this.textureViewClosed = quirks2.a(TextureViewIsClosedQuirk.class);
        this.previewOrientationIncorrect = quirks.a(PreviewOrientationIncorrectQuirk.class);
        this.secondarySessionFail = quirks.a(ConfigureSurfaceToSecondarySessionFailQuirk.class);
    }

    /** Closes the given surfaces when any of the quirks is present. */
    public final void closeSurfaces(ArrayList surfaces) {
        // With no quirk set, or a null list, nothing is closed or logged. An empty list still logs
        // the message once.
        if ((this.textureViewClosed || this.previewOrientationIncorrect || this.secondarySessionFail) && surfaces != null) {
            for (P_2 surface : (ArrayList<P_2>) surfaces) {
                surface.a();
            }
            o3.a_2.n("ForceCloseDeferrableSurface", "deferrableSurface closed");
        }
    }
}
