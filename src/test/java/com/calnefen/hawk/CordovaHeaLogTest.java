/*
 * Checks the cordovaHeaLog plugin's log action. Each call answers with its type and arguments
 * joined by spaces and appends an entry to a per-month file on external storage. A file planted in
 * the month folder from 30 days back must be removed, and an empty argument is refused with an
 * error.
 */
package com.calnefen.hawk;

import static com.calnefen.hawk.CordovaHost.assertSent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Environment;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import org.apache.cordova.PluginResult.Status;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CordovaHeaLogTest {

  @Test
  public void logAppendsToTheFileOfItsTypeAndRemovesTheMonth30DaysBack() throws Exception {
    CordovaHost host = new CordovaHost();
    SimpleDateFormat month = new SimpleDateFormat("yyyy-MM");
    File logs = new File(Environment.getExternalStorageDirectory(), "com.example.applog/log");
    Calendar back = Calendar.getInstance();
    back.add(Calendar.DATE, -30);
    // Sits in the folder of the month 30 days back and must be gone after logging.
    File old = new File(logs, month.format(back.getTime()) + "/info(old).log");
    old.getParentFile().mkdirs();
    old.createNewFile();

    for (String type : new String[] {"error", "crash", "debug", "info"}) {
      String id = host.exec("cordovaHeaLog", "log", "[\"" + type + "\",\"Pay\",\"refused\"]");
      assertSent(host.last(id), Status.OK, "\"" + type + " Pay refused\"");
    }

    assertFalse(old.exists());
    String now = month.format(new Date());
    assertEquals(1, entries(new File(logs, now + "/error(" + now + ").log")));
    assertEquals(1, entries(new File(logs, now + "/crash(" + now + ").log")));
    // The info file holds two entries while the error and crash files hold one each, so the debug
    // call is expected to land in the info file.
    assertEquals(2, entries(new File(logs, now + "/info(" + now + ").log")));

    String empty = host.exec("cordovaHeaLog", "log", "[\"info\",\"\",\"x\"]");
    assertSent(host.last(empty), Status.ERROR, "\"参数不可为空\"");
  }

  private static int entries(File log) throws Exception {
    String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
    // Counts separator occurrences. split with limit -1 keeps the trailing empty part, so a file
    // of two entries splits into three parts and gives 2.
    return text.split("   Pay\nrefused\n\n", -1).length - 1;
  }
}
