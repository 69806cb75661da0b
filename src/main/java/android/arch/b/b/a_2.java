/*
 * Holds nine values given to the constructor and answers one version question. a(version) returns
 * true only when h is set and version is not in set i; a null i excludes nothing. For example,
 * with h true and i = {3}, a(3) is false and a(4) is true, and with h false every version gives
 * false.
 */
package android.arch.b.b;

import android.content.Context;

import java.util.List;
import java.util.Set;

/**
 * Immutable database configuration.
 */
public class a_2 {
    public final android.arch.b.a.c_2.c_3 a;

    public final Context b;

    public final String c;

    public final f.d d;

    public final List<f.b_2> e;

    public final boolean f;

    public final f.c_2 g;

    public final boolean h;

    // Versions from which no migration is required
    private final Set<Integer> i;

    public a_2(Context b, String c, android.arch.b.a.c_2.c_3 a, f.d d, List<f.b_2> e, boolean f, f.c_2 g,
            boolean h, Set<Integer> i) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
        this.g = g;
        this.h = h;
        this.i = i;
    }

    /**
     * Returns whether a migration is required from the given version.
     */
    public boolean a(int version) {
        if (h) {
            Set<Integer> excluded = this.i;
            // A null set counts as excluding no version.
            if (excluded == null || !excluded.contains(version)) {
                return true;
            }
        }
        return false;
    }
}
