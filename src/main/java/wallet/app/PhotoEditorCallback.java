/*
 * Two-argument callback that captures a brush value and six other objects from the photo editor.
 * On each invoke it passes them, together with both call arguments, to PhotoEditorKt.TextOverlay.
 * There is no kind switch, so every call takes the same path with the same captured values.
 */
package wallet.app;

import functions.BinaryFunction;
import runtime.ActionScope;
import runtime.StateHolder;
import ui.ContextHolder;

public final class PhotoEditorCallback implements BinaryFunction {
   public final StateHolder $adView$delegate;
   /**
    * Held as a primitive long and passed through unchanged on every call.
    */
   public final long $brush;
   public final StateHolder $gesture$delegate;
   public final StateHolder $imageBitmap$delegate;
   public final ActionScope $onCancel;
   public final ContextHolder $onDone;
   public final StateHolder $size$delegate;

   public PhotoEditorCallback(long brush, StateHolder imageBitmap, StateHolder size, StateHolder adView, ActionScope onCancel, ContextHolder onDone, StateHolder gesture) {
      this.$imageBitmap$delegate = imageBitmap;
      this.$brush = brush;
      this.$size$delegate = size;
      this.$adView$delegate = adView;
      this.$onCancel = onCancel;
      this.$onDone = onDone;
      this.$gesture$delegate = gesture;
   }

   @Override
   public final Object invoke(Object composer, Object changed) {
      s0.m_2 composerValue = (s0.m_2)composer;
      // A null second argument throws NullPointerException when unboxed.
      int changedFlags = (Integer)changed;
      ContextHolder onDone = this.$onDone;
      StateHolder gesture = this.$gesture$delegate;
      return PhotoEditorKt.TextOverlay(this.$imageBitmap$delegate, this.$brush, this.$size$delegate, this.$adView$delegate, this.$onCancel, onDone, gesture, composerValue, changedFlags);
   }
}
