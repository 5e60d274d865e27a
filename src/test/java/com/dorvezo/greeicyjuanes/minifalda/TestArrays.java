/*
 * Wraps a Resources so getStringArray returns the arrays a test put in ARRAYS by resource id, and
 * the real arrays for every other id.
 */
package com.dorvezo.greeicyjuanes.minifalda;

import android.content.res.Resources;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/** Resources that answer getStringArray with the test's arrays for the ids a test puts in. */
final class TestArrays {
    static final Map<Integer, String[]> ARRAYS = new HashMap<>();
    /**
     * Keyed by identity, so each base Resources gets exactly one wrapper, built once under the
     * class lock and then reused.
     */
    private static final Map<Resources, Resources> WRAPPED = new IdentityHashMap<>();

    static synchronized Resources wrap(Resources base) {
        Resources r = WRAPPED.get(base);
        if (r == null) {
            r = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    String[] a = ARRAYS.get(id);
                    return a != null ? a : super.getStringArray(id);
                }
            };
            WRAPPED.put(base, r);
        }
        return r;
    }
}
