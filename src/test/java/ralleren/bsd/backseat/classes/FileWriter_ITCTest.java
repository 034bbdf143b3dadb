/*
 * Checks the files that StaticFunctions.WriteinLogFile fills through its writer thread: one file
 * per name under BackseatLogs, each entry two newlines, a time stamp and the text. It also checks
 * that a full file is shortened before the next entry goes in. Writing happens on another thread,
 * so each check first waits until the text is there.
 */
package ralleren.bsd.backseat.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ralleren.bsd.backseat.BackseatApp.await;
import static ralleren.bsd.backseat.BackseatApp.readLog;

import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralleren.bsd.backseat.BackseatApp;
import ralleren.bsd.backseat.common.StaticFunctions;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileWriter_ITCTest {

    /**
     * The get_HHMMSSsss stamp and a dash, for example "14:03:09.007 - ".
     */
    private static final String STAMP = "\\d\\d:\\d\\d:\\d\\d\\.\\d{3} - ";

    private BackseatApp app;
    private File logs;

    @Before
    public void startApp() throws Exception {
        app = new BackseatApp();
        logs = new File(Environment.getExternalStorageDirectory(), "BackseatLogs");
    }

    @After
    public void stopApp() {
        app.stop();
    }

    @Test
    public void eachNameHasItsLogFileOfStampedLines() throws Exception {
        StaticFunctions.WriteinLogFile("Meter", "started");
        StaticFunctions.WriteinLogFile("Meter", "stopped");
        StaticFunctions.WriteinLogFile("Fare", "120");
        await(() -> readLog("Meter").contains("stopped") && readLog("Fare").contains("120"));
        // Entries keep their order, and since each starts with two newlines the file opens with
        // two empty lines.
        assertTrue(readLog("Meter").matches("\n\n" + STAMP + "started\n\n" + STAMP + "stopped"));
        assertTrue(readLog("Fare").matches("\n\n" + STAMP + "120"));

        // A name with a space in it; the asserts below show that listing the files deletes it.
        File spaced = new File(logs, "old copy_Logs.txt");
        assertTrue(spaced.createNewFile());
        assertTrue(Arrays.asList(FileWriter_ITC.getAllFiles()).contains(new File(logs, "Meter_Logs.txt")));
        assertFalse(spaced.exists());
    }

    @Test
    public void aFullLogFileIsCutDownBeforeTheNextLine() throws Exception {
        // 1,000,000 characters: 300000 letter o's, then 700000 letter n's, so what is kept can be
        // told apart from what is cut.
        char[] full = new char[1000000];
        Arrays.fill(full, 0, 300000, 'o');
        Arrays.fill(full, 300000, full.length, 'n');
        // Created here, since the writer may not have made the folder yet.
        logs.mkdirs();
        Files.write(new File(logs, "Meter_Logs.txt").toPath(), new String(full).getBytes());

        StaticFunctions.WriteinLogFile("Meter", "next");
        await(() -> readLog("Meter").endsWith("next"));
        // The first 300000 characters are gone and the last 700000 are kept, followed by the new
        // entry.
        assertTrue(readLog("Meter").matches("n{700000}\n\n" + STAMP + "next"));
    }
}
