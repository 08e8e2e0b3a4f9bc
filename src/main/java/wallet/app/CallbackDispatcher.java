/*
 * Routes a single value to one of thirty static handlers chosen by kind, with no captured data
 * beyond that number. invoke casts the incoming value to the type the chosen handler takes and
 * returns whatever that handler returns. The type can be a PoolAsset, a map entry, a Boolean, a
 * Long, a message line, a HomeItem or a List. Callers therefore hold one small object per
 * behaviour.
 */
package wallet.app;

import java.util.List;
import java.util.Map;

import config.ConfigBuilder;
import functions.ValueAction;
import items.HomeItem;

import xts.node.PoolAsset;

public final class CallbackDispatcher implements ValueAction {
   // Selects which handler is called.
   public final int kind;

   /**
    * No other state is stored, so two instances with the same kind behave identically.
    */
   public CallbackDispatcher(int kind) {
      this.kind = kind;
   }

   @Override
   public final Object invoke(Object value) {
      // Kinds 0 through 28 each map to one handler. Every other value, negative ones included,
      // reaches the default branch, which casts the value to List.
      switch(this.kind) {
      case 0:
         return CreatePoolScreenKt.assetLabel((PoolAsset)value);
      case 1:
         return DeleteAccountScreenKt.accountEntryLabel((Map.Entry)value);
      case 2:
         // Kinds 2, 7, 8 and 10 cast to Boolean, so any other boxed type throws ClassCastException
         // at the cast.
         return HomeKt.handleToggle((Boolean)value);
      case 3:
         return HomeKt.homeItemTitle((HomeItem)value);
      case 4:
         return HomeKt.homeItemSubtitle((HomeItem)value);
      case 5:
         return KitKt.kitItemLabel((HomeItem)value);
      case 6:
         return LiquidityScreenKt.assetName((PoolAsset)value);
      case 7:
         return MainActivity.onSwitchChanged((Boolean)value);
      case 8:
         return MainActivity.onCheckedChanged((Boolean)value);
      case 9:
         return MessagesKt.chatLineKey((Messaging.Line)value);
      case 10:
         return MessagesKt.messagesScreenGate((Boolean)value);
      case 11:
         // Kind 11 expects a Long. An Integer with the same numeric value still fails this cast.
         return Messaging.formatEpochSecond((Long)value);
      case 12:
         return Messaging.formatEntry((Map.Entry)value);
      case 13:
         return Messaging.diagnosticsEntryText((Map.Entry)value);
      case 14:
         return Messaging.diagnosticsStringText((String)value);
      case 15:
         return Messaging.describeEntry((Map.Entry)value);
      case 16:
         return Messaging.diagnosticsEntryLabel((Map.Entry)value);
      case 17:
         return Messaging.drainLedgerSortKey((Messaging.Line)value);
      case 18:
         return Messaging.drainSortKey((Messaging.Line)value);
      case 19:
         return Messaging.sendToLine((Messaging.Line)value);
      case 20:
         return Messaging.drainLedgerKey((Messaging.Line)value);
      case 21:
         return Messaging.drainSortKeyByTime((Messaging.Line)value);
      case 22:
         return Messaging.sendFile2((Messaging.Line)value);
      case 23:
         return Messaging.markFailed((Messaging.Line)value);
      case 24:
         return Messaging.sortKey((Messaging.Line)value);
      case 25:
         return Messaging.importHistorySortKey((Messaging.Line)value);
      case 26:
         return Messaging.markFailed2((Messaging.Line)value);
      case 27:
         // Kind 27 is the only case that calls through a Companion object rather than a static
         // method on the handler's class.
         return PaymentCheck.Companion.formatItem((W2.i_2)value);
      case 28:
         return SignScreensKt.configureJson((ConfigBuilder)value);
      default:
         return TokenScreensKt.onResults((List)value);
      }
   }
}
