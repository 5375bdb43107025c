/*
 * Turns a byte into two upper-case hex digits, so the negative byte (byte) 0xA1 gives A1, with
 * ASCII digits under any default locale.
 */
package support;

import java.util.Locale;

import kotlin.jvm.functions.Function1;

/** Formats one byte as two upper-case hex digits. */
public final class ByteFormatter implements Function1<Byte, CharSequence> {

    @Override
    public CharSequence invoke(Byte b) {
        return String.format(Locale.US, "%02X", b);
    }
}
