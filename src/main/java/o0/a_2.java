/*
 * Returns read-only views of a set or a map. The set is first passed through m_2.C before being
 * wrapped, while the map is wrapped directly, so later changes to that map show through the
 * returned view.
 */
package o0;

import c4.m_2;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import n4.l_2;

public abstract class a_2 {
    public static final Set a(Set set) {
        l_2.e(set, "set");
        Set unmodifiableSet = Collections.unmodifiableSet(m_2.C(set));
        l_2.d(unmodifiableSet, "unmodifiableSet(set.toSet())");
        return unmodifiableSet;
    }

    public static final Map b(Map map) {
        l_2.e(map, "map");
        Map unmodifiableMap = Collections.unmodifiableMap(map);
        l_2.d(unmodifiableMap, "unmodifiableMap(map)");
        return unmodifiableMap;
    }
}
