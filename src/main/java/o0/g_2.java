/*
 * Builds c_2 instances: a() with the flag true, typed as f_2, and b() with the flag false, after
 * applying the given pairs.
 */
package o0;

import java.util.Arrays;

import n4.l_2;

public abstract class g_2 {
    public static final f_2 a() {
        return new c_2(null, true, 1, null);
    }

    public static final c_2 b(f_2.b_2... pairs) {
        l_2.e(pairs, "pairs");
        c_2 combinator = new c_2(null, false, 1, null);
        // Passes a copy of the varargs array, not the caller's array itself.
        combinator.g(Arrays.copyOf(pairs, pairs.length));
        return combinator;
    }
}
