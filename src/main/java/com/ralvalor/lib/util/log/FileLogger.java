/*
 * Writes each log call as a line appended to one file, for the D and E levels of Logger. Every
 * write opens the file in append mode, writes the line and closes the file again. Writes run
 * synchronized on the logger, so lines from several threads never interleave, and the shared
 * SimpleDateFormat, which is not thread-safe, is used by one thread at a time.
 */
package com.ralvalor.lib.util.log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logger that appends one line per message to a file: time, level, tag and message. IO errors
 * are only printed.
 */
public class FileLogger extends Logger {

    private final File file;
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yy-MM-dd HH:mm:ss.SSS", Locale.US);

    public FileLogger(String filePath) {
        file = new File(filePath);
        // There is no parent when the path has no directory part, and then nothing is created.
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
    }

    @Override
    public void d(String msg) {
        write("D", msg);
    }

    @Override
    public void e(String msg) {
        write("E", msg);
    }

    /**
     * The message followed by the arguments joined with ", ".
     */
    @Override
    public void d(String format, Object... args) {
        write("D", format + join(args));
    }

    @Override
    public void e(String format, Object... args) {
        write("E", format + join(args));
    }

    private synchronized void write(String level, String msg) {
        FileWriter writer = null;
        try {
            writer = new FileWriter(file, true);
            writer.write(timeFormat.format(new Date()) + " " + level + "/" + tag + ": " + msg + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
