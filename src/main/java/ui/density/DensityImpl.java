/*
 * Fixed value holder that supplies the two getters Density needs, so all of Density's conversions
 * work from these two floats.
 */
package ui.density;

import B.t_2;

/** Density with fixed density and font scale values. */
public final class DensityImpl implements Density {
    public final float density;
    public final float fontScale;

    public DensityImpl(float density, float fontScale) {
        this.density = density;
        this.fontScale = fontScale;
    }

    @Override
    public float getDensity() {
        return this.density;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Float.compare makes NaN equal to NaN and 0.0 unequal to -0.0. This matches
        // Float.hashCode, so equal instances always hash alike.
        return (other instanceof DensityImpl) && Float.compare(this.density, ((DensityImpl) other).density) == 0 && Float.compare(this.fontScale, ((DensityImpl) other).fontScale) == 0;
    }

    public int hashCode() {
        // Combines the density and font scale as 31 * hash(density) + hash(fontScale).
        return Float.hashCode(this.fontScale) + (Float.hashCode(this.density) * 31);
    }

    @Override
    public float getFontScale() {
        return this.fontScale;
    }

    public String toString() {
        StringBuilder s = new StringBuilder("DensityImpl(density=");
        s.append(this.density);
        s.append(", fontScale=");
        return t_2.m(s, this.fontScale, ')');
    }
}
