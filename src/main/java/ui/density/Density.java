/*
 * Converts between px, dp and sp using only the two abstract getters, so an implementation
 * supplies density and font scale and inherits every conversion. px and dp differ by the density
 * factor. sp and dp differ by the font scale, through a z1 converter when the scale is at least
 * 1.03 and by plain multiplication or division otherwise. Sizes are two floats packed into a long,
 * and text values are packed TextUnit longs.
 */
package ui.density;

import t3.u_2;

import v2.C_2;

/** Screen density and font scale, with conversions between px, dp and sp. */
public interface Density {

    float getDensity();

    float getFontScale();

    default long dpToSp(float dpValue) {
        float[] scales = z1.b_2.a;
        // At scales of at least 1.03 a converter's a() maps dp to sp, and division is the fallback
        // when none is returned. For example, scale 1.0 turns 16 dp into 16 sp.
        if (getFontScale() >= 1.03f) {
            z1.a_2 converter = z1.b_2.a(getFontScale());
            if (converter != null) {
                dpValue = converter.a(dpValue);
            } else {
                dpValue /= getFontScale();
            }
        } else {
            dpValue /= getFontScale();
        }
        // 4294967296L is the type that TextUnit.format prints as sp.
        return E2.f_2.O(4294967296L, dpValue);
    }

    default long dpSizeToPx(long dpSize) {
        // This sentinel is returned as it is rather than split and scaled.
        if (dpSize == 9205357640488583168L) {
            return 9205357640488583168L;
        }
        // The high and low 32 bits each hold one float's bits, and each is scaled separately.
        float dpToPx = dpToPx(Float.intBitsToFloat((int) (dpSize >> 32)));
        float dpToPx2 = dpToPx(Float.intBitsToFloat((int) (dpSize & 4294967295L)));
        return C_2.d(dpToPx, dpToPx2);
    }

    default float dpToPx(float dpValue) {
        return getDensity() * dpValue;
    }

    default float pxToDp(float pxValue) {
        return pxValue / getDensity();
    }

    default long pxSizeToDp(long pxSize) {
        if (pxSize == 9205357640488583168L) {
            return 9205357640488583168L;
        }
        float pxToDp = pxToDp(K0.f_2.d(pxSize));
        float pxToDp2 = pxToDp(K0.f_2.b(pxSize));
        return u_2.f(pxToDp, pxToDp2);
    }

    default float intPxToDp(int pxValue) {
        return pxValue / getDensity();
    }

    default long pxToSp(float pxValue) {
        return dpToSp(pxToDp(pxValue));
    }

    default float spToPx(long spValue) {
        // Only sp values are accepted, and others throw. With density 2 and scale 1.0, 14 sp
        // becomes 14 dp and then 28 px.
        if (!UnitType.equalsPacked(TextUnit.getType(spValue), 4294967296L)) {
            throw new IllegalStateException("Only Sp can convert to Px");
        }
        float[] scales = z1.b_2.a;
        if (getFontScale() >= 1.03f) {
            z1.a_2 converter = z1.b_2.a(getFontScale());
            float value = TextUnit.getValue(spValue);
            return dpToPx(converter == null ? getFontScale() * value : converter.b(value));
        }
        float value2 = TextUnit.getValue(spValue);
        return dpToPx(getFontScale() * value2);
    }

    default float spToDp(long spValue) {
        if (!UnitType.equalsPacked(TextUnit.getType(spValue), 4294967296L)) {
            throw new IllegalStateException("Only Sp can convert to Px");
        }
        return pxToDp(spToPx(spValue));
    }

    default int roundToPx(float dpValue) {
        float dpToPx = dpToPx(dpValue);
        // Both infinities map to Integer.MAX_VALUE. Otherwise the value is rounded, so density
        // 2.625 turns 10 dp into 26.25 and then 26.
        if (Float.isInfinite(dpToPx)) {
            return Integer.MAX_VALUE;
        }
        return Math.round(dpToPx);
    }
}
