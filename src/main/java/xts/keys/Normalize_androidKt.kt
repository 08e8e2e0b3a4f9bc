@file:JvmName("Normalize_androidKt")

package xts.keys

import java.text.Normalizer

/** NFKD normalization of [text]. */
fun nfkd(text: String): String = Normalizer.normalize(text, Normalizer.Form.NFKD)
