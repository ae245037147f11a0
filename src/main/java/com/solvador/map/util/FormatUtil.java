package com.solvador.map.util;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * Text formats for distances, durations, names and URL parts.
 */
public class FormatUtil {

    /**
     * Characters left as they are by getJavaEncodingString besides letters and digits: the query
     * separators and unreserved marks, so '&', '=', ':' and '/' keep working.
     */
    private static final String URL_KEEP = ";,/?:@&=+$-_.!~*'()";

    /**
     * Metres below 1000 as whole metres ("523m"), otherwise kilometres with two decimals
     * ("1.25km").
     */
    public static String getFormatDistance(double metres) {
        if (metres < 1000) {
            return Math.round(metres) + "m";
        }
        return String.format(Locale.US, "%.2fkm", metres / 1000);
    }

    /**
     * Milliseconds as hours:minutes:seconds, e.g. 3723000 gives "01:02:03".
     */
    public static String getHMS(long ms) {
        long seconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * Display form of a name from the search engine: null gives "", surrounding blanks are dropped.
     */
    public static String fixName(String name) {
        return name == null ? "" : name.trim();
    }

    /**
     * Percent-encodes (UTF-8) every character that may not stand in a URL as it is, such as the
     * '|', '\\', '^', '`', '{' and '}' of encoded polylines and marker lists; the URL separators
     * are kept, so the string can be appended to a query as it is.
     */
    public static String getJavaEncodingString(String str) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || URL_KEEP.indexOf(c) >= 0) {
                out.append(c);
            } else {
                int end = Character.isHighSurrogate(c) && i + 1 < str.length() ? i + 2 : i + 1;
                try {
                    for (byte b : str.substring(i, end).getBytes("UTF-8")) {
                        out.append(String.format(Locale.US, "%%%02X", b & 0xff));
                    }
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
                i = end - 1;
            }
        }
        return out.toString();
    }
}
