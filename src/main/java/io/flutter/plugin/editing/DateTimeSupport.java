package io.flutter.plugin.editing;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/** The shop's zone and the receipt's date-time pattern. */
public final class DateTimeSupport {

    private DateTimeSupport() {
    }

    public static ZoneId zoneId() {
        return ZoneId.of("Asia/Phnom_Penh");
    }

    public static DateTimeFormatter formatter() {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd hh:mm a", Locale.US);
    }
}
