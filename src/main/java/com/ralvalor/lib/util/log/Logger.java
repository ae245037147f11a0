/*
 * Abstract base for tagged loggers, with "MWM" as the default tag; subclasses supply d and e for
 * plain and format-style messages.
 */
package com.ralvalor.lib.util.log;

import android.text.TextUtils;

public abstract class Logger {

    protected String tag = "MWM";

    protected Logger() {}
    protected Logger(String tag) {
        this.tag = tag;
    }

    /**
     * Comma-joins the arguments; a null array gives an empty string.
     */
    protected static String join(Object... objects) {
        if (objects != null) {
            return TextUtils.join(", ", objects);
        } else {
            return "";
        }
    }

    public abstract void d(String msg);
    public abstract void e(String msg);
    public abstract void d(String format, Object... args);
    public abstract void e(String format, Object... args);

}
