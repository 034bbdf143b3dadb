/*
 * Downloads an APK from the URL given to execute into the public Downloads folder as backseat.apk.
 * It shows a horizontal progress dialog and status text while the download runs, then saves a
 * version taken from the URL and asks MainActivity to install the file. onPreExecute and
 * onProgressUpdate run on the UI thread around doInBackground, which sets the file and link fields
 * that onPostExecute reads afterwards. A failed download deletes the file, so onPostExecute finds
 * no file and returns without installing.
 */
package ralleren.bsd.backseat.classes;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import ralleren.bsd.backseat.R;
import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.common.AppSharedPreferences;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class DownloadFile extends AsyncTask<String, Integer, String> {

    /**
     * Created in onPreExecute if absent; dismissed in onPostExecute or when a step fails.
     */
    private ProgressDialog progress;
    /**
     * Set by doInBackground; onPostExecute treats its existence as the sign that the download
     * succeeded.
     */
    private File file;
    private Context context;
    /**
     * First URL passed to execute; onPostExecute parses the saved version out of it.
     */
    private String appDownloadLink;

    public DownloadFile(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        try {
            super.onPreExecute();
            if (progress == null)
                progress = new ProgressDialog(context);
            progress.setTitle(context.getString(R.string.downloading));
            progress.setMessage(context.getString(R.string.downloadingFile));
            progress.setIndeterminate(false);
            progress.setCancelable(false);
            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            this.progress.show();
            // The cast assumes GLOBAL_CONTEXT holds a MainActivity; any failure in this block goes
            // to the catch, which dismisses the dialog.
            BackSeatStatus.statusMsg = context.getResources().getString(R.string.downloadingFile);
            ((MainActivity) StaticDeclarations.GLOBAL_CONTEXT).pimStatusUpdate();
        }
        catch (Exception e)
        {
            StaticDeclarations.IS_STATUS_UPDATE_CALL_ON_CREATE = true;
            String sError = "[Exception in DownloadFile:onPreExecute] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("DownloadFile", sError + "\n");
            if(progress != null)
                this.progress.dismiss();
        }
    }

    protected String doInBackground(String... urls) {
        int count;
        try {
            File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!downloadDir.exists() || !downloadDir.isDirectory())
                downloadDir.mkdir();

            // Any earlier backseat.apk is removed first, so if the download fails before writing
            // starts, no leftover package remains for onPostExecute to install.
            file = new File(downloadDir , "backseat.apk");
            if(file.exists()) {
                file.delete();
            }
            URL url = new URL(urls[0]);

            appDownloadLink = urls[0];

            StaticDeclarations.IS_STATUS_UPDATE_CALL_ON_CREATE = false;

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            // getContentLength returns -1 when the server sends no length, which the percent step
            // below handles.
            int fileLength = connection.getContentLength();
            Log.d("DownloadFilesTask", "Length of file: " + fileLength/1000+"Kbytes");

            // The bytes are read through url.openStream(); connection here only supplies the
            // length.
            InputStream input = new BufferedInputStream(url.openStream());
            FileOutputStream output = new FileOutputStream(file);
            byte data[] = new byte[1024];
            long downloadedBytes = 0;
            int lastPercent = -1;
            while ((count = input.read(data)) != -1) {
                downloadedBytes += count;
                // Gives the percent of bytes received so far: 500,000 of 2,000,000 gives 25, and
                // an unknown length keeps it at 0. Multiplying the long count by 100 before
                // dividing keeps the result from truncating to 0.
                int percent = fileLength > 0 ? (int) ((downloadedBytes * 100) / fileLength) : 0;
                // Publishing only when the percent changes sends about one update per percent
                // instead of one per 1024-byte chunk.
                if (lastPercent != percent) {
                    publishProgress(percent);
                    lastPercent = percent;
                }
                output.write(data, 0, count);
            }
            input.close();

            //Close the OutputStream
            output.flush();
            output.close();

            //Close the Connection
            connection.disconnect();

        } catch (IOException e) {
            StaticDeclarations.IS_STATUS_UPDATE_CALL_ON_CREATE = true;
            file.delete(); // a partial file is no package to install
            if(progress != null)
                this.progress.dismiss();
            String sError = "Failed To Download" + "\n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("DownloadFile", sError + "\n");
        }
        // The result is unused; onPostExecute decides from the file instead.
        return null;
    }

    protected void onProgressUpdate(Integer... values) {
        try {
            // The status text is the downloading string followed directly by the percent digits.
            BackSeatStatus.statusMsg = context.getResources().getString(R.string.downloadingFile) + String.format(Locale.US, "%d",values[0]) ;
            if(this.progress != null)
                this.progress.setProgress(values[0]);
        }catch (Exception e){
            String sError = "[Exception in DownloadFile:onProgressUpdate] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("DownloadFile", sError + "\n");
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if(progress != null)
            progress.dismiss();
        // With no file, the download failed or never created it, so there is nothing to install.
        if (file == null || !file.exists())
            return;
        try {
            if (!appDownloadLink.isEmpty()){
                // The version is the part of the link after its second hyphen, up to that part's
                // first dot: a link ending "app-release-42.apk" gives "42". A link with fewer than
                // two hyphens throws here, the catch logs it, and the install call is skipped.
                String[] arr = appDownloadLink.split("-");
                String version = arr[2];
                version = version.split("\\.")[0];
                AppSharedPreferences.saveLastDownloadedAppVersion(context, version);
            }
            ((MainActivity) StaticDeclarations.GLOBAL_CONTEXT).installNewAppVersion();
        }
        catch (Exception e)
        {
            StaticDeclarations.IS_STATUS_UPDATE_CALL_ON_CREATE = true;
            String sError = "[Exception in DownloadFile:onPostExecute] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("DownloadFile", sError + "\n");
        }
    }
}
