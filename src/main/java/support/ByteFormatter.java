package support;

import java.util.Locale;

/** Formats one byte as two upper-case hex digits. */
public final class ByteFormatter {

    /** The int is the lambda's id that the call passes; there is one lambda. */
    public ByteFormatter(int id) {
    }

    public CharSequence invoke(byte b) {
        return String.format(Locale.US, "%02X", b);
    }
}
