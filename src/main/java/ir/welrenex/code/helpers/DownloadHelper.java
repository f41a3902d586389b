/*
 * Saves a file given as a source string into the public Downloads folder without blocking the
 * caller. download queues the work on a background executor, where FileSource reads the bytes and
 * picks a name and MIME type. saveToDownloads then writes them through MediaStore or the file
 * system. Either way the outcome is posted to the activity's UI thread as onSaved with a path or
 * onFailed with one of the two reason constants.
 */
package ir.welrenex.code.helpers;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// downloadFile and friends. saves a url/base64 source into the public Downloads folder.
//
// the callback receives the saved path or a failure reason.
public class DownloadHelper {

    /**
     * Sent when the source gives no bytes at all, null or empty.
     */
    public static final String ReasonInvalidFile = "invalid_file";

    /**
     * Sent for any exception while reading or saving, after it is recorded in Crashlytics.
     */
    public static final String ReasonFailed = "download_failed";

    /**
     * downloads run one at a time on their own thread.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * both callbacks arrive on the UI thread.
     */
    public interface OnDownloadResult {

        void onSaved(String path);

        void onFailed(String reason);
    }

    /**
     * Returns at once, and a null result just drops the outcome. Because the tasks share one
     * thread, a slow download holds up the ones queued after it.
     */
    public static void download(Activity activity, String source, String fileName, OnDownloadResult result) {
        executor.execute(() -> {
            try {
                byte[] bytes = FileSource.read(source);

                if (bytes == null || bytes.length == 0) {
                    fail(activity, result, ReasonInvalidFile);
                    return;
                }

                String safeName = FileSource.getFileName(fileName, source, "file");
                String path = saveToDownloads(activity, bytes, safeName, FileSource.getMimeType(safeName, source));

                activity.runOnUiThread(() -> {
                    if (result != null) {
                        result.onSaved(path);
                    }
                });
            } catch (Exception e) {
                // Catches everything from reading, naming and saving, including the IOExceptions
                // thrown by saveToDownloads.
                FirebaseCrashlytics.getInstance().recordException(e);
                fail(activity, result, ReasonFailed);
            }
        });
    }

    // on SDK 29 and newer a MediaStore.Downloads row, marked done only after the stream completes;
    // on older devices a file in the shared Downloads directory.
    private static String saveToDownloads(Activity activity, byte[] bytes, String fileName, String mimeType) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = activity.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            // IS_PENDING 1 hides the new row from other apps until the update below clears it.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);

            // A null uri means the provider refused the insert; it becomes an IOException, so
            // download reports ReasonFailed.
            Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("no MediaStore row");
            }
            try (OutputStream out = resolver.openOutputStream(uri)) {
                if (out == null) {
                    throw new IOException("no output stream");
                }
                out.write(bytes);
            } catch (IOException e) {
                // a failed write removes its pending row, else it stays behind hidden and half written.
                resolver.delete(uri, null, null);
                throw e;
            }
            // Only IS_PENDING is sent in the update, so the name, type and path set at insert stay
            // as they were.
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
            // The returned path is relative, for example "Download/report.pdf", not an absolute
            // file path as on older devices.
            return Environment.DIRECTORY_DOWNLOADS + "/" + fileName;
        }

        // On these older releases writing here needs storage permission; without it
        // FileOutputStream throws and the caller gets ReasonFailed.
        File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("cannot create " + directory);
        }
        File file = new File(directory, fileName);
        // A file of the same name is overwritten, since FileOutputStream truncates it.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file.getAbsolutePath();
    }

    private static void fail(Activity activity, OnDownloadResult result, String reason) {
        activity.runOnUiThread(() -> {
            if (result != null) {
                result.onFailed(reason);
            }
        });
    }
}
