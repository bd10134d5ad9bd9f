/*
 * Offers eight static factories, a through h, with identical bodies: each passes the name to l_2.e
 * and wraps it in a new f_2.a_2.
 */
package o0;

import n4.l_2;

public abstract class i_2 {
    /**
     * Because a_2 compares and hashes by name only, a("x") and h("x") give equal keys with the
     * same hash, so the factories are interchangeable for lookups.
     */
    public static final f_2.a_2 a(String name) {
        l_2.e(name, "name");
        return new f_2.a_2(name);
    }

    public static final f_2.a_2 b(String name) {
        l_2.e(name, "name");
        return new f_2.a_2(name);
    }

    public static final f_2.a_2 c(String name) {
        l_2.e(name, "name");
        return new f_2.a_2(name);
    }

    public static final f_2.a_2 d(String name) {
        l_2.e(name, "name");
        return new f_2.a_2(name);
    }

    public static final f_2.a_2 e(String name) {
        l_2.e(name, "name");
        return new f_2.a_2(name);
    }

    public static final f_2.a_2 f(String name) {
        l_2.e(name, "name");
        return new f_2.a_2(name);
    }

    public static final f_2.a_2 g(String name) {
        l_2.e(name, "name");
        return new f_2.a_2(name);
    }

    public static final f_2.a_2 h(String name) {
        l_2.e(name, "name");
        return new f_2.a_2(name);
    }

}
