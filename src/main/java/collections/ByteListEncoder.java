package collections;

import java.util.ArrayList;
import java.util.List;

import support.ByteFormatter;

public final class ByteListEncoder {

    private ByteListEncoder() {
    }

    /** The bytes, each formatted, joined by the separator; the mask is the call's default-argument mask. */
    public static String joinToString(byte[] bytes, String separator, ByteFormatter transform, int mask) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) sb.append(separator);
            sb.append(transform.invoke(bytes[i]));
        }
        return sb.toString();
    }

    public static List<Byte> toList(byte[] bytes) {
        List<Byte> list = new ArrayList<>(bytes.length);
        for (byte b : bytes) list.add(b);
        return list;
    }
}
