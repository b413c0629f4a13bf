// Stand-in for androidx.core.util.Pair.
package androidx.core.util;

/**
 * No equals or hashCode here, unlike androidx Pair.
 */
public class Pair<F, S> {
    public final F first;
    public final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
