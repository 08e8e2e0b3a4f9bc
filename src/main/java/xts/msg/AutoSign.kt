package xts.msg

import alneza.Xrpl
import xts.i18n.Words

/**
 * Decides whether a transaction may be signed without asking the user.
 *
 * Two message shapes pass:
 *   - a `ttBATCH` of payments to the pool, each carrying the `xm2` memo;
 *   - a `ttPAYMENT` prekey to the pool, carrying the `xp1` memo.
 *
 * Every field is checked against the set its shape may carry, every destination must be a pool
 * address, and a batch's total is held to what [check]'s `priceDrops` allows for its part count.
 * Anything else gets an [Verdict.Ask] saying why.
 */
object AutoSign {

    /** the highest network fee, in drops, allowed per transaction. */
    const val MAX_FEE_PER_TX = 5000L

    /** a batch's own fields — the inner transactions are an array inside it. */
    private val OUTER_BATCH: Set<Xrpl.Field> = setOf(
        Xrpl.Field.TransactionType, Xrpl.Field.Account, Xrpl.Field.Flags,
        Xrpl.Field.Sequence, Xrpl.Field.Fee, Xrpl.Field.LastLedgerSequence,
        Xrpl.Field.RawTransactions, Xrpl.Field.SigningPubKey,
    )

    /** what one part may contain; anything else and the user is asked. */
    private val INNER: Set<Xrpl.Field> = setOf(
        Xrpl.Field.TransactionType, Xrpl.Field.Account, Xrpl.Field.Destination,
        Xrpl.Field.Amount, Xrpl.Field.Sequence, Xrpl.Field.Fee,
        Xrpl.Field.SigningPubKey, Xrpl.Field.Flags, Xrpl.Field.Memos,
    )

    /** what a prekey payment may contain. */
    private val PREKEY: Set<Xrpl.Field> = setOf(
        Xrpl.Field.TransactionType, Xrpl.Field.Account, Xrpl.Field.Destination,
        Xrpl.Field.Amount, Xrpl.Field.Sequence, Xrpl.Field.Fee,
        Xrpl.Field.SigningPubKey, Xrpl.Field.LastLedgerSequence, Xrpl.Field.Memos,
    )

    /** sign it silently (with its cost, in drops), or ask. [Ask] says why, in plain words. */
    sealed class Verdict {
        // costDrops counts the amounts paid plus the network fee.
        data class Auto(val costDrops: Long) : Verdict()
        data class Ask(val why: String) : Verdict()
    }

    /**
     * @param fields     the transaction's fields, in order
     * @param payer      the address the transaction must come from
     * @param pool       the messaging pool's addresses
     * @param priceDrops the most a batch of the given number of parts may pay in total
     */
    fun check(
        fields: List<Pair<Xrpl.Field, Xrpl.Value>>,
        payer: String,
        pool: Set<String>,
        priceDrops: (Int) -> Int,
    ): Verdict {
        // toMap keeps only the last value of a repeated field, so a size mismatch means a
        // duplicate. It is caught before any check reads the map, so no later copy can shadow a
        // checked value.
        val tx = fields.toMap()
        if (tx.size != fields.size) return Verdict.Ask(Words.t("autosign_a_field_appears_twice", "a field appears twice"))

        // A missing or non-account Account gives null, which never equals payer.
        if (account(tx[Xrpl.Field.Account]) != payer)
            return Verdict.Ask(Words.t("autosign_it_is_not_from_the_paying", "it is not from the paying account"))

        // A missing or non-U16 TransactionType gives null and falls to the else branch.
        return when (u16(tx[Xrpl.Field.TransactionType])) {
            // ttBATCH
            71 -> batch(tx, payer, pool, priceDrops)
            // ttPAYMENT
            0 -> prekey(tx, pool)
            // ttACCOUNT_SET
            3 ->
                Verdict.Ask(Words.t("autosign_publishing_the_messaging_key_is_a", "publishing the messaging key is a one-time step"))
            else -> Verdict.Ask(Words.t("autosign_it_isn_t_a_messaging_transaction", "it isn't a messaging transaction"))
        }
    }

