package im.xingzhe.record.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtils {

    /**
     * Formats a time in ms in the default time zone. type 1 gives the date only ("2016-05-12 "),
     * with a trailing space for a period word to follow; any other type gives date and time.
     */
    public static String formatTime(long time, int type) {
        String pattern = type == 1 ? "yyyy-MM-dd " : "yyyy-MM-dd HH:mm";
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }
}
