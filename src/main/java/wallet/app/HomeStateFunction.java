/*
 * Captures every argument of `homeScreenRecompose` except the last two. On `invoke` it appends the
 * incoming `s0.m_2` and int, so the home screen content can be called again with identical inputs.
 * The fields are final, so each call repeats the same captured values.
 */
package wallet.app;

import m3.e_2;

/** Restart lambda for the home screen content. */
public final class HomeStateFunction implements e_2 {
    public final String title;
    public final Load load;
    public final m3.a_2 first;
    public final boolean enabled;
    public final m3.a_2 onFirst;
    public final m3.a_2 onSecond;
    public final m3.a_2 onThird;
    public final m3.a_2 onFourth;
    public final m3.a_2 onFifth;
    public final m3.a_2 onSixth;
    public final m3.a_2 onSeventh;
    public final m3.a_2 onEighth;
    public final int countA;
    public final int countB;
    public final int countC;

    public HomeStateFunction(String title,
                      Load load,
                      m3.a_2 first,
                      boolean enabled,
                      m3.a_2 onFirst,
                      m3.a_2 onSecond,
                      m3.a_2 onThird,
                      m3.a_2 onFourth,
                      m3.a_2 onFifth,
                      m3.a_2 onSixth,
                      m3.a_2 onSeventh,
                      m3.a_2 onEighth,
                      int firstCount,
                      int secondCount,
                      int thirdCount) {
        this.title = title;
        this.load = load;
        this.first = first;
        this.enabled = enabled;
        this.onFirst = onFirst;
        this.onSecond = onSecond;
        this.onThird = onThird;
        this.onFourth = onFourth;
        this.onFifth = onFifth;
        this.onSixth = onSixth;
        this.onSeventh = onSeventh;
        this.onEighth = onEighth;
        // The three counts keep their constructor order: `firstCount` becomes `countA`,
        // `secondCount` becomes `countB` and `thirdCount` becomes `countC`. `invoke` forwards them
        // in that order.
        this.countA = firstCount;
        this.countB = secondCount;
        this.countC = thirdCount;
    }

    @Override
    public final Object invoke(Object o, Object o2) {
        s0.m_2 cmp = (s0.m_2) o;
        // `intValue` unboxes the second argument, so a null there throws `NullPointerException`
        // before the home screen is called.
        int n = ((Integer) o2).intValue();
        return HomeKt.homeScreenRecompose(title, load, first, enabled,
                onFirst, onSecond, onThird, onFourth, onFifth,
                onSixth, onSeventh, onEighth,
                countA, countB, countC, cmp, n);
    }
}
