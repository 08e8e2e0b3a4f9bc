package xts.tx

/** A token send ready for review: the issuer's settings and the notes shown about the fee. */
data class Rippling(val info: IssuerInfo, val notes: String)
