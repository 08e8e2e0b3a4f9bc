/*
 * Binds one scope; when invoked with a single value, it casts that value to the type the chosen
 * target expects and passes it on together with the scope. kind picks one of thirty targets: cases
 * 0 to 28 and a default. Most targets take a String; the rest take Integer, Boolean, Long,
 * SecretKind or AddressBook.Contact. A value of the wrong type for the kind therefore throws
 * ClassCastException here, before the target runs.
 */
package wallet.app;

import xts.vault.AddressBook;
import xts.vault.SecretKind;

// Single-argument callback that writes the value into a screen state; kind selects the target.
public final class ScreenCallbackDispatcher implements m3.c_2 {
    public final int kind;
    public final s0.X_2 scope;

    public ScreenCallbackDispatcher(int i, s0.X_2 stateHolder) {
        this.kind = i;
        this.scope = stateHolder;
    }

    @Override
    public final Object invoke(Object obj) {
        // Any kind outside 0 to 28, such as 29 or a negative value, reaches
        // MessagesKt.setGroupName.
        switch (this.kind) {
            case 0: {
                s0.X_2 stateHolder = this.scope;
                // Targets differ in parameter order: some take the value then the scope, others
                // the scope first. Each call is written to match its own target.
                return DeviceCheckScreenKt$DeviceCheckScreen$1$1$8$1$1$2.setText((String) obj, stateHolder);
            }
            case 1:
                // Integer values are cast but stay boxed, as in cases 3, 4 and 18, so a null value
                // is not unboxed by this method.
                return ExportScreenKt$ExportScreen$1$3$1$1$rows$1.setReadingProgress((Integer) obj, this.scope);
            case 2: {
                s0.X_2 stateHolder2 = this.scope;
                return MessagesKt$MoveOut$2$4$1$1.setStatusText((String) obj, stateHolder2);
            }
            case 3:
                // Cases 3 and 4 call same-named updateReceivedCount methods on two different
                // classes; swapping the kind numbers would send the value to the other one.
                return VaultMoveKt$VaultMoveScreen$4$10$1$1.updateReceivedCount((Integer) obj, this.scope);
            case 4:
                return VaultMoveKt$VaultMoveScreen$4$13$1$1$n$1.updateReceivedCount((Integer) obj, this.scope);
            case 5: {
                s0.X_2 stateHolder3 = this.scope;
                return VaultMoveKt$VaultMoveScreen$4$2$1$1.setWifiCode((String) obj, stateHolder3);
            }
            case 6: {
                s0.X_2 stateHolder4 = this.scope;
                return VaultScreenKt$VaultList$1$1$2.updateBusy((String) obj, stateHolder4);
            }
            case 7: {
                s0.X_2 stateHolder5 = this.scope;
                // Cases 7 and 8 likewise call two different setBusyMessage methods.
                return VaultScreenKt$VaultList$3$3$2$1$1.setBusyMessage((String) obj, stateHolder5);
            }
            case 8: {
                s0.X_2 stateHolder6 = this.scope;
                return VaultScreenKt$VaultList$pick$1$1$1.setBusyMessage((String) obj, stateHolder6);
            }
            case 9: {
                s0.X_2 stateHolder7 = this.scope;
                return WalletScreensKt$ManageWalletScreen$2$23$1.showFingerError((String) obj, stateHolder7);
            }
            case 10:
                // Cases 10, 12 and 14 pass the scope first, then the typed value.
                return AddWalletKt.onSecretKindChanged(this.scope, (SecretKind) obj);
            case 11: {
                // Boolean values are unboxed before the call, so in cases 11 and 21 a null value
                // throws NullPointerException here.
                boolean booleanValue = ((Boolean) obj).booleanValue();
                return AddWalletKt.onFlagChanged(this.scope, booleanValue);
            }
            case 12:
                return AddWalletKt.selectKind(this.scope, (SecretKind) obj);
            case 13: {
                s0.X_2 stateHolder8 = this.scope;
                return AddressBookScreenKt.onSearchChanged((String) obj, stateHolder8);
            }
            case 14:
                // Needs an AddressBook.Contact; any other type fails the cast.
                return AddressBookScreenKt.onContactPicked(this.scope, (AddressBook.Contact) obj);
            case 15: {
                s0.X_2 stateHolder9 = this.scope;
                return AddressBookScreenKt.setNote((String) obj, stateHolder9);
            }
            case 16: {
                s0.X_2 stateHolder10 = this.scope;
                return CreatePoolScreenKt.setPriceInput((String) obj, stateHolder10);
            }
            case 17: {
                s0.X_2 stateHolder11 = this.scope;
                return CreatePoolScreenKt.setAmountInput((String) obj, stateHolder11);
            }
            case 18:
                return CreatePoolScreenKt.setIntValue((Integer) obj, this.scope);
            case 19: {
                s0.X_2 stateHolder12 = this.scope;
                return DeleteAccountScreenKt.setConfirmText((String) obj, stateHolder12);
            }
            case 20: {
                s0.X_2 stateHolder13 = this.scope;
                return EscrowsScreenKt.filterAmountInput((String) obj, stateHolder13);
            }
            case 21: {
                boolean booleanValue = ((Boolean) obj).booleanValue();
                return EscrowsScreenKt.updateBooleanState(this.scope, booleanValue);
            }
            case 22:
                // The Long stays boxed and is passed before the scope.
                return EscrowsScreenKt.setCancelAfter((Long) obj, this.scope);
            case 23: {
                s0.X_2 stateHolder14 = this.scope;
                return EscrowsScreenKt.setAddress((String) obj, stateHolder14);
            }
            case 24: {
                s0.X_2 stateHolder15 = this.scope;
                return EscrowsScreenKt.setDigitsOnly((String) obj, stateHolder15);
            }
            case 25: {
                s0.X_2 stateHolder16 = this.scope;
                return LiquidityScreenKt.onFeeTyped((String) obj, stateHolder16);
            }
            case 26: {
                s0.X_2 stateHolder17 = this.scope;
                return LiquidityScreenKt.onAmountTyped((String) obj, stateHolder17);
            }
            case 27: {
                s0.X_2 stateHolder18 = this.scope;
                return LockScreensKt.setUnlockText((String) obj, stateHolder18);
            }
            case 28: {
                s0.X_2 stateHolder19 = this.scope;
                return MainActivity.updateText((String) obj, stateHolder19);
            }
            default: {
                s0.X_2 stateHolder20 = this.scope;
                return MessagesKt.setGroupName((String) obj, stateHolder20);
            }
        }
    }
}
