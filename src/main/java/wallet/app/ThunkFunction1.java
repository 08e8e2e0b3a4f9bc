/*
 * Stores three untyped values and a kind, and turns a single incoming value into a call to one of
 * nine handlers across updater, settings, chat, secret entry, signing, UI and vault code. Each
 * branch casts owner, payload, state and the argument to the types its target needs, so all of
 * them must match the kind. Two constructors take different parameter orders but fill the same
 * three fields.
 */
package wallet.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;
import java.util.List;

import activity.ActivityResultLauncher;
import async.CoroutineScope;
import functions.ActionCallback;
import functions.ValueAction;
import runtime.ActionScope;
import runtime.StateHolder;
import ui.ContextHolder;
import ui.SecretHolder;

import xts.sign.SignRequest;
import xts.vault.Vault;

public final class ThunkFunction1 implements ValueAction {
  // Selects which call invoke() makes.
  public final int kind;
  public final Object owner;
  public final Object state;
  public final Object payload;

  /**
   * Takes kind first and a typed StateHolder last, whereas the other constructor takes kind last
   * and leaves state untyped.
   */
  public ThunkFunction1(int kind, Object owner, Object payload, StateHolder state) {
    this.kind = kind;
    this.owner = owner;
    this.state = state;
    this.payload = payload;
  }

  public ThunkFunction1(Object owner, Object payload, Object state, int kind) {
    this.kind = kind;
    this.owner = owner;
    this.payload = payload;
    this.state = state;
  }

  @Override
  public final Object invoke(Object value) {
     // The argument order differs by branch. Kinds 1, 2, 7 and the default pass state second and
     // payload third, while kinds 0 and 3 to 6 pass payload before state.
     switch (this.kind) {
        case 0:
           // value is cast to Long here, so a null unboxes to a NullPointerException and an
           // Integer argument throws ClassCastException.
           return UpdaterKt$UpdatesCard$1$3$1$1$got$1.launchProgress((CoroutineScope)this.owner, (Updater.Info)this.payload, (StateHolder)this.state, (Long)value);
        case 1:
           return MainActivity.storeSetting((SharedPreferences)this.owner, (StateHolder)this.state, (ContextHolder)this.payload, (String)value);
        case 2:
           return MessagesKt.chatFileHandler((File)this.owner, (StateHolder)this.state, (StateHolder)this.payload, (Boolean)value);
        case 3:
           return MessagesKt.chatLinkHandler((ActivityResultLauncher)this.owner, (Uri)this.payload, (StateHolder)this.state, (Boolean)value);
        case 4:
           // value must be a boxed Character.
           return SecretEntryKt.typeRowDigit((SecretHolder)this.owner, (List)this.payload, (ActionScope)this.state, (Character)value);
        case 5:
           return SignScreensKt.onHashesSigned((Context)this.owner, (SignRequest)this.payload, (Vault.Wallet)this.state, (List)value);
        case 6:
           return UiKt.runWithContext((String)this.owner, (ActionCallback)this.payload, (ValueAction)this.state, (Context)value);
        case 7:
           return VaultMoveKt.handleReceivedUri((Context)this.owner, (StateHolder)this.state, (StateHolder)this.payload, (Uri)value);
        default:
           return VaultScreenKt.cameraRow((androidx.fragment.app.z)this.owner, (StateHolder)this.state, (StateHolder)this.payload, (Context)value);
     }
   }
}
