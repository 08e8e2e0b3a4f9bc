/*
 * Keeps scheduled payments as one list sealed on the device. Every change loads the whole list,
 * edits it in memory and writes it all back under one alias and file, and plans are not cached
 * between calls. add and update pass plans through check, which trims and validates them and
 * throws Invalid with words for the user. markPaid and skip both go through advance, which moves
 * nextDue on by one period using the companion's next.
 */
package xts.vault

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import alneza.Random
import alneza.SecureRandom
import xts.i18n.Words
import xts.scan.Scanner

/**
 * Recurring payments: scheduled sends kept sealed on the device.
 *
 * Nothing here signs or sends anything. A plan only records what to pay and
 * when it is next due, so it can be shown as waiting once that time comes.
 */
class Recurring(
    private val files: VaultFiles,
    private val device: DeviceLayer,
    private val random: Random = SecureRandom,
) {

    enum class Every { WEEKLY, FORTNIGHTLY, MONTHLY }

    /**
     * One scheduled payment. [day] is the day of the month for monthly plans and
     * ignored otherwise. [nextDue] is when it next needs the user's hand. [paid]
     * counts how many times it has been paid.
     */
    data class Plan(
        val id: String,
        val walletId: String,
        val name: String,
        val to: String,
        val tag: Long?,
        /** Decimal string. */
        val amount: String,
        val currency: String?,
        val issuer: String?,
        val every: Every,
        val day: Int,
        val nextDue: Long,
        val paid: Int = 0,
    ) {
        /**
         * A plan whose nextDue equals now already counts as due.
         */
        fun isDue(now: Long): Boolean = nextDue <= now
    }

    fun add(
        walletId: String,
        name: String,
        to: String,
        tag: Long?,
        amount: String,
        currency: String?,
        issuer: String?,
        every: Every,
        nextDue: Long,
    ): Plan {
        // day comes from the first due date, so a plan first due on the 31st keeps aiming for the
        // 31st in later months.
        val plan = check(
            Plan(
                id = newId(),
                walletId = walletId,
                name = name,
                to = to,
                tag = tag,
                amount = amount,
                currency = currency,
                issuer = issuer,
                every = every,
                day = Dates.INSTANCE.civil(nextDue).third,
                nextDue = nextDue,
            ),
        )
        // The new plan is appended to the stored list, and the whole list is sealed and written
        // again.
        save(load() + plan)
        return plan
    }

    /** Everything, soonest first. */
    fun all(): List<Plan> = load().sortedWith(
        compareBy({ it.nextDue }, { it.name.lowercase() }),
    )

    /**
     * Built on all, so due plans come soonest first.
     */
    fun due(now: Long): List<Plan> = all().filter { it.isDue(now) }

    fun forWallet(walletId: String): List<Plan> = all().filter { it.walletId == walletId }

    /**
     * Returns null for an unknown id, and also for a stored entry that load could not parse.
     */
    fun get(id: String): Plan? = load().find { it.id == id }

    /** Advances [id] and counts it as paid. */
    fun markPaid(id: String) = advance(id, paid = true)

    /**
     * An unknown id leaves the list as it was but still rewrites the file.
     */
    fun remove(id: String) = save(load().filterNot { it.id == id })

    /** Advances [id] without counting it as paid. */
    fun skip(id: String) = advance(id, paid = false)

    /**
     * check runs before the lookup, so bad input throws Invalid even for a missing id. day is kept
     * as given and not recomputed from a new nextDue, so later monthly dates still follow the old
     * day.
     */
    fun update(p: Plan) {
        val checked = check(p)
        val current = load()
        require(current.any { it.id == p.id }) { "no such plan" }
        save(current.map { if (it.id == p.id) checked else it })
    }

    /**
     * Moves one period only, so a plan missed several times stays due. An unknown id changes
     * nothing and does not throw.
     */
    private fun advance(id: String, paid: Boolean) {
        save(
            load().map {
                if (it.id != id) it
                else it.copy(nextDue = next(it), paid = it.paid + if (paid) 1 else 0)
            },
        )
    }

    private fun check(plan: Plan): Plan {
        // Trimmed, then cut to 40 characters, so a name of only spaces is empty.
        val name = plan.name.trim().take(40)
        if (name.isEmpty()) {
            throw Invalid(Words.t("addressbook_give_it_a_name", "Give it a name."))
        }

        val to = plan.to.trim()
        if (!Scanner.isClassic(to)) {
            throw Invalid(
                Words.t(
                    "addressbook_that_isn_t_a_valid_xrp",
                    "That isn't a valid XRP Ledger address.",
                ),
            )
        }
        // Accepts 0 through 4294967295 (0xffffffff); negative tags fail.
        if (plan.tag != null && plan.tag !in 0..0xffff_ffffL) {
            throw Invalid(
                Words.t(
                    "addressbook_a_tag_is_a_whole_number",
                    "A tag is a whole number up to 4294967295.",
                ),
            )
        }

        val amount = plan.amount.trim()
        // Allows up to 15 whole digits with an optional fraction of 1 to 15 digits, and no sign or
        // bare leading dot. It also needs a digit from 1 to 9, so "0.00" fails while "0.5" passes.
        if (!amount.matches(Regex("""[0-9]{1,15}(\.[0-9]{1,15})?""")) || !amount.any { it in '1'..'9' }) {
            throw Invalid(
                Words.t(
                    "recurring_enter_an_amount",
                    "Enter an amount more than zero, like 25 or 0.5.",
                ),
            )
        }

        // A token needs both of its parts.
        if ((plan.currency == null) != (plan.issuer == null) ||
            (plan.issuer != null && !Scanner.isClassic(plan.issuer))
        ) {
            throw Invalid(Words.t("recurring_bad_token", "That token isn't valid."))
        }

        // Only name, to and amount are replaced by their trimmed forms; the other fields are kept
        // as given.
        return plan.copy(name = name, to = to, amount = amount)
    }

    private fun load(): List<Plan> {
        // No file means no plans. A failure in device.open, or a missing "plans" array, throws out
        // of load instead of being skipped.
        val sealed = files.read(FILE) ?: return emptyList()
        val root = parseObject(device.open(ALIAS, sealed))
        // An entry that fails to parse is dropped here without notice, and the next save writes
        // only the entries that remain.
        return root["plans"]!!.jsonArray.map { it.jsonObject }.mapNotNull { o ->
            try {
                Plan(
                    id = o.str("id"),
                    walletId = o.str("wallet"),
                    name = o.str("name"),
                    to = o.str("to"),
                    tag = o["tag"]?.jsonPrimitive?.longOrNull,
                    amount = o.str("amount"),
                    currency = o["currency"]?.jsonPrimitive?.contentOrNull,
                    issuer = o["issuer"]?.jsonPrimitive?.contentOrNull,
                    every = Every.valueOf(o.str("every")),
                    day = o["day"]!!.jsonPrimitive.int,
                    nextDue = o["next"]!!.jsonPrimitive.long,
                    paid = o["paid"]?.jsonPrimitive?.int ?: 0,
                )
            } catch (_: Exception) {
                null
            }
        }
    }

    private fun newId(): String = hex(random.bytes(8))

    private fun save(plans: List<Plan>) {
        val root = buildJsonObject {
            // The version field is written but load does not read it.
            put("v", 1)
            put(
                "plans",
                buildJsonArray {
                    plans.forEach { p ->
                        add(
                            buildJsonObject {
                                put("id", p.id)
                                put("wallet", p.walletId)
                                put("name", p.name)
                                put("to", p.to)
                                // Absent values are written as JSON null, which longOrNull and
                                // contentOrNull read back as null.
                                if (p.tag != null) put("tag", p.tag) else put("tag", JsonNull)
                                put("amount", p.amount)
                                if (p.currency != null) put("currency", p.currency) else put("currency", JsonNull)
                                if (p.issuer != null) put("issuer", p.issuer) else put("issuer", JsonNull)
                                put("every", p.every.name)
                                put("day", p.day)
                                put("next", p.nextDue)
                                put("paid", p.paid)
                            },
                        )
                    }
                },
            )
        }
        // Seals the JSON text under ALIAS and replaces the whole file.
        files.write(FILE, device.seal(ALIAS, root.toString().encodeToByteArray()))
    }

    /** Raised for a plan that cannot be saved, carrying words fit to show the user. */
    class Invalid(message: String) : IllegalArgumentException(message)

    companion object {
        const val ALIAS = "xts-recurring"
        const val FILE = "recurring"

        /**
         * The next occurrence after [p]. Monthly plans keep their day of the
         * month, clamped to the length of the month.
         */
        fun next(p: Plan): Long = when (p.every) {
            // A plan due at 100 moves to 107; isDue compares this value with the now passed by the
            // caller.
            Every.WEEKLY -> p.nextDue + 7
            Every.FORTNIGHTLY -> p.nextDue + 14
            Every.MONTHLY -> {
                val c = Dates.INSTANCE.civil(p.nextDue)
                val year: Int
                val month: Int
                // December rolls over to January of the next year.
                if (c.second == 12) {
                    year = c.first + 1
                    month = 1
                } else {
                    year = c.first
                    month = c.second + 1
                }
                // For example, day 31 from a January date gives February with day clamped to its
                // length. From there the next step gives March 31, because the clamp uses the
                // plan's day and not the day of nextDue.
                val day = minOf(p.day, Dates.INSTANCE.daysIn(year, month))
                Dates.INSTANCE.day(year, month, day)
            }
        }
    }
}
