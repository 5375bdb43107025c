package androidx.datastore.preferences.protobuf;

public final class e_2 {

    private e_2() {
    }

    /** The prefix followed by the number. */
    public static String b(int number, String prefix) {
        return prefix + number;
    }
}
