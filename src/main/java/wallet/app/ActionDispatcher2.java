/*
 * Packs up to four bound values into one object whose invoke() calls a single screen function
 * chosen by kind. Each constructor writes its values into the untyped slots first, second and
 * third, plus the scope slot, in its own order. invoke() later casts those slots back to the types
 * the chosen branch expects. Nothing checks that a kind matches the slot layout it was built with,
 * so a kind paired with values of other types fails with ClassCastException only when invoke()
 * runs, not at construction.
 */
package wallet.app;

import android.content.Context;

import java.util.List;

import m3.e_2;

import xts.node.PoolAsset;
import xts.vault.FileVault;
import xts.vault.Recurring;
import xts.vault.Vault;

/**
 * General no-arg action dispatcher. The {@code kind} field selects which call
 * the lambda body performs.
 */
public final class ActionDispatcher2 implements m3.a_2 {
    /** Discriminates which method the lambda calls. */
    public final int kind;
    /**
     * The three untyped slots hold different types depending on kind; each branch of invoke()
     * shows the type it reads from each slot.
     */
    public final Object first;
    public final Object second;
    public final Object third;
    /**
     * Read by every branch, and the only slot whose declared type stays the same whatever the
     * kind.
     */
    public final s0.X_2 scope;

    /**
     * Fixes kind to 4, so the values land where the case 4 branch reads them: the Context in
     * first, the String in second and the pair in third.
     */
    public ActionDispatcher2(Context context, String text, W2.i_2 pair, s0.X_2 stateHolder) {
        kind = 4;
        this.first = context;
        this.second = text;
        this.third = pair;
        this.scope = stateHolder;
    }

    /**
     * Stores o2 in second and s3 in third. This layout (object, object, scope, state) is the one
     * that kinds 0, 3, 9 and the default branch read.
     */
    public ActionDispatcher2(Object o1, Object o2, s0.X_2 stateHolder, s0.X_2 s3, int kind) {
        this.kind = kind;
        this.first = o1;
        this.second = o2;
        this.scope = stateHolder;
        this.third = s3;
    }

    /**
     * Unlike the previous constructor, s4 goes to second and s3 to third. Kinds 1 and 12 read this
     * crossed layout, so swapping these assignments would swap the two states passed on.
     */
    public ActionDispatcher2(Object o1, s0.X_2 stateHolder, s0.X_2 s3, s0.X_2 s4, int kind) {
        this.kind = kind;
        this.first = o1;
        this.scope = stateHolder;
        this.third = s3;
        this.second = s4;
    }

    /**
     * Keeps the arguments in first, second, third order. This matches kinds 6, 7, 8, 10 and 11,
     * whose branches read at least one slot as something other than s0.X_2.
     */
    public ActionDispatcher2(s0.X_2 stateHolder, Object o1, Object o2, Object o3, int kind) {
        this.kind = kind;
        this.scope = stateHolder;
        this.first = o1;
        this.second = o2;
        this.third = o3;
    }

    /**
     * Rotates the states: s2 goes to third, s3 to first and s4 to second. Kind 5 then passes them
     * as (scope, third, first, second), which is (stateHolder, s2, s3, s4), restoring the
     * constructor's order.
     */
    public ActionDispatcher2(s0.X_2 stateHolder, s0.X_2 s2, s0.X_2 s3, s0.X_2 s4, int kind) {
        this.kind = kind;
        this.scope = stateHolder;
        this.third = s2;
        this.first = s3;
        this.second = s4;
    }

    /**
     * Fixes kind to 2, with mode in second and the callback in first, which is where case 2 reads
     * them.
     */
    public ActionDispatcher2(Mode mode, m3.a_2 actionCallback, s0.X_2 stateHolder, s0.X_2 s4) {
        this.kind = 2;
        this.second = mode;
        this.first = actionCallback;
        this.scope = stateHolder;
        this.third = s4;
    }

    /**
     * Fixes kind to 13, with the vault in second, the holder in third and the callback in first.
     */
    public ActionDispatcher2(FileVault fileVault, C0.v_2 contextHolder, m3.a_2 actionCallback, s0.X_2 stateHolder) {
        this.kind = 13;
        this.second = fileVault;
        this.third = contextHolder;
        this.first = actionCallback;
        this.scope = stateHolder;
    }

