/*
 * Converts between sp, dp and pixels by routing sp values through a font-scale converter. Equality
 * and hashCode both cover density, font scale and converter, so equal instances hash alike.
 */
package ui.density

import fontscale.FontScaleConverter

import util.pack

/**
 * A [Density] whose sp conversions go through a [FontScaleConverter].
 */
internal class DensityWithConverter(
    override val density: Float,
    override val fontScale: Float,
    val converter: FontScaleConverter,
) : Density {

    // packed with the Sp unit type
    override fun Float.dpToSp(): TextUnit =
        pack(4294967296L, converter.convertDpToSp(this))

    override fun TextUnit.toPx(): Float {
        // Only Sp units convert; any other unit type throws IllegalStateException through error.
        return if (type == TextUnitType.Sp) {
            converter.convertSpToPx(value)
        } else error("Only Sp can convert to Px")
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DensityWithConverter) return false

        // compareTo treats NaN as equal to NaN and tells 0.0f from -0.0f, which matches
        // Float.hashCode below.
        if (density.compareTo(other.density) != 0) return false
        if (fontScale.compareTo(other.fontScale) != 0) return false
        if (converter != other.converter) return false

        return true
    }

    override fun hashCode(): Int {
        var result = density.hashCode()
        result = 31 * result + fontScale.hashCode()
        result = 31 * result + converter.hashCode()
        return result
    }

    override fun toString(): String =
        "DensityWithConverter(density=$density, fontScale=$fontScale, converter=$converter)"
}