    /**
     * ttPAYMENT: one payment to a pool address, memo `xp1`, exactly 500 drops of XRP, and a fee
     * within [MAX_FEE_PER_TX]. Only the fields in [PREKEY] may appear.
     */
    private fun prekey(
        tx: Map<Xrpl.Field, Xrpl.Value>,
        pool: Set<String>,
    ): Verdict {
        // Flags is not in PREKEY, so a prekey payment carrying any Flags field asks.
        val shaped = tx.keys.all { it in PREKEY }
        if (!shaped) return Verdict.Ask(Words.t("autosign_it_isn_t_a_messaging_payment", "it isn't a messaging payment"))
        if (account(tx[Xrpl.Field.Destination]) !in pool)
            return Verdict.Ask(Words.t("autosign_it_pays_an_address_outside_the", "it pays an address outside the messaging pool"))
        if (memoType(tx[Xrpl.Field.Memos]) != "xp1")
            return Verdict.Ask(Words.t("autosign_it_isn_t_a_messaging_payment", "it isn't a messaging payment"))
        val amount = drops(tx[Xrpl.Field.Amount])
            ?: return Verdict.Ask(Words.t("autosign_it_isn_t_paid_in_xrp", "it isn't paid in XRP"))
        // Only exactly 500 drops passes, not merely up to 500.
        if (amount != 500L)
            return Verdict.Ask(Words.t("autosign_it_pays_an_unusual_amount", "it pays an unusual amount"))
        val fee = drops(tx[Xrpl.Field.Fee])
            ?: return Verdict.Ask(Words.t("autosign_no_fee", "no fee"))
        if (fee > MAX_FEE_PER_TX)
            return Verdict.Ask(Words.t("autosign_the_network_fee_is_unusually_high", "the network fee is unusually high"))
        // With a 12-drop fee, the cost is 500 + 12 = 512.
        return Verdict.Auto(amount + fee)
    }

