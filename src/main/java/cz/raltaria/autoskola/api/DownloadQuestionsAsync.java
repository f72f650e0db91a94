/*
 * Downloads the question package zip and installs it, following the AsyncTask shape by hand.
 * execute runs onPreExecute on the calling thread, doInBackground on a new thread, and posts
 * onPostExecute back to the UI thread. The zip is saved in Folders.getTempPath(). The stored
 * question version is then reset to 0, the picture and video folders and all questions in the
 * Database are deleted, and each zip entry is written to a folder chosen by its path depth. Dialog
 * text and counters are updated from the worker thread through runOnUiThread, and the listener
 * gets onOK or onCancel from the final Result.
 */
package cz.raltaria.autoskola.api;

import android.app.Activity;
import android.util.Log;

import cz.raltaria.autoskola.Constants;
import cz.raltaria.autoskola.R;
import cz.raltaria.autoskola.activities.ActivityMain;
import cz.raltaria.autoskola.dlgs.SimpleProgressDlg;
import cz.raltaria.autoskola.json.ServerGetVersionResponse;
import cz.raltaria.autoskola.listener.OkCancelListener;
import cz.raltaria.autoskola.listener.Result;
import cz.raltaria.autoskola.utils.HttpUtils;
import cz.raltaria.autoskola.utils.OtherUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DownloadQuestionsAsync {

    private Activity activity;
    private static final String DATA_FILENAME = "data.zip";
    private SimpleProgressDlg progressDlg = null;
    private ServerGetVersionResponse serverResponse = null;
    private OkCancelListener listener = null;

    public DownloadQuestionsAsync(Activity _activity, ServerGetVersionResponse _serverResponse, OkCancelListener _listener) {
        activity = _activity;
        serverResponse = _serverResponse;
        listener = _listener;
    }


    /**
     * Call this on the UI thread, since onPreExecute creates and shows the dialog directly; only
     * doInBackground runs on the new thread.
     */
    public void execute(){
        onPreExecute();

        Thread t = new Thread() {
            @Override
            public void run() {
                final Result result = doInBackground();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        };
        t.start();
    }

    protected void onPreExecute() {
        // Orientation stays fixed from here until onPostExecute restores the default.
        ActivityMain.fixCurrentOrientation(activity);
        progressDlg = new SimpleProgressDlg(activity);
        progressDlg.setType(SimpleProgressDlg.TYPE_CIRCLE_PROGRESS);
        progressDlg.show();

        progressDlg.setProgress(0);
        progressDlg.setTopMessage(activity.getString(R.string.download_Downloading));
        progressDlg.setBottomMessage(activity.getString(R.string.download_DownloadingQuestions));
    }

    protected void onPostExecute(Result result) {
        ActivityMain.setDefaultOrientation(activity);
        try {
            if (progressDlg.isShowing())
                progressDlg.dismiss();
        } catch (Exception e) {
        }

        // isOk decides the listener branch, and the Result is passed on so the caller sees the
        // error message.
        if (result.isOk())
            listener.onOK(result);
        else
            listener.onCancel(result);
    }

    private Result doInBackground() {
        Result ret = downloadData();
        // The version is reset to 0 before unzipping, so after a failed unzip the stored version
        // is 0 instead of the old value.
        if (ret.isOk()) {
            // Downloaded successfully
            Database.putSystemIntStatic(activity, Constants.OTAZKY_VERSION_KEY, 0);
            ret = unzipFile((String) ret.getData());
        }
        return ret;
    }

    private Result downloadData() {
        // Called from the download thread, so each update is posted to the UI thread. The double
        // is truncated: 42.7 is shown as "42 %".
        HttpUtils.ProgressListener progressListener = new HttpUtils.ProgressListener() {

            @Override
            public void onProgress(final double progress) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int progInt = (int) progress;
                        progressDlg.setProgress(progInt + " %");
                    }
                });
            }
        };

        // On success the data is the full path of the saved zip, which doInBackground passes to
        // unzipFile. On failure the code is 7 with an internet error message.
        boolean ok = HttpUtils.downloadFile(Folders.getTempPath(), DATA_FILENAME, serverResponse.question_download_url, "", progressListener);
        if (ok) {
            return new Result(0, "", Folders.getTempPath() + "/" + DATA_FILENAME);
        } else {
            return new Result(7, activity.getString(R.string.error_InternetError));
        }
    }

    // Rejects zip entries that would be written outside the output folder
    public static void ensureZipPathSafety(String outputFolder, String zipEntryName) throws SecurityException, IOException {
        String destDirCanonicalPath = (new File(outputFolder)).getCanonicalPath();
        String destFileCanonicalPath = (new File(outputFolder, zipEntryName)).getCanonicalPath();
        if (!destFileCanonicalPath.startsWith(destDirCanonicalPath)) {
            throw new SecurityException(destDirCanonicalPath + "\n\n" + destFileCanonicalPath);
        }
    }

    private Result unzipFile(String inputFile) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDlg.setTopMessage(activity.getString(R.string.download_Unziping));
                progressDlg.setBottomMessage(activity.getString(R.string.download_UnzipingFiles));
            }
        });

        // The zip is opened first, so a missing file returns code 7 before any folder or question
        // is deleted.
        InputStream in = null;
        try {
            in = new FileInputStream(inputFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return new Result(7, activity.getString(R.string.error_FileOpen));
        }

        //Delete previous
        OtherUtils.deleteRecursive(new File(Folders.getSinglePath()));
        OtherUtils.deleteRecursive(new File(Folders.getSingleVideoPath()));
        OtherUtils.deleteRecursive(new File(Folders.getTriplePath()));

        // Database delete
        if (!Database.deleteAllQuestionsStatic()) {
            return new Result(7, activity.getString(R.string.error_DatabaseWriteError));
        }

        ZipInputStream zipInputStream = new ZipInputStream(in);

        ZipEntry zipEntry = null;
        try {
            int filesWritten = 0;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                String entryName = zipEntry.getName();
                // Backslashes become File.separator, which is "/" on Android, so
                // backslash-separated entry names split the same way as forward-slash ones below.
                entryName = entryName.replaceAll("\\\\",  File.separator);
                byte[] buffer = new byte[64 * 1024];
                int size = 0;

                // Entries ending in "/" are directory records and produce no file.
                if (!entryName.endsWith("/")) {   // filter directories
                    String fileName = "";
                    String path = "";
                    // Path depth selects the target: "name" goes to the database folder, and
                    // "sub/name" goes to getPicturePath("sub"), so "triple/a.png" becomes a.png in
                    // the triple folder. Deeper entries are only logged, leave fileName empty and
                    // are skipped.
                    String[] parts = entryName.split("[/]");
                    if (parts.length == 1) {
                        //System files in main app folder (signature)
                        fileName = entryName;
                        path = Folders.getDatabasePath();
                    } else if (parts.length == 2) {
                        //Images in sub dir
                        fileName = parts[1];
                        path = Folders.getPicturePath(parts[0]);
                    } else {
                        Log.e("AAA", entryName);
                    }

                    // only files
                    if (!fileName.isEmpty()) {
                        // Counts written files for the dialog. The final copy is needed because
                        // the Runnable can only capture an effectively final value.
                        filesWritten++;
                        final int finalFilesWritten = filesWritten;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDlg.setProgress(finalFilesWritten);
                            }
                        });

                        String fullPath = path + "/" + fileName;
                        // Checked before the FileOutputStream is created, so a rejected entry
                        // creates no file and ends the whole unzip through the SecurityException
                        // branch.
                        ensureZipPathSafety(path, fileName);
                        File file = new File(fullPath);
                        FileOutputStream fout = new FileOutputStream(file);

                        try {
                            // read returns -1 at the end of the current entry, not at the end of
                            // the archive.
                            while ((size = zipInputStream.read(buffer)) != -1) {
                                fout.write(buffer, 0, size);
                            }
                        } finally {
                            fout.close();
                        }
                    }
                }
                zipInputStream.closeEntry();
            }
            zipInputStream.close();
            in.close();
        } catch (IOException e1) {
            e1.printStackTrace();
            try {
                zipInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return new Result(7, activity.getString(R.string.error_unzip));
        } catch (SecurityException e2) {
            e2.printStackTrace();
            try {
                zipInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return new Result(7, activity.getString(R.string.error_unzipSecurity));
        }

        // Success carries code 0 and no data.
        return new Result(0, "");
    }

}
