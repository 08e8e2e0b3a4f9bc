/*
 * One-argument callback with four untyped slots whose meaning depends on kind. Seven handlers
 * cover photo-editor input, swap asset selection, a ready Cipher, an export Uri, an enabled flag,
 * a picked Uri and a ready Bitmap. invoke casts the incoming value and each slot to the types its
 * branch expects, then forwards them in a fixed order. Two constructors fix kind to 3 or 4 and
 * type their arguments. The general constructor leaves it to the caller to match slot types to
 * kind.
 */
package wallet.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.util.List;

import javax.crypto.Cipher;

import functions.ActionCallback;
import functions.ValueAction;
import input.EditorInput;
import runtime.StateHolder;
import runtime.ValueHolder;

public final class MultiCallback implements ValueAction {
   // Selects which handler is called.
   public final int kind;
   public final Object $owner;
   public final Object $firstState;
   public final Object $extra;
   public final Object $secondState;

   /**
    * Puts the fragment object in $extra rather than $secondState, matching the order in which case
    * 4 reads the slots.
    */
   public MultiCallback(MainActivity activity, androidx.fragment.app.z fragmentActivity, StateHolder firstState, StateHolder secondState) {
      this.kind = 4;
      this.$owner = activity;
      this.$extra = fragmentActivity;
      this.$firstState = firstState;
      this.$secondState = secondState;
   }

   /**
    * Slots are untyped here, so a mismatch between kind and the stored objects only appears later,
    * as a ClassCastException inside invoke.
    */
   public MultiCallback(Object owner, Object firstState, Object secondState, Object extra, int kind) {
      this.kind = kind;
      this.$owner = owner;
      this.$firstState = firstState;
      this.$secondState = secondState;
      this.$extra = extra;
   }

   /**
    * The Context goes into $extra, and case 3 reads it back from that slot.
    */
   public MultiCallback(D3.c_2 owner, StateHolder firstState, Context context, StateHolder secondState) {
      this.kind = 3;
      this.$owner = owner;
      this.$firstState = firstState;
      this.$extra = context;
      this.$secondState = secondState;
   }

   @Override
   public final Object invoke(Object value) {
      // Kinds 0 to 5 are explicit. A kind of 6, or any other value including a negative one,
      // treats the argument as a Bitmap.
      switch(this.kind) {
      case 0: {
         EditorInput input = (EditorInput)value;
         StateHolder firstState = (StateHolder)this.$firstState;
         StateHolder secondState = (StateHolder)this.$secondState;
         return PhotoEditorKt$PhotoEditor$1$3$1$2.onInput((ValueHolder)this.$owner, firstState, secondState, (StateHolder)this.$extra, input);
      }
      case 1: {
         SwapAsset asset = (SwapAsset)value;
         return SwapScreenKt.selectAsset((List)this.$owner, (StateHolder)this.$firstState, (StateHolder)this.$secondState, (StateHolder)this.$extra, asset);
      }
      case 2: {
         Cipher cipher = (Cipher)value;
         // For kind 2 the slots hold a String owner, a Bio, a String and an ActionCallback, rather
         // than the StateHolders used by the other kinds.
         Bio bio = (Bio)this.$firstState;
         String text = (String)this.$secondState;
         return Bio.onCipherReady((String)this.$owner, bio, text, (ActionCallback)this.$extra, cipher);
      }
      case 3: {
         Uri uri = (Uri)value;
         return ExportScreenKt.onExportUri((D3.c_2)this.$owner, (StateHolder)this.$firstState, (Context)this.$extra, (StateHolder)this.$secondState, uri);
      }
      case 4: {
         // Unboxing a null value throws NullPointerException before setEnabled is called.
         boolean enabled = (Boolean)value;
         StateHolder firstState = (StateHolder)this.$firstState;
         StateHolder secondState = (StateHolder)this.$secondState;
         return MainActivity.setEnabled((MainActivity)this.$owner, (androidx.fragment.app.z)this.$extra, firstState, secondState, enabled);
      }
      case 5: {
         Uri uri = (Uri)value;
         StateHolder firstState = (StateHolder)this.$firstState;
         StateHolder secondState = (StateHolder)this.$secondState;
         return MessagesKt.onUriPicked((Context)this.$owner, firstState, secondState, (StateHolder)this.$extra, uri);
      }
      default: {
         Bitmap bitmap = (Bitmap)value;
         StateHolder firstState = (StateHolder)this.$firstState;
         StateHolder secondState = (StateHolder)this.$secondState;
         return MessagesKt.onBitmapReady((String)this.$owner, firstState, secondState, (StateHolder)this.$extra, bitmap);
      }
      }
   }
}