    /**
     * ttBATCH: all-or-nothing, 2 to 8 parts, each a payment from the payer to a pool address
     * carrying the `xm2` memo and no fee of its own, totalling no more than `priceDrops` allows.
     */
    private fun batch(
        tx: Map<Xrpl.Field, Xrpl.Value>,
        payer: String,
        pool: Set<String>,
        priceDrops: (Int) -> Int,
    ): Verdict {
        if (!tx.keys.all { it in OUTER_BATCH })
            return Verdict.Ask(Words.t("autosign_the_batch_has_an_unexpected_field", "the batch has an unexpected field"))
        // tfAllOrNothing
        val flags = u32(tx[Xrpl.Field.Flags])
        // Exact equality, so any extra flag bit beside tfAllOrNothing also asks.
        if (flags == null || flags != 65536L)
            return Verdict.Ask(Words.t("autosign_the_batch_isn_t_all_or", "the batch isn't all-or-nothing"))

        val fee = drops(tx[Xrpl.Field.Fee])
            ?: return Verdict.Ask(Words.t("autosign_no_fee", "no fee"))

        // A missing RawTransactions, or one that isn't an array, lands here.
        val raw = tx[Xrpl.Field.RawTransactions] as? Xrpl.Value.Arr
            ?: return Verdict.Ask(Words.t("autosign_the_batch_is_empty", "the batch is empty"))
        val parts = raw.v
        if (raw.entry != Xrpl.Field.RawTransaction)
            return Verdict.Ask(Words.t("autosign_the_batch_is_malformed", "the batch is malformed"))
        // This allows 2 to 8 parts; 9 is excluded by until.
        if (parts.size !in 2 until 9)
            return Verdict.Ask(Words.t("autosign_the_batch_has_x_parts", "the batch has %1\$s parts", parts.size))
        // the outer fee may cover one ceiling per part plus two more
        if (fee > MAX_FEE_PER_TX * (parts.size + 2))
            return Verdict.Ask(Words.t("autosign_the_network_fee_is_unusually_high", "the network fee is unusually high"))

        // fold is inline, so each return inside the lambda leaves batch at once with that verdict.
        val totalDrops = parts.fold(0L) { running, part ->
            val p = part.toMap()
            // A repeated field inside a part shrinks its map and asks, as on the outer
            // transaction.
            if (p.size != part.size)
                return Verdict.Ask(Words.t("autosign_a_part_has_an_unexpected_field", "a part has an unexpected field"))
            if (!p.keys.all { it in INNER })
                return Verdict.Ask(Words.t("autosign_a_part_has_an_unexpected_field", "a part has an unexpected field"))

            if (u16(p[Xrpl.Field.TransactionType]) != 0)
                return Verdict.Ask(Words.t("autosign_a_part_isn_t_a_payment", "a part isn't a payment"))
            if (account(p[Xrpl.Field.Account]) != payer)
                return Verdict.Ask(Words.t("autosign_a_part_is_from_another_account", "a part is from another account"))
            if (account(p[Xrpl.Field.Destination]) !in pool)
                return Verdict.Ask(Words.t("autosign_a_part_pays_an_address_outside", "a part pays an address outside the messaging pool"))
            // tfInnerBatchTxn
            if (u32(p[Xrpl.Field.Flags]) != 1073741824L)
                return Verdict.Ask(Words.t("autosign_a_part_has_unexpected_flags", "a part has unexpected flags"))
            // A missing Fee gives null, which is not 0, so a part must state a zero fee.
            if (drops(p[Xrpl.Field.Fee]) != 0L)
                return Verdict.Ask(Words.t("autosign_a_part_carries_its_own_fee", "a part carries its own fee"))
            if (memoType(p[Xrpl.Field.Memos]) != "xm2")
                return Verdict.Ask(Words.t("autosign_a_part_isn_t_a_message", "a part isn't a message"))
            val amount = drops(p[Xrpl.Field.Amount])
                ?: return Verdict.Ask(Words.t("autosign_a_part_isn_t_paid_in", "a part isn't paid in XRP"))
            // This rejects zero and negative amounts, so every part adds at least one drop.
            if (amount < 1)
                return Verdict.Ask(Words.t("autosign_a_part_pays_nothing", "a part pays nothing"))
            running + amount
        }
        // The total stays a Long, so summing up to 8 parts cannot overflow the Int limit.
        val limit = priceDrops(parts.size).toLong()
        if (totalDrops > limit)
            return Verdict.Ask(Words.t("autosign_it_pays_x_drops_more_than", "it pays %1\$s drops, more than the %2\$s a message costs", totalDrops, limit))

        // The cost is the parts' total plus the outer fee. For example, 3 parts of 100 drops and a
        // 15-drop fee give 315.
        return Verdict.Auto(totalDrops + fee)
    }

    /** the classic address of an account value, or null when it isn't one. */
    private fun account(value: Xrpl.Value?): String? =
        (value as? Xrpl.Value.Account)?.let { Xrpl.encodeAddress(it.v) }

    /** the XRP amount in drops, or null when the value isn't native XRP. */
    private fun drops(value: Xrpl.Value?): Long? = (value as? Xrpl.Value.Drops)?.v

    private fun u16(value: Xrpl.Value?): Int? = (value as? Xrpl.Value.U16)?.v

    private fun u32(value: Xrpl.Value?): Long? = (value as? Xrpl.Value.U32)?.v

    /**
     * The MemoType of a single memo holding only MemoType and MemoData, or null for any other
     * shape.
     */
    private fun memoType(value: Xrpl.Value?): String? {
        val arr = value as? Xrpl.Value.Arr ?: return null
        // Exactly one memo is allowed; none, or two or more, give null.
        if (arr.entry != Xrpl.Field.Memo || arr.v.size != 1) return null
        val memo = arr.v[0].toMap()
        if (!memo.keys.all { it == Xrpl.Field.MemoType || it == Xrpl.Field.MemoData }) return null
        val type = memo[Xrpl.Field.MemoType] as? Xrpl.Value.Blob ?: return null
        // Bytes that aren't valid UTF-8 decode without throwing and won't match either expected
        // type.
        return type.v.toByteArray().decodeToString()
    }
}
