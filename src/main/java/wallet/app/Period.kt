package wallet.app

import java.time.LocalDate

/** A labelled date range with a tag. */
internal class Period(
    val label: String,
    val from: LocalDate?,
    val to: LocalDate?,
    val tag: String,
)
