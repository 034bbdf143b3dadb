/*
 * Queues log lines from any thread and writes them from this single background thread to per-name
 * text files in a BackseatLogs folder on external storage. WriteinLogFile timestamps a message,
 * adds "name^text" to the shared list and wakes the thread. run drains the list under the same
 * lock, appending each text to name_Logs.txt and trimming files that grow past about a million
 * bytes. The directory field is set only when a message is written, so getAllFiles returns null
 * until the first write.
 */
package ralleren.bsd.backseat.classes;

import android.os.Environment;
import android.util.Log;

import ralleren.bsd.backseat.common.StaticFunctions;
import ralleren.bsd.backseat.services.BackSeatService;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Objects;

@SuppressWarnings("all")
public class FileWriter_ITC extends Thread {

    private static File FileDocDirectoryPath;
    /**
     * Shared queue and lock; each entry is "filename^message".
     */
    private static final ArrayList<String> msgs_to_log = new ArrayList<>();

    @Override
    public void run() {
        // The flag is checked only between batches and after each wake-up, so the thread stops at
        // the first check that finds the service no longer running.
        while (BackSeatService.serviceRunning) {
            synchronized (msgs_to_log) {
                if (!msgs_to_log.isEmpty()) {
                    try {
                        String[] temp;
                        for (String msg : msgs_to_log){
                            // Limit 2 splits at the first caret only, so the message may contain
                            // carets but the file name may not.
                            temp = msg.split("\\^",2);
                            writeLogFile(temp[0], temp[1]);
                        }
                        // The clear sits inside the try, so if an entry throws, the whole batch
                        // stays queued and is written again on the next pass.
                        msgs_to_log.clear();
                    } catch (Exception ignored) {
                    }
                } else {
                    try {
                        msgs_to_log.notifyAll();
                        // wait releases the lock so WriteinLogFile can add entries; its notifyAll
                        // wakes this thread.
                        msgs_to_log.wait();
                    } catch (InterruptedException e) {
                        Log.w("FileWriter", "wait on msgs_to_log interrupted");
                    }
                }
            }
        }
    }

    public void WriteinLogFile(String filename, String msg) {
        synchronized (msgs_to_log) {
            String ToWrite = StaticFunctions.get_HHMMSSsss() + " - " + msg;
            msgs_to_log.add(filename+"^"+ToWrite);
            msgs_to_log.notifyAll();
        }
    }

    private void writeLogFile(String filename, String msg) {

        SetDirectoryPath();

        String logFileName = filename + "_Logs.txt";

        File logFile = new File(FileDocDirectoryPath, logFileName);

        try {
            FileWriter out;
            if (logFile.exists()) {
                // A file under 1,000,000 bytes is appended to; a larger one is rewritten with only
                // its tail.
                if (logFile.length() < 1000000) {
                    out = new FileWriter(logFile, true);
                } else {
                    // Log too large: keep only its newest 700000 chars
                    char[] cbuf;
                    int length = (int) logFile.length();
                    cbuf = new char[length];
                    FileReader in = new FileReader(logFile);
                    int read = in.read(cbuf, 0, length);
                    in.close();
                    out = new FileWriter(logFile, false);
                    // Keeps the last 700,000 chars read: reading 1,200,000 chars writes from
                    // offset 500,000, and a file with fewer than 700,000 chars is kept whole.
                    out.write(cbuf, Math.max(0, read - 700000), Math.min(read, 700000));
                }
            } else {
                out = new FileWriter(logFile, false);
            }
            // A blank line goes before each entry.
            out.write("\n\n" + msg);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void SetDirectoryPath() {

        FileDocDirectoryPath = new File(Environment.getExternalStorageDirectory() + "/" + "BackseatLogs" + "/");

        /**Create the Folder if not Present*/
        if (!FileDocDirectoryPath.exists() || !FileDocDirectoryPath.isDirectory()) {
            FileDocDirectoryPath.mkdir();
        }
    }

    public static File[] getAllFiles() {
        // Files with spaces in their names are deleted before the listing is taken.
        removeFilesWithSpacesInName();
        return FileDocDirectoryPath != null && FileDocDirectoryPath.list() != null && Objects.requireNonNull(FileDocDirectoryPath.list()).length >= 1
                ? FileDocDirectoryPath.listFiles()
                : null;
    }

    static void removeFilesWithSpacesInName() {
        if (FileDocDirectoryPath != null && FileDocDirectoryPath.list() != null && Objects.requireNonNull(FileDocDirectoryPath.list()).length >= 1) {
            //create a FilenameFilter to check for spaces in the names of files in the array
            FilenameFilter blankspace_filter = new FilenameFilter() {

                public boolean accept(File dir, String name) {
                    return (name.contains(" "));
                }
            };
            //create an array of the files filtered used the filter
            File[] blankspace_files = Objects.requireNonNull(FileDocDirectoryPath.listFiles(blankspace_filter));
            // delete the files
            for (File file : blankspace_files) {
                file.delete();
            }
        }

    }
}
