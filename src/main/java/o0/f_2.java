/*
 * Models keyed contents. a_2 is a key holding a name, and subclasses supply a map through a() and
 * lookups through b(). c() and d() both wrap c0_2.j(a()) in a new c_2, differing only in the
 * boolean flag they pass, false or true.
 */
package o0;

import c4.c0_2;

import java.util.Map;

import n4.l_2;

public abstract class f_2 {

    public static final class a_2 {

        private final String a;

        public a_2(String name) {
            l_2.e(name, "name");
            this.a = name;
        }

        public final String a() {
            return this.a;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof a_2)) {
                return false;
            }
            // Keys are equal exactly when their names are equal, so two separately built keys with
            // the same name match.
            return l_2.a(this.a, ((a_2) obj).a);
        }

        @Override
        public int hashCode() {
            // Hashes the name alone, which keeps the hash consistent with equals.
            return this.a.hashCode();
        }

        @Override
        public String toString() {
            return this.a;
        }

    }

    public static abstract class b_2 {
    }

    public final f_2 d() {
        return new c_2(c0_2.j(a()), true);
    }

    public final c_2 c() {
        return new c_2(c0_2.j(a()), false);
    }

    public abstract Map a();

    public abstract Object b(a_2 key);

}
