/*
 * Immutable pair of two values with null-safe equality and a matching hash.
 */
package unnamed;

import java.util.Objects;

public class SimplePair<F, S> {
    public final F first;
    public final S second;

    public SimplePair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        // Only the values are compared, so any two SimplePair objects with equal contents are
        // equal whatever their declared type arguments.
        if (!(o instanceof SimplePair)) {
            return false;
        }
        SimplePair pair = (SimplePair) o;
        return Objects.equals(pair.first, first) && Objects.equals(pair.second, second);
    }

    @Override
    public int hashCode() {
        // XOR of both hashes, with null counting as 0; any pair of two equal values such as (x, x)
        // hashes to 0.
        return (first == null ? 0 : first.hashCode()) ^ (second == null ? 0 : second.hashCode());
    }

    @Override
    public String toString() {
        StringBuilder b = StringBuilders.create("Pair{");
        b.append(String.valueOf(first)).append(" ").append(String.valueOf(second)).append("}");
        return b.toString();
    }
}
