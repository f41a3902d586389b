package ir.welrenex.code.helpers;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// the shared file part for share, openWithApp and saving files.
//
// it accepts two inputs: http(s) url and base64/data-url. The data is read into a byte array
// first (downloads are size limited), then written inside the app cache for the FileProvider.
public class FileSource {


    /**
     * also the marker that getMimeType(fileName, source) uses to mean "unknown".
     */
    public static final String DefaultMimeType = "application/octet-stream";


    /**
     * 50 MiB = 52,428,800 bytes. This fits in int, so the int product is exact before widening.
     */
    private static final long MaxBytes = 50 * 1024 * 1024;


    /**
     * one hour = 3,600,000 ms.
     */
    private static final long KeepFilesFor = 60 * 60 * 1000;



    public static boolean isUrl(String value) {

        if (android.text.TextUtils.isEmpty(value)) return false;

        String source = value.trim();

        return source.startsWith("http://") || source.startsWith("https://");
    }



    // reads a supported source into memory.
    public static byte[] read(String source) throws IOException {

        // null or empty gives null, which callers report as invalid.
        if (android.text.TextUtils.isEmpty(source)) return null;

        source = source.trim();

        if (isUrl(source)) return download(source);

        return decodeBase64(source);
    }



    // reads the source and writes it into the given cache folder under a sanitized name.
    public static File resolve(Context context, String source, String fileName, String folder) throws IOException {

        byte[] bytes = read(source);

        // empty content returns null and no file is created.
        if (bytes == null || bytes.length == 0) return null;


        String safeName = getFileName(fileName, source, null);

        return writeToCache(context, bytes, folder, safeName);
    }


    public static File writeToCache(Context context, byte[] bytes, String folder, String safeName) throws IOException {

        File directory = new File(context.getCacheDir(), folder);

        if (!directory.exists() && !directory.mkdirs()) {

            throw new IOException("could not create " + folder);
        }


        // files older than an hour are cleared before writing, so the new file survives this pass.
        // An existing file with the same name is overwritten.
        deleteOldFiles(directory);


        File file = new File(directory, safeName);

        try (FileOutputStream output = new FileOutputStream(file)) {

            output.write(bytes);

            output.flush();
        }


        return file;
    }


    // creates the FileProvider URI for a cache file.
    public static Uri getUriForFile(Context context, File file) {

        // the authority must match the app's FileProvider declaration, and the file must lie in a
        // path that provider shares, or getUriForFile throws IllegalArgumentException.
        return androidx.core.content.FileProvider.getUriForFile(
                context,
                context.getPackageName() + ".provider",
                file
        );
    }



    // sanitizes the file name and adds an extension from the source when it has none.
    public static String getFileName(String fileName, String source, String fallbackBase) {

        String name = fileName == null ? "" : fileName.trim();


        // removes \ / : * ? " < > | and line breaks, so no path separators remain. For example, "
        // ../x?.pdf " becomes "..x.pdf", then "x.pdf" after the dot loop.
        name = name.replaceAll("[\\\\/:*?\"<>|\\r\\n]", "").trim();


        // "..." becomes empty here and takes the fallback name.
        while (name.startsWith(".")) {

            name = name.substring(1);
        }


        if (android.text.TextUtils.isEmpty(name)) {

            String base = android.text.TextUtils.isEmpty(fallbackBase) ? "file" : fallbackBase;

            // for example, fallback "image" gives "image_<current millis>".
            name = base + "_" + System.currentTimeMillis();
        }


        // true when there is no dot. A dot at index 0 can't remain after the loop.
        if (name.lastIndexOf('.') <= 0) {

            // take the extension from the data-url mime type, or else from the url
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(getDataUrlMimeType(source));

            if (extension == null && isUrl(source)) {

                extension = MimeTypeMap.getFileExtensionFromUrl(source);
            }


            if (!android.text.TextUtils.isEmpty(extension)) {

                name = name + "." + extension;
            }
        }


        return name;
    }



