/*
 * No-argument callback that holds one StateHolder and a kind. On invoke it passes that holder to
 * one of thirty handlers: kinds 0 and 1 go to MainActivity, and every other kind goes to
 * MessagesKt. Nothing else is captured, so each call's behaviour depends only on the shared holder
 * the caller supplied and the handler chosen.
 */
package wallet.app;

import functions.ActionCallback;
import runtime.StateHolder;

public final class MessagesThunk implements ActionCallback {
   // Selects which handler is called.
   public final int kind;
   public final StateHolder message$delegate;

   /**
    * The holder is stored as the reference passed in. Several thunks built on one holder therefore
    * all act on the same object.
    */
   public MessagesThunk(int kind, StateHolder message) {
      this.kind = kind;
      this.message$delegate = message;
   }

   @Override
   public final Object invoke() {
      // Kinds 0 to 28 each name one handler. A kind of 29, or any other value including a negative
      // one, reaches chatMessageHandler.
      switch(this.kind) {
      case 0:
         // Every case passes the holder unchanged and returns the handler's result as is. Callers
         // receive whatever object the handler returns.
         return MainActivity.settingsToggle(this.message$delegate);
      case 1:
         return MainActivity.clearFlag(this.message$delegate);
      case 2:
         return MessagesKt.messagesScreenSubtitle(this.message$delegate);
      case 3:
         return MessagesKt.moveOutRow(this.message$delegate);
      case 4:
         return MessagesKt.messagesScreenFlag(this.message$delegate);
      case 5:
         return MessagesKt.messagesScreenAction2(this.message$delegate);
      case 6:
         return MessagesKt.messagesScreenItem(this.message$delegate);
      case 7:
         return MessagesKt.messagesScreenSwitch(this.message$delegate);
      case 8:
         return MessagesKt.messagesScreenLabel(this.message$delegate);
      case 9:
         return MessagesKt.messagesScreenBadge(this.message$delegate);
      case 10:
         return MessagesKt.messagesScreenAvatar(this.message$delegate);
      case 11:
         return MessagesKt.messagesScreenToggle(this.message$delegate);
      case 12:
         return MessagesKt.messagesScreenCount(this.message$delegate);
      case 13:
         return MessagesKt.messagesScreenPicker(this.message$delegate);
      case 14:
         return MessagesKt.messagesScreenSort(this.message$delegate);
      case 15:
         return MessagesKt.messagesScreenDivider(this.message$delegate);
      case 16:
         return MessagesKt.messagesScreenTitle2(this.message$delegate);
      case 17:
         // Kinds 17 and 18 both reset state, but they go to different MessagesKt handlers and are
         // not interchangeable.
         return MessagesKt.resetMessagesScreen(this.message$delegate);
      case 18:
         return MessagesKt.resetComposeState(this.message$delegate);
      case 19:
         return MessagesKt.messagesScreenTitle(this.message$delegate);
      case 20:
         return MessagesKt.messagesScreenMenu(this.message$delegate);
      case 21:
         return MessagesKt.clearPending(this.message$delegate);
      case 22:
         return MessagesKt.memberPickerRow(this.message$delegate);
      case 23:
         return MessagesKt.messagesScreenTitle3(this.message$delegate);
      case 24:
         return MessagesKt.messagesScreenHint(this.message$delegate);
      case 25:
         return MessagesKt.messagesScreenCaption(this.message$delegate);
      case 26:
         return MessagesKt.messagesScreenBanner(this.message$delegate);
      case 27:
         return MessagesKt.chatIdRow(this.message$delegate);
      case 28:
         return MessagesKt.chatOptionHandler(this.message$delegate);
      default:
         return MessagesKt.chatMessageHandler(this.message$delegate);
      }
   }
}
