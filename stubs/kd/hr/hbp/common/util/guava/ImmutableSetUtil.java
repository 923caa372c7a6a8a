/* Stand-in for the platform: immutable sets through guava. */
package kd.hr.hbp.common.util.guava;

import com.google.common.collect.ImmutableSet;

public final class ImmutableSetUtil {

    private ImmutableSetUtil() {
    }

    public static ImmutableSet<String> of(String... elements) {
        return ImmutableSet.copyOf(elements);
    }
}
