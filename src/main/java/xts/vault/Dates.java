package xts.vault;

import kotlin.Triple;

/** Civil date <-> day count conversions in the proleptic Gregorian calendar. */
public final class Dates {
    public static final Dates INSTANCE = new Dates();

    private Dates() {}

    /** days since 1970-01-01 in the proleptic Gregorian calendar. */
    public final long day(int y, int m, int d) {
        // Years start in March, so a leap day falls at year end; e.g. January 2000 counts as year
        // 1999.
        long y2 = m <= 2 ? y - 1 : y;
        // Floor division, so negative years land in the right 400-year era.
        long era = (y2 >= 0 ? y2 : y2 - 399) / 400;
        int yoe = (int) (y2 - era * 400);
        // Day of year counted from March 1; e.g. m=3, d=1 gives 0.
        int doy = (153 * (m > 2 ? m - 3 : m + 9) + 2) / 5 + d - 1;
        int doe = 365 * yoe + yoe / 4 - yoe / 100 + doy;
        // 719468 is the day count from 0000-03-01 to 1970-01-01; e.g. day(1970,1,1) returns 0.
        return era * 146097L + doe - 719468L;
    }

    /** days since 1970-01-01 -> (year, month, day). */
    public final Triple<Integer, Integer, Integer> civil(long day) {
        long z = day + 719468;
        long era = (z >= 0 ? z : z - 146096) / 146097;
        int doe = (int) (z - era * 146097);
        int yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
        int doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
        int mp = (5 * doy + 2) / 153;
        int d = doy - (153 * mp + 2) / 5 + 1;
        int m = mp < 10 ? mp + 3 : mp - 9;
        // January and February were counted in the previous shifted year, so add one back.
        int y = (int) (era * 400 + yoe + (m <= 2 ? 1 : 0));
        return new Triple<>(y, m, d);
    }

    /** Number of days in the given month of the given year. */
    public final int daysIn(int y, int m) {
        if (m == 2) return (y % 4 == 0 && (y % 100 != 0 || y % 400 == 0)) ? 29 : 28;
        return (m == 4 || m == 6 || m == 9 || m == 11) ? 30 : 31;
    }
}
