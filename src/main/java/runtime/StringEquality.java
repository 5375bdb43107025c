package runtime;

import java.util.Objects;

public final class StringEquality {

    private StringEquality() {
    }

    /** Null-safe equality. */
    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