    // infers the MIME type from the file extension only.
    public static String getMimeType(String fileName) {

        if (fileName == null) return DefaultMimeType;


        int dot = fileName.lastIndexOf('.');

        // "report." and "report" both give the default.
        if (dot < 0 || dot == fileName.length() - 1) return DefaultMimeType;


        // for example, "Photo.JPG" looks up "jpg" and gives "image/jpeg".
        String extension = fileName.substring(dot + 1).toLowerCase();


        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        if (mimeType == null) return DefaultMimeType;


        return mimeType;
    }




    // MIME type is inferred first by file name, then by data url prefix.
    public static String getMimeType(String fileName, String source) {

        String mimeType = getMimeType(fileName);

        // a known extension wins over the data-url type.
        if (!DefaultMimeType.equals(mimeType)) return mimeType;


        String dataMimeType = getDataUrlMimeType(source);


        if (android.text.TextUtils.isEmpty(dataMimeType)) return DefaultMimeType;

        return dataMimeType;
    }



    /**
     * returns the text between "data:" and the first ';' or, without one, the first ','. For
     * example, "data:image/png;base64,..." gives "image/png" (index 5 to 14).
     */
    public static String getDataUrlMimeType(String source) {

        if (android.text.TextUtils.isEmpty(source)) return null;


        source = source.trim();


        // only data urls carry a mime type.
        if (!source.startsWith("data:")) return null;


        int semicolon = source.indexOf(';');

        if (semicolon < 0) {

            semicolon = source.indexOf(',');
        }


        // index 5 means an empty type, as in "data:;base64,...", which gives null.
        if (semicolon < 6) return null;


        return source.substring(5, semicolon);
    }




    // supports both formats:
    // - data:*/*;base64,AAAA
    // - AAAA
    public static byte[] decodeBase64(String source) {

        source = source.trim();


        if (source.startsWith("data:")) {

            int comma = source.indexOf(',');

            if (comma < 0) return null;


            // everything up to the first comma is dropped, whatever type is declared.
            source = source.substring(comma + 1);
        }


        // strips the spaces and line breaks that wrapped base64 often contains.
        source = source.replaceAll("\\s", "");


        try {

            return Base64.decode(source, source.matches(".*[-_].*") ? Base64.URL_SAFE : Base64.DEFAULT);

        } catch (IllegalArgumentException ignored) {

            // DEFAULT skips '-' and '_' rather than rejecting them, so a source holding them is
            // decoded url-safe above; other failures try the url-safe alphabet here. A second
            // failure throws IllegalArgumentException to the caller.
            return Base64.decode(source, Base64.URL_SAFE);
        }
    }








    // downloads a url, up to MaxBytes.
    public static byte[] download(String url) throws IOException {

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();


        // 15 s to connect and 30 s between reads.
        connection.setConnectTimeout(15000);

        connection.setReadTimeout(30000);

        connection.setInstanceFollowRedirects(true);


        // getInputStream throws IOException for HTTP statuses of 400 and above.
        try (InputStream input = connection.getInputStream()) {

            ByteArrayOutputStream output = new ByteArrayOutputStream();

            byte[] buffer = new byte[8192];

            long total = 0;

            int readCount;

            while ((readCount = input.read(buffer)) != -1) {

                total += readCount;


                // checked before buffering, so at most MaxBytes are held. A file of exactly 50 MiB
                // passes.
                if (total > MaxBytes) {

                    throw new IOException("the file is too big");
                }


                output.write(buffer, 0, readCount);
            }


            return output.toByteArray();

        } finally {
            // runs on success and on the size error alike.
            connection.disconnect();
        }
    }



    // deletes files in the folder that are older than KeepFilesFor.
    public static void deleteOldFiles(File directory) {

        try {

            File[] files = directory.listFiles();

            if (files == null) return;


            long expireAt = System.currentTimeMillis() - KeepFilesFor;


            for (File file : files) {

                // subdirectories are skipped. A failed delete is ignored and retried on the next
                // write.
                if (file.isFile() && file.lastModified() < expireAt) {

                    file.delete();
                }
            }

        } catch (Exception e) {
            // cleanup errors don't stop the write that follows.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
