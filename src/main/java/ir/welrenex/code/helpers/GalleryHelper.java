/*
 * Saves a url or base64 source as a photo or video in the shared "Finca" album under Pictures or
 * Movies. save runs on a single background executor. It reads the bytes through FileSource,
 * derives a name (adding .mp4 for videos or an extension detected from the image bytes), and then
 * calls saveToGallery. On API 29 and newer, saveToGallery inserts a pending MediaStore row; older
 * versions write the file directly to public storage and ask the media scanner to index it. The
 * callback runs on the UI thread and receives the derived name, which on older versions is not
 * updated when a "(n)" suffix is added.
 */
package ir.welrenex.code.helpers;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// saveImage / saveVideo. saves a url/base64 source into the shared gallery album.
//
// the callback receives the saved file name or a failure reason.
public class GalleryHelper {


    /**
     * Album subfolder used on both paths, under Pictures for images and Movies for videos.
     */
    public static final String AlbumName = "Finca";


    public static final String ReasonInvalidFile = "invalid_file";

    public static final String ReasonFailed = "save_failed";


    /**
     * A single worker thread, separate from FileActionHelper's, so saves run one after another.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();



    public interface OnSavedToGallery {

        void onSaved(String fileName);

        void onFailed(String reason);
    }


    public static void saveImage(Activity activity, String source, String fileName, OnSavedToGallery result) {

        save(activity, source, fileName, "image", result);
    }


    public static void saveVideo(Activity activity, String source, String fileName, OnSavedToGallery result) {

        save(activity, source, fileName, "video", result);
    }


    /**
     * mediaType is "image" or "video" here; it picks the collection, directory, fallback extension
     * and fallback MIME type.
     */
    private static void save(Activity activity, String source, String fileName, String mediaType, OnSavedToGallery result) {

        executor.execute(() -> {
            try {
                byte[] bytes = FileSource.read(source);


                // Empty sources and data urls with no comma return no bytes; decode or download
                // errors throw instead and become ReasonFailed.
                if (bytes == null || bytes.length == 0) {

                    fail(activity, result, ReasonInvalidFile);
                    return;
                }


                String safeName = getFileName(fileName, source, bytes, mediaType);


                saveToGallery(activity, bytes, safeName, mediaType);


                // callback on UI thread.
                activity.runOnUiThread(() -> {

                    if (result != null) {
                        result.onSaved(safeName);
                    }
                });

            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);

                fail(activity, result, ReasonFailed);
            }
        });
    }



    // copies the bytes to the Gallery. On SDK 29 and newer uses a MediaStore row and sets IS_PENDING=0 only after the stream completes.
    // on older devices writes to the shared pictures/movies directory and requests the media scanner to make the item visible.
    private static Uri saveToGallery(Context context, byte[] bytes, String fileName, String mediaType) throws java.io.IOException {
        
        // Any mediaType other than "video" is treated as an image.
        boolean isVideo = "video".equals(mediaType);


        String mimeType = getMimeType(fileName, isVideo);


        String directory = isVideo ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES;


        // From Q, inserting into MediaStore places the file without a direct path; MediaStore, not
        // this code, handles a name that already exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {


            ContentResolver resolver = context.getContentResolver();


            Uri collection = isVideo
                    ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;


            ContentValues values = new ContentValues();

            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);

            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);

            // For example, "Pictures/Finca" or "Movies/Finca".
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/" + AlbumName);

            // A pending item stays hidden from other apps until IS_PENDING is set back to 0.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);


            Uri item = resolver.insert(collection, values);


            if (item == null) {
                throw new java.io.IOException("could not create the gallery entry");
            }


            try (java.io.OutputStream output = resolver.openOutputStream(item)) {

                if (output == null) {
                    throw new java.io.IOException("could not open the gallery entry");
                }


                output.write(bytes);

                output.flush();
            } catch (java.io.IOException e) {
                // a failed write removes its pending row, else it stays behind hidden and half written.
                resolver.delete(item, null, null);
                throw e;
            }


            // Cleared so the update touches only IS_PENDING.
            values.clear();

            values.put(MediaStore.MediaColumns.IS_PENDING, 0);


            resolver.update(item, values, null, null);


            return item;
        }



        // Before Q the file is written by path into public external storage, which needs storage
        // permission on those versions.
        File albumFolder = new File(Environment.getExternalStoragePublicDirectory(directory), AlbumName);


        if (!albumFolder.exists() && !albumFolder.mkdirs()) {

            throw new java.io.IOException("could not create the album folder");
        }


        File target = getUnusedFile(albumFolder, fileName);


        try (FileOutputStream output = new FileOutputStream(target)) {

            output.write(bytes);

            output.flush();
        }


        // Scanning is asynchronous with no callback, so the method returns before the item shows
        // in the gallery.
        MediaScannerConnection.scanFile(
                context,
                new String[]{target.getPath()},
                new String[]{mimeType},
                null
        );


        return Uri.fromFile(target);
    }



    /**
     * If "a.png" exists, tries "a(1).png" up to "a(999).png". A name with no dot, or only a
     * leading one, keeps its whole text as the base, so "clip" becomes "clip(1)". If every
     * candidate exists, the last one is returned.
     */
    private static File getUnusedFile(File albumFolder, String fileName) {

        File target = new File(albumFolder, fileName);

        if (!target.exists()) return target;


        int dot = fileName.lastIndexOf('.');


        String base = fileName;

        String extension = "";


        if (dot > 0) {
            base = fileName.substring(0, dot);

            extension = fileName.substring(dot);
        }


        for (int i = 1; i < 1000; i++) {

            target = new File(albumFolder, base + "(" + i + ")" + extension);

            if (!target.exists()) {
                return target;
            }
        }


        return target;
    }





    // sanitizes the name through FileSource. If it is still without extension, uses .mp4 for videos or infers an image type from the bytes
    private static String getFileName(String fileName, String source, byte[] bytes, String mediaType) {

        String safeName = FileSource.getFileName(fileName, source, mediaType);


        // A dot past index 0 means a real extension; FileSource has already stripped leading dots.
        if (safeName.lastIndexOf('.') > 0) {
            return safeName;
        }


        // For example, a nameless base64 image whose bytes start with the JPEG signature becomes
        // "image_<millis>.jpg".
        return safeName + ("video".equals(mediaType) ? ".mp4" : getImageExtension(bytes));
    }



    // detect common formats.
    private static String getImageExtension(byte[] bytes) {

        if (startsWith(bytes, 0x89, 0x50, 0x4E, 0x47)) return ".png";

        if (startsWith(bytes, 0xFF, 0xD8, 0xFF)) return ".jpg";

        if (startsWith(bytes, 0x47, 0x49, 0x46)) return ".gif";

        if (startsWith(bytes, 0x52, 0x49, 0x46, 0x46)) return ".webp";


        // Bytes matching none of the signatures still get ".png".
        return ".png";
    }



    private static boolean startsWith(byte[] bytes, int... signature) {

        // Arrays shorter than the signature fail instead of reading past their end.
        if (bytes == null || bytes.length < signature.length) return false;


        for (int i = 0; i < signature.length; i++) {

            // & 0xFF turns the signed byte into 0–255, so values such as 0x89 compare correctly.
            if ((bytes[i] & 0xFF) != signature[i]) {
                return false;
            }
        }


        return true;
    }



    /**
     * The extension decides first, so "clip.mp4" gives video/mp4, while an unknown extension falls
     * back to video/mp4 or image/png.
     */
    private static String getMimeType(String fileName, boolean isVideo) {

        String mimeType = FileSource.getMimeType(fileName);


        // Only FileSource's default type is replaced.
        if (!FileSource.DefaultMimeType.equals(mimeType)) return mimeType;


        return isVideo ? "video/mp4" : "image/png";
    }


    private static void fail(Activity activity, OnSavedToGallery result, String reason) {

        if (result == null) return;

        activity.runOnUiThread(() -> result.onFailed(reason));
    }
}
