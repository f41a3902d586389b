/*
 * Downloads a file into a Documents/AppFiles folder in public external storage and reports the
 * outcome through a callback. When caching is requested and the file already exists, the callback
 * gets that copy at once. Otherwise a new Retrofit client fetches the body asynchronously, and the
 * body is streamed to the target file. The callback then receives a Uri suited to the running
 * Android version. isCached is called once before onSuccess or onError on both paths.
 */
package ir.welrenex.code.network;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import ir.welrenex.code.helpers.FileSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class FileDownloader {

    public static void download(Activity context, String baseUrl, String fileUrl, String fileName, boolean shouldCache, OnDownloadComplete onDownloadComplete) {
        File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "AppFiles");
        // The mkdirs result is not checked. If the folder cannot be created, the write fails
        // later, and the caller sees a failed save and onError.
        if (!directory.exists()) {
            directory.mkdirs();
        }
        File file = new File(directory, fileName);
        // Only existence is checked, not size or content, so a file left by an earlier run counts
        // as cached. A cached result uses a file Uri even on Q and later, unlike a fresh download.
        if (shouldCache && file.exists()) {
            onDownloadComplete.isCached(true);
            Uri fileUri = Uri.fromFile(file);
            onDownloadComplete.onSuccess(fileUri, file);
            return;
        }

        // This is reported before the request starts, so the caller knows the result will come
        // from the network.
        onDownloadComplete.isCached(false);
        // A Retrofit instance is built on every call. A base URL that has a path must end in a
        // slash; otherwise Retrofit throws IllegalArgumentException here, out of download itself
        // and after isCached(false).
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .build();
        FileDownloadService apiService = retrofit.create(FileDownloadService.class);



        // Because of @Url, a relative fileUrl is resolved against baseUrl, and an absolute one
        // replaces it.
        Call<ResponseBody> call = apiService.downloadFile(fileUrl);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // A non-2xx status and a missing body both end in onError with a generic
                // IOException that carries no status code.
                if (response.isSuccessful() && response.body() != null) {

                    try {
                        // Any runtime exception from saving or from building the Uri is caught
                        // below and passed to onError.
                        boolean success = saveFileToDownloads(response.body(), file);
                        if (success) {
                            // On Q and later this is the FileProvider Uri of the downloaded file.
                            Uri fileUri = getFileUri(context,file);


                            onDownloadComplete.onSuccess(fileUri, file);
                        } else {
                            onDownloadComplete.onError(new IOException("خطا در دانلود فایل"));
                        }
                    } catch (Exception e) {
                        onDownloadComplete.onError(e);
                    }
                } else {
                    onDownloadComplete.onError(new IOException("خطا در دانلود فایل: "));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // This covers transport failures such as no connection or a timeout, and the
                // original throwable is kept as the cause.
                onDownloadComplete.onError(new IOException("خطا در دانلود فایل", t));
            }
        });
    }

    /**
     * Streams the body in 4096-byte chunks so the file is never fully in memory, and overwrites
     * any existing file. An IOException is logged, the partial file deleted, and becomes false.
     * Both streams are closed by try-with-resources.
     */
    private static boolean saveFileToDownloads(ResponseBody body, File file) {

        try (InputStream inputStream = body.byteStream(); FileOutputStream outputStream = new FileOutputStream(file)) {
            byte[] buffer = new byte[4096];
            int bytesRead;

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }

            outputStream.flush();
            return true;
        } catch (IOException e) {
            Log.e("FileDownloader", "Error saving file", e);
            file.delete();
            return false;
        }

    }

    private static Uri getFileUri(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            // file_paths.xml shares Documents/AppFiles/ as app_files.
            return FileSource.getUriForFile(context, file);
        } else {
            return Uri.fromFile(file);  // برای نسخه‌های قدیمی‌تر اندروید
        }
    }

    /**
     * For each download call the caller first gets isCached, then exactly one of onSuccess or
     * onError. The exception is a Retrofit build failure, which throws instead.
     */
    public interface OnDownloadComplete {
        void onSuccess(Uri fileUri, File file);
        void onError(Exception e);

        void isCached(boolean isCached);
    }
}
