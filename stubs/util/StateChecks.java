// Stand-in for media3's Assertions: state checks that throw on a false condition.
package util;

public final class StateChecks {
    public static void checkState(boolean condition) {
        if (!condition) throw new IllegalStateException();
    }
}