    @Override
    public final Object invoke() {
        // Kinds 0 to 13 each have a case. Any other value, negative ones included, falls to the
        // default branch, which reads first as a String name and second as a Vault.
        switch (this.kind) {
        case 0: {
            m3.a_2 actionCallback = (m3.a_2) this.first;
            Held held = (Held) this.second;
            s0.X_2 stateHolder = this.scope;
            s0.X_2 s4 = (s0.X_2) this.third;
            return AddWalletKt.selectHeld(actionCallback, held, stateHolder, s4);
        }
        case 1: {
            SwapAsset asset = (SwapAsset) this.first;
            s0.X_2 stateHolder = this.scope;
            s0.X_2 s3 = (s0.X_2) this.third;
            s0.X_2 s4 = (s0.X_2) this.second;
            // The asset is read from first but passed last, after the scope and the two states
            // taken in third-then-second order.
            return SwapScreenKt.pickAsset(stateHolder, s3, s4, asset);
        }
        case 2: {
            Mode mode = (Mode) this.second;
            m3.a_2 actionCallback = (m3.a_2) this.first;
            s0.X_2 stateHolder = this.scope;
            s0.X_2 s4 = (s0.X_2) this.third;
            return WalletScreensKt.selectMode(mode, actionCallback, stateHolder, s4);
        }
        case 3: {
            Vault vault = (Vault) this.first;
            m3.c_2 valueAction = (m3.c_2) this.second;
            s0.X_2 stateHolder = this.scope;
            s0.X_2 s4 = (s0.X_2) this.third;
            return AddWalletKt.addWallet(vault, valueAction, stateHolder, s4);
        }
        case 4: {
            Context context = (Context) this.first;
            String string = (String) this.second;
            W2.i_2 pair = (W2.i_2) this.third;
            return ExportScreenKt.startExport(context, string, pair, this.scope);
        }
        case 5: {
            s0.X_2 stateHolder = this.scope;
            s0.X_2 s4 = (s0.X_2) this.third;
            s0.X_2 s3 = (s0.X_2) this.first;
            s0.X_2 s2 = (s0.X_2) this.second;
            return MessagesKt.resetStates(stateHolder, s4, s3, s2);
        }
        case 6: {
            // Kinds 6 and 7 pass the scope first and read a String from first; kind 7 also needs a
            // String in second and a byte array in third.
            PhotoChoice choice = (PhotoChoice) this.second;
            PhotoChoice.Option option = (PhotoChoice.Option) this.third;
            return MessagesKt.applyPhotoChoice(this.scope, (String) this.first, choice, option);
        }
        case 7: {
            byte[] bytes = (byte[]) this.third;
            return MessagesKt.sendAttachment(this.scope, (String) this.first, (String) this.second, bytes);
        }
        case 8: {
            s0.X_2 stateHolder = this.scope;
            s0.X_2 s4 = (s0.X_2) this.third;
            s0.X_2 s3 = (s0.X_2) this.first;
            // The second slot is cast to s0.U_2 here, not s0.X_2, so an instance built for this
            // kind must hold a value of that type in second.
            s0.U_2 actionScope = (s0.U_2) this.second;
            return NftScreenKt.clearSelection(stateHolder, s4, s3, actionScope);
        }
        case 9: {
            m3.c_2 valueAction = (m3.c_2) this.first;
            PoolAsset poolAsset = (PoolAsset) this.second;
            s0.X_2 stateHolder = this.scope;
            s0.X_2 s4 = (s0.X_2) this.third;
            return PoolsScreenKt.selectPoolAsset(valueAction, poolAsset, stateHolder, s4);
        }
        case 10: {
            Recurring recurring = (Recurring) this.first;
            Recurring.Plan plan = (Recurring.Plan) this.second;
            s0.X_2 stateHolder = this.scope;
            // The third slot is cast to s0.U_2 inline as the last argument.
            return RecurringScreenKt.onPlanAction(recurring, plan, stateHolder, (s0.U_2) this.third);
        }
        case 11: {
            C0.y_2 secretHolder = (C0.y_2) this.first;
            List list = (List) this.second;
            s0.X_2 stateHolder = this.scope;
            s0.U_2 actionScope = (s0.U_2) this.third;
            // The scope moves ahead of the holder and the list in this call, which differs from
            // the slot order.
            return SecretEntryKt.applyWordList(stateHolder, secretHolder, list, actionScope);
        }
        case 12: {
            e_2 binaryFunction = (e_2) this.first;
            s0.X_2 stateHolder = this.scope;
            s0.X_2 s3 = (s0.X_2) this.third;
            s0.X_2 s4 = (s0.X_2) this.second;
            return UiKt.onDisable(binaryFunction, stateHolder, s3, s4);
        }
        case 13: {
            FileVault fileVault = (FileVault) this.second;
            s0.X_2 stateHolder = this.scope;
            C0.v_2 contextHolder = (C0.v_2) this.third;
            m3.a_2 actionCallback = (m3.a_2) this.first;
            // The callback from first is passed after the vault and the holder, with the scope
            // last.
            return VaultScreenKt.listAction(fileVault, contextHolder, actionCallback, stateHolder);
        }
        default: {
            s0.X_2 stateHolder = this.scope;
            s0.X_2 s4 = (s0.X_2) this.third;
            Vault vault = (Vault) this.second;
            String name = (String) this.first;
            return WalletScreensKt.renameWallet(name, vault, stateHolder, s4);
        }
        }
    }
}
