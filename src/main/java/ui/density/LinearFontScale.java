/*
 * Linear sp and dp converter for Density. b() multiplies an sp value by the scale to give dp, and
 * a() divides dp by it to give sp. The two are exact inverses, so with scale 1.5, 12 sp becomes 18
 * dp and back.
 */
package ui.density;

import B.t_2;

public final class LinearFontScale implements z1.a_2 {
    public final float fontScale;

    public LinearFontScale(float fontScale) {
        this.fontScale = fontScale;
    }

    @Override
    public float b(float fontSp) {
        return fontSp * this.fontScale;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        return (other instanceof LinearFontScale) && Float.compare(this.fontScale, ((LinearFontScale) other).fontScale) == 0;
    }

    public int hashCode() {
        return Float.hashCode(this.fontScale);
    }

    @Override
    public float a(float dp) {
        return dp / this.fontScale;
    }

    public String toString() {
        StringBuilder s = new StringBuilder("LinearFontScaleConverter(fontScale=");
        return t_2.m(s, this.fontScale, ')');
    }
}
