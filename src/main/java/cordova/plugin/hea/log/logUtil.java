/*
 * Appends log entries to files on external storage, grouped into one folder per month under a
 * fixed directory. Each write first removes the month folder named for the date 30 days earlier.
 * It then appends a timestamped entry to the error, crash or info file of the current month. It
 * returns false only when the write throws IOException.
 */
package cordova.plugin.hea.log;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class logUtil {
    /**
     * Subtracted from today's day of the month in getDateBefore.
     */
    private static int SDCARD_LOG_FILE_SAVE_DAYS = 30;
    private static String LOG_PATH_SDCARD_DIR = Environment
            .getExternalStorageDirectory().toString() + "/com.example.applog/log/";

    private static SimpleDateFormat LogSdf = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");
    private static SimpleDateFormat logDay = new SimpleDateFormat("dd");
    /**
     * The yyyy-MM key names both the month folder and the suffix of the file name.
     */
    private static SimpleDateFormat logTime = new SimpleDateFormat("yyyy-MM");

    /**
     * 将异常信息记录到SDCard上
     */
    public static boolean writeLogtoFile(String mylogtype, String tag, String text) {
        delFile();
        Date nowtime = new Date();
        // An entry is the timestamp, three spaces and the tag, then the text on the next line;
        // newLine below adds a blank line after each entry.
        String needWriteMessage = LogSdf.format(nowtime) + "   " + tag + "\n"
                + text + "\n";
        String logFolder = logTime.format(new Date());
        String logFileName;
        // Any type other than error or crash goes to the info file.
        if (mylogtype.equals("error"))
            logFileName = "error(" + logTime.format(new Date())
                    + ").log";
        else if (mylogtype.equals("crash"))
            logFileName = "crash(" + logTime.format(new Date())
                    + ").log";
        else
            logFileName = "info(" + logTime.format(new Date())
                    + ").log";
        // create folder
        File file = new File(LOG_PATH_SDCARD_DIR + logFolder);
        if (!file.exists()) {
            file.mkdirs();
        }
        File f = new File(LOG_PATH_SDCARD_DIR + logFolder, logFileName);
        // FileWriter opens in append mode and creates the file if it is absent.
        try (FileWriter filerWriter = new FileWriter(f, true);
             BufferedWriter bufWriter = new BufferedWriter(filerWriter)) {
            bufWriter.write(needWriteMessage);
            bufWriter.newLine();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 删除制定的日志文件
     */
    private static void delFile() {
        // Removes the files inside the folder before the folder itself, because File.delete does
        // not remove a directory that still has entries.
        String needDelFiel = logTime.format(getDateBefore());
        File file = new File(LOG_PATH_SDCARD_DIR, needDelFiel);
        if (file.exists()) {
            for (File log : file.listFiles()) {
                log.delete();
            }
            file.delete();
        }
    }

    /**
     * 得到现在时间前的几天日期，用来得到需要删除的日志文件名
     */
    private static Date getDateBefore() {
        Date nowtime = new Date();
        Calendar now = Calendar.getInstance();
        now.setTime(nowtime);
        // Calendar is lenient by default, so a day below 1 rolls back into the previous month; for
        // example, day 10 minus 30 gives -20, which resolves to a date in the prior month.
        now.set(Calendar.DATE, now.get(Calendar.DATE)
                - SDCARD_LOG_FILE_SAVE_DAYS);
        return now.getTime();
    }
}
