package text;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class CharsetConstants {

    public static final Charset charset = StandardCharsets.UTF_8;

    private CharsetConstants() {
    }
}
