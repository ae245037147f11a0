/*
 * Appends timestamped lines to a log file named after the current minute in a given directory,
 * flushing after each write. After close, later writes are ignored.
 */
package im.xingzhe.record.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileLogger {

    SimpleDateFormat timeFormat;
    BufferedWriter writer;

    public FileLogger(String dirPath) {
        timeFormat = new SimpleDateFormat("yy-MM-dd HH:mm:ss:SSS: ", Locale.CHINA);
        try {
            File logFile = createLogFile(dirPath);
            // The file is opened in append mode, so loggers created within the same minute share
            // one file. If opening fails, writer stays null and write does nothing.
            writer = new BufferedWriter(new FileWriter(logFile, true));
            writer.write("========== log start ===========");
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public File createLogFile(String dirPath) throws IOException {
        // 首先获得存放Log文件的文件夹，如果不存在那么就新建一个
        File dir = new File(dirPath);
        // 首先判断文件夹是否存在
        if (!dir.exists()) {
            // 如果该文件夹不存在，就需要新建这个文件夹
            dir.mkdirs();
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH:mm", Locale.CHINA);

        File file = new File(dir, dateFormat.format(new Date(System.currentTimeMillis())) + ".log");
        if (!file.exists()) {
            file.createNewFile();
        }
        return file;
    }

    public void close() {
        try {
            if (writer != null) {
                writer.close();
            }
            writer = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void write(String logString) {
        // writer is null when the file could not be opened or after close.
        if (writer == null) {
            return;
        }
        try {
            writer.newLine();
            // Each entry starts on a new line, so the start marker written by the constructor ends
            // up on its own line before the first entry.
            writer.write(timeFormat.format(new Date(System.currentTimeMillis())) + logString);
            // Flushing each line keeps the file current even if close is never called.
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
