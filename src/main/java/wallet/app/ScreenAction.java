package wallet.app;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import xts.msg.MessagingPrefs;
import xts.node.PoolAsset;
import xts.vault.AddressBook;
import xts.vault.Vault;

public final class ScreenAction implements callbacks.Combiner3 {
    /**
     * Selects the branch in invoke: kinds 0 to 8 each have a case, and any other value falls to
     * the send-form default.
     */
    public final int kind;
    /**
     * The four slots are raw Objects whose meaning depends on kind, and invoke casts them per
     * branch, so whoever builds an instance must put each value in the slot that branch reads.
     */
    public final Object third;
    public final Object first;
    public final Object second;
    public final Object fourth;
    /**
     * General constructor for kinds without a typed overload; its parameters come in the order
     * third, first, second, fourth rather than first to fourth, which is easy to get wrong.
     */
    public ScreenAction(Object third, Object first, Object second, Object fourth, int kind) {
        this.kind = kind;
        this.third = third;
        this.first = first;
        this.second = second;
        this.fourth = fourth;
    }
    /**
     * Kind 0 overload: the amount goes into third, from into second, to into fourth and the
     * minimum into first, which is exactly how case 0 reads them back for minimumReceiveContent.
     */
    public ScreenAction(BigDecimal third, SwapAsset second, SwapAsset fourth, BigDecimal first) {
        this.kind = 0;
        this.third = third;
        this.first = first;
        this.second = second;
        this.fourth = fourth;
    }
    /**
     * Kind 1 overload: case 1 reads first as the Quote, second as the to asset, third as the
     * minimum and fourth as the from asset.
     */
    public ScreenAction(Quote first, SwapAsset second, BigDecimal third, SwapAsset fourth) {
        this.kind = 1;
        this.third = third;
        this.first = first;
        this.second = second;
        this.fourth = fourth;
    }
    /**
     * Kind 2 overload for buildAssetCard: primary asset in first, quantity in third, secondary
     * asset in second and the state holder in fourth.
     */
    public ScreenAction(PoolAsset first, BigDecimal third, PoolAsset second, state.StateHolder fourth) {
        this.kind = 2;
        this.third = third;
        this.first = first;
        this.second = second;
        this.fourth = fourth;
    }
    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        switch (kind) {
            case 0: {
                // Each card branch casts obj, obj2 and obj3 the same way; obj3 must be a non-null
                // Integer or unboxing throws.
                layout.CardScope scope = (layout.CardScope) obj;
                state.Composer composer = (state.Composer) obj2;
                int changed = ((Integer) obj3).intValue();
                BigDecimal amount = (BigDecimal) this.third;
                SwapAsset from = (SwapAsset) this.second;
                SwapAsset to = (SwapAsset) this.fourth;
                BigDecimal minimum = (BigDecimal) this.first;
                return SwapScreenKt.minimumReceiveContent(amount, from, to, minimum, scope, composer, changed);
            }
            case 1: {
                layout.CardScope scope = (layout.CardScope) obj;
                state.Composer composer = (state.Composer) obj2;
                int changed = ((Integer) obj3).intValue();
                Quote quote = (Quote) this.first;
                SwapAsset to = (SwapAsset) this.second;
                BigDecimal minimum = (BigDecimal) this.third;
                SwapAsset from = (SwapAsset) this.fourth;
                return SwapScreenKt.quoteCardContent(quote, to, minimum, from, scope, composer, changed);
            }
            case 2: {
                layout.CardScope scope = (layout.CardScope) obj;
                state.Composer composer = (state.Composer) obj2;
                int changed = ((Integer) obj3).intValue();
                PoolAsset primary = (PoolAsset) this.first;
                BigDecimal quantity = (BigDecimal) this.third;
                PoolAsset secondary = (PoolAsset) this.second;
                state.StateHolder holder = (state.StateHolder) this.fourth;
                return CreatePoolScreenKt.buildAssetCard(primary, quantity, secondary, holder, scope, composer, changed);
            }
            case 3: {
                layout.CardScope scope = (layout.CardScope) obj;
                state.Composer composer = (state.Composer) obj2;
                int changed = ((Integer) obj3).intValue();
                // Kind 3 has no typed constructor, so the general one must place state holders in
                // third, second and fourth and the secret holder in first, matching these casts.
                state.StateHolder firstHolder = (state.StateHolder) this.third;
                secrets.SecretHolder secretHolder = (secrets.SecretHolder) this.first;
                state.StateHolder secondHolder = (state.StateHolder) this.second;
                state.StateHolder thirdHolder = (state.StateHolder) this.fourth;
                return EscrowsScreenKt.tokenCardList(firstHolder, secretHolder, secondHolder, thirdHolder, scope, composer, changed);
            }
            case 4: {
                layout.CardScope scope = (layout.CardScope) obj;
                state.Composer composer = (state.Composer) obj2;
                int changed = ((Integer) obj3).intValue();
                // Kind 4 slots: a List in third, the MainActivity in first, a no-argument callback
                // in second and a one-argument callback in fourth.
                List st = (List) this.third;
                MainActivity history = (MainActivity) this.first;
                callbacks.ActionCallback onSettings = (callbacks.ActionCallback) this.second;
                callbacks.ValueAction onService = (callbacks.ValueAction) this.fourth;
                return MainActivity.settingsListWithActivity(st, history, onSettings, onService, scope, composer, changed);
            }
            case 5: {
                layout.CardScope scope = (layout.CardScope) obj;
                state.Composer composer = (state.Composer) obj2;
                int changed = ((Integer) obj3).intValue();
                callbacks.ValueAction ed = (callbacks.ValueAction) this.second;
                state.StateHolder cu = (state.StateHolder) this.fourth;
                // third and first are cast inline to Vault and MessagingPrefs and passed straight
                // through with the other two slots.
                return MessagesKt.messagesScreenHeader((Vault) this.third, (MessagingPrefs) this.first, ed, cu, scope, composer, changed);
            }
            case 6: {
                layout.CardScope scope = (layout.CardScope) obj;
                state.Composer composer = (state.Composer) obj2;
                int changed = ((Integer) obj3).intValue();
                List actions = (List) this.third;
                AddressBook addressBook = (AddressBook) this.second;
                state.StateHolder errorState = (state.StateHolder) this.fourth;
                // first is cast inline to a wallet and placed second in the call, after the action
                // list from third.
                return NftScreenKt.renderOfferActionList(actions, (Vault.Wallet) this.first, addressBook, errorState, scope, composer, changed);
            }
            case 7: {
                layout.CardScope scope = (layout.CardScope) obj;
                state.Composer composer = (state.Composer) obj2;
                int changed = ((Integer) obj3).intValue();
                ArrayList snapshot = (ArrayList) this.third;
                state.StateHolder holder = (state.StateHolder) this.second;
                callbacks.ValueAction onPicked = (callbacks.ValueAction) this.fourth;
                // first is a state holder cast inline; the call receives the snapshot list, that
                // holder, the second holder and the pick callback, in that order.
                return PoolsScreenKt.assetDropdownMenu(snapshot, (state.StateHolder) this.first, holder, onPicked, scope, composer, changed);
            }
            case 8: {
                // Unlike every other branch, kind 8 expects obj to be a LazyScope rather than a
                // CardScope, so the caller must pass the scope type that matches this kind.
                layout.LazyScope lazyScope = (layout.LazyScope) obj;
                state.Composer composer = (state.Composer) obj2;
                int changed = ((Integer) obj3).intValue();
                state.ActionScope verified = (state.ActionScope) this.second;
                state.StateHolder copyInProgress = (state.StateHolder) this.fourth;
                return SecretEntryKt.wordSlotsRow((List) this.third, (secrets.SecretHolder) this.first, verified, copyInProgress, lazyScope, composer, changed);
            }
            // Any kind outside 0 to 8 lands here: third is the recipient address, first a boxed
            // Long raw amount, second the address book and fourth a state holder.
            default: {
                layout.CardScope scope = (layout.CardScope) obj;
                state.Composer composer = (state.Composer) obj2;
                int changed = ((Integer) obj3).intValue();
                String recipientAddress = (String) this.third;
                Long amountRaw = (Long) this.first;
                AddressBook addressBook = (AddressBook) this.second;
                state.StateHolder holder = (state.StateHolder) this.fourth;
                return SendScreenKt.renderSendForm(recipientAddress, amountRaw, addressBook, holder, scope, composer, changed);
            }
        }
    }
}
