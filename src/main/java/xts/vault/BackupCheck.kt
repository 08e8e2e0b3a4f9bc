package xts.vault

import alneza.Random
import alneza.SecureRandom

/**
 * The backup check: asks a few parts of a wallet secret back to prove it was written down.
 * The pick is a shuffle driven by the given [Random], so it tests deterministically.
 */
object BackupCheck {
    /** [how] distinct part indices to ask of, picked by shuffling, ASCENDING for display. */
    fun pick(kind: SecretKind, how: Int = 3, random: Random = SecureRandom): List<Int> {
        val all = (0 until kind.parts).toMutableList()
        // Fisher–Yates shuffle: j is drawn from 0..i, so every order is equally likely if nextInt
        // is uniform.
        for (i in all.lastIndex downTo 1) { val j = random.nextInt(i + 1); all[i] = all[j].also { all[j] = all[i] } }
        // If [how] exceeds the part count, every index is returned.
        return all.take(how).sorted()
    }

    /** The thing typed or spoken -> its canonical form, matching the canonical secret's parts. */
    fun normalise(kind: SecretKind, s: String): String =
        if (kind == SecretKind.SECRET_NUMBERS) s.filter(Char::isDigit)
        else s.trim().lowercase()

    /** The indices whose answers do not match the secret's parts, ascending. */
    fun wrong(secret: WalletSecret, answers: Map<Int, String>): List<Int> {
        val parts = secret.parts()
        // An index outside the secret's parts throws. Parts not answered are never reported.
        return answers.filter { (index, answer) -> normalise(secret.kind, answer) != parts[index] }.keys.sorted()
    }
}
