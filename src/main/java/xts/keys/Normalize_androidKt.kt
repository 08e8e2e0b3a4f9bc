@file:JvmName("Normalize_androidKt")

package xts.keys

import java.text.Normalizer

/** NFKD normalization of this text. */
fun String.nfkd(): String = Normalizer.normalize(this, Normalizer.Form.NFKD)
