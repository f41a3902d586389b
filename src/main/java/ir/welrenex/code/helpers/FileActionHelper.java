/*
 * Turns a text, a url or a url/base64 source into Android intents for sharing, viewing in another
 * app, opening in a browser, or saving through the document picker. withFile runs
 * FileSource.resolve on the class's single background executor to write the source into the
 * shared_files cache folder. It then hands that file and its inferred MIME type to an action on
 * the UI thread, where the FileProvider uri is built, read access is granted and the activity is
 * started. pickSaveLocation only starts the picker; the uri it returns through the activity for
 * requestCode is what writeToUri or copyToUri later write into. Every failure reaches its callback
 * as one of the Reason strings, posted to the UI thread.
 */
package ir.welrenex.code.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// resolves a url/base64 source into a private cache file, creates the FileProvider uri, grants read
// permission and then opens a chooser or an app. also opens links and the document picker.
public class FileActionHelper {

    /**
     * Reason strings passed to the failure callbacks. NoAppFound means no activity resolved the
     * intent; AppNotInstalled is used only by openUrlWithApp when a package was named and the
     * intent did not resolve.
     */
    public static final String ReasonNoAppFound = "no_app_found";

    public static final String ReasonAppNotInstalled = "app_not_installed";

    /**
     * Used for an empty url, for a source that could not be read or cached, or for one that
     * yielded no bytes.
     */
    public static final String ReasonInvalidFile = "invalid_file";

    public static final String ReasonCancelled = "cancelled";

    /**
     * Used for any other exception, which is also recorded in Crashlytics first.
     */
    public static final String ReasonFailed = "action_failed";

    /**
     * Subfolder of getCacheDir that withFile writes into. FileSource.writeToCache deletes files in
     * it older than an hour on each write. FileProvider.getUriForFile throws unless the provider's
     * path configuration covers this folder.
     */
    public static final String SharedFilesFolder = "shared_files";

    /**
     * One worker thread shared by withFile, writeToUri and copyToUri, so their downloads and
     * writes run one at a time in submission order, and a slow download delays every later
     * request.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();




    /**
     * Receives one Reason constant on the UI thread; a null listener is allowed and simply gets
     * nothing.
     */
    public interface OnFileActionFailed {
        void onFailed(String reason);
    }


    /**
     * The step withFile runs on the UI thread once the cache file exists. An
     * ActivityNotFoundException thrown here becomes ReasonNoAppFound and any other exception
     * becomes ReasonFailed.
     */
    private interface OnFileReady {
        void onReady(File file, String mimeType) throws Exception;
    }





    // opens the share sheet for plain text.
    public static void openShare(Activity activity, String text, String title, OnFileActionFailed result) {

        // An empty title leaves the chooser untitled and adds no subject or title extras; any
        // exception ends as ReasonFailed.
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);

            intent.setType("text/plain");

            intent.putExtra(Intent.EXTRA_TEXT, text);

            if (!android.text.TextUtils.isEmpty(title)) {
                intent.putExtra(Intent.EXTRA_SUBJECT, title);

                intent.putExtra(Intent.EXTRA_TITLE, title);
            }

            activity.startActivity(Intent.createChooser(intent, android.text.TextUtils.isEmpty(title) ? null : title));

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            fail(activity, result, ReasonFailed);
        }
    }


    // shares a url/base64 source through FileProvider. the source is cached before the intent starts.
    public static void shareFile(Activity activity, String source, String fileName, String text, String packageName, OnFileActionFailed onFailed) {

        withFile(activity, source, fileName, onFailed, (file, mimeType) -> {

            // Runs on the UI thread after the file was cached; a folder not covered by the
            // provider throws here and is reported as ReasonFailed.
            Uri fileUri = FileSource.getUriForFile(activity, file);

            Intent intent = new Intent(Intent.ACTION_SEND);

            intent.setType(mimeType);

            intent.putExtra(Intent.EXTRA_STREAM, fileUri);

            // The text is put into both the text and subject extras, so targets that read only one
            // of them still get it.
            if (!android.text.TextUtils.isEmpty(text)) {

                intent.putExtra(Intent.EXTRA_TEXT, text);

                intent.putExtra(Intent.EXTRA_SUBJECT, text);
            }


            // The read-grant flag applies to the intent's data and ClipData, so the uri is placed
            // in ClipData for the grant to cover it as the intent passes through the chooser.
            intent.setClipData(
                    ClipData.newUri(activity.getContentResolver(), file.getName(), fileUri)
            );


            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


            // Without a package the user picks the target, and the flag on the wrapped intent
            // grants the chosen app read access.
            if (android.text.TextUtils.isEmpty(packageName)) {
                activity.startActivity(Intent.createChooser(intent, null));

                return;
            }


            // An explicit package that is missing or can't handle the type throws
            // ActivityNotFoundException, which withFile reports as ReasonNoAppFound, not
            // ReasonAppNotInstalled.
            intent.setPackage(packageName);


            // A direct grant to the named package, in addition to the intent flag; it is not tied
            // to the started activity.
            activity.grantUriPermission(
                    packageName,
                    fileUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
            );


            activity.startActivity(intent);

        });
    }


    // opens a url/base64 source with the given app, or with a chooser when no package is given.
    public static void openWithApp(Activity activity, String source, String fileName, String mimeType, String packageName, OnFileActionFailed onFailed) {

        // A caller-given mimeType overrides the inferred one. For example, a cached "report" with
        // no extension from raw base64 infers application/octet-stream, which may match no viewer
        // unless the caller passes a type.
        withFile(activity, source, fileName, onFailed, (file, fileMimeType) -> {

            Uri fileUri = FileSource.getUriForFile(activity, file);

            String requestMimeType = android.text.TextUtils.isEmpty(mimeType) ? fileMimeType : mimeType;

            Intent intent = new Intent(Intent.ACTION_VIEW);

            intent.setDataAndType(fileUri, requestMimeType);

            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


            if (android.text.TextUtils.isEmpty(packageName)) {
                activity.startActivity(Intent.createChooser(intent, null));

                return;
            }


            intent.setPackage(packageName);


            activity.grantUriPermission(
                    packageName,
                    fileUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
            );


            activity.startActivity(intent);
        });
    }


    // opens a url, in the given app when a package is supplied.
    public static void openUrlWithApp(Activity activity, String url, String packageName, OnFileActionFailed result) {

        try {

            Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (!android.text.TextUtils.isEmpty(packageName)) {

                intent.setPackage(packageName);
            }

            activity.startActivity(intent);

        } catch (ActivityNotFoundException e) {

            // The same exception maps to two reasons: with no package, nothing can view the url;
            // with one, that app is absent or can't handle it.
            fail(activity, result, android.text.TextUtils.isEmpty(packageName) ? ReasonNoAppFound : ReasonAppNotInstalled);

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            fail(activity, result, ReasonFailed);
        }
    }


    // opens a url in an external browser. this app is never picked as the target.
    public static void openLinkInBrowser(Activity activity, String url, OnFileActionFailed result) {
        
        // A null or empty url fails before any intent is built.
        if (android.text.TextUtils.isEmpty(url)) {

            fail(activity, result, ReasonInvalidFile);

            return;
        }


        try {

            Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));

            intent.addCategory(Intent.CATEGORY_BROWSABLE);

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


            // When no browser package is found the intent stays implicit and the system chooses
            // the handler.
            String browserPackage = findBrowserPackage(activity);

            if (browserPackage != null) {
                intent.setPackage(browserPackage);
            }


            activity.startActivity(intent);

        } catch (ActivityNotFoundException e) {

            fail(activity, result, ReasonNoAppFound);

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            fail(activity, result, ReasonFailed);
        }
    }


    private static String findBrowserPackage(Activity activity) {

        try {
            PackageManager packageManager = activity.getPackageManager();

            String ownPackage = activity.getPackageName();


            Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://"));

            intent.addCategory(Intent.CATEGORY_BROWSABLE);


            ResolveInfo resolveInfo = packageManager.resolveActivity(
                    intent,
                    PackageManager.MATCH_DEFAULT_ONLY
            );


            if (resolveInfo != null && resolveInfo.activityInfo != null) {

                String defaultPackage = resolveInfo.activityInfo.packageName;

                if (!ownPackage.equals(defaultPackage)
                        && !"android".equals(defaultPackage)) {

                    return defaultPackage;
                }
            }


            // Flag 0 lists every matching activity in PackageManager's order; the first one
            // outside this app wins, whether or not the user prefers it.
            java.util.List<ResolveInfo> resolvers =
                    packageManager.queryIntentActivities(intent, 0);

            for (int i = 0; i < resolvers.size(); i++) {

                ResolveInfo resolver = resolvers.get(i);

                if (resolver.activityInfo == null) continue;

                if (!ownPackage.equals(resolver.activityInfo.packageName)) {
                    return resolver.activityInfo.packageName;
                }
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }


        return null;
    }

    /**
     * onSaved gets the name the provider shows (see getDisplayName); onFailed gets
     * ReasonInvalidFile or ReasonFailed. Both run on the UI thread.
     */
    public interface OnFileSaved {

        void onSaved(String fileName);

        void onFailed(String reason);
    }



    // only opens the save-file picker.
    public static void pickSaveLocation(Activity activity, String fileName, String mimeType, int requestCode, OnFileActionFailed result) {

        // With no mimeType the type comes from the extension: "a.pdf" gives application/pdf, while
        // "notes" gives application/octet-stream.
        try {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);


            intent.addCategory(Intent.CATEGORY_OPENABLE);


            intent.setType(android.text.TextUtils.isEmpty(mimeType) ? FileSource.getMimeType(fileName) : mimeType);


            intent.putExtra(Intent.EXTRA_TITLE, fileName);


            activity.startActivityForResult(intent, requestCode);

        } catch (ActivityNotFoundException e) {

            fail(activity, result, ReasonNoAppFound);

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            fail(activity, result, ReasonFailed);
        }
    }


    // writes a data/url source to a uri picked through the document picker.
    public static void writeToUri(Activity activity, Uri uri, String source, String fileName, OnFileSaved result) {

        executor.execute(() -> {
            try {
                // Downloads (capped at 50 MB) or base64-decodes on the worker thread. A null or
                // empty result, such as from an empty source or a data url with no comma, is
                // ReasonInvalidFile. A decode error throws and is caught below as ReasonFailed.
                byte[] content = FileSource.read(source);

                if (content == null || content.length == 0) {
                    activity.runOnUiThread(() -> result.onFailed(ReasonInvalidFile));

                    return;
                }


                // try-with-resources closes the stream before onSaved is posted, so the bytes are
                // written out before success is reported.
                try (java.io.OutputStream outputStream = activity.getContentResolver().openOutputStream(uri)) {

                    if (outputStream == null) {
                        throw new java.io.IOException("could not open the picked file");
                    }

                    outputStream.write(content);

                    outputStream.flush();
                }


                // The reported name is the provider's, which can differ from fileName; fileName is
                // only the last fallback.
                activity.runOnUiThread(() -> result.onSaved(getDisplayName(activity, uri, fileName)));

            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);

                activity.runOnUiThread(() -> result.onFailed(ReasonFailed));
            }
        });
    }



    // copies a local file to a uri picked through the document picker.
    public static void copyToUri(Activity activity, Uri uri, File file, OnFileSaved result) {

        executor.execute(() -> {
            try {
                // Both streams close in reverse order when the block ends; a missing source file
                // throws FileNotFoundException and ends as ReasonFailed.
                try (java.io.InputStream inputStream = new java.io.FileInputStream(file);

                     java.io.OutputStream outputStream = activity.getContentResolver().openOutputStream(uri)) {

                    if (outputStream == null) {
                        throw new java.io.IOException("could not open the picked file");
                    }


                    // Copies in 8 KB chunks, so the file never has to fit in memory, unlike
                    // writeToUri.
                    byte[] buffer = new byte[8192];

                    int readCount;

                    while ((readCount = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, readCount);
                    }


                    outputStream.flush();


                    activity.runOnUiThread(() -> result.onSaved(getDisplayName(activity, uri, file.getName())));
                }

            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);

                activity.runOnUiThread(() -> result.onFailed(ReasonFailed));
            }
        });
    }


    // common path for sharing and opening. it prepares the file off the UI thread, then runs the action on it.
    private static void withFile(Activity activity, String source, String fileName, OnFileActionFailed result, OnFileReady onReady) {

        executor.execute(() -> {
            File file;
            try {
                // The name is sanitized with fallback base "file". For example, " ../a:b.txt "
                // loses '/' and ':' to become "..ab.txt", then its leading dots to become
                // "ab.txt". A null name with a "data:image/png;base64," source becomes
                // "file_<millis>.png".
                String safeName = FileSource.getFileName(fileName, source, "file");

                file = FileSource.resolve(activity, source, safeName, SharedFilesFolder);

            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);

                // Any read, decode, size-limit or cache-write failure is reported as
                // ReasonInvalidFile.
                fail(activity, result, ReasonInvalidFile);
                return;
            }


            // Null means the source was empty or decoded to zero bytes.
            if (file == null) {
                fail(activity, result, ReasonInvalidFile);
                return;
            }


            activity.runOnUiThread(() -> {
                try {
                    // The MIME type comes from the cached name's extension first, then from a
                    // data-url prefix; for example, "photo.jpg" gives image/jpeg.
                    onReady.onReady(file, FileSource.getMimeType(file.getName(), source));

                } catch (ActivityNotFoundException e) {
                    // Already on the UI thread, so the callback is called directly.
                    // ReasonNoAppFound is used here whether or not a package was set.
                    if (result != null) result.onFailed(ReasonNoAppFound);

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);

                    if (result != null) result.onFailed(ReasonFailed);
                }
            });
        });
    }


    // asks the provider for the display name, else uses the last path segment, and only returns
    // the given fileName if both are missing.
    private static String getDisplayName(Context context, Uri uri, String fileName) {
        try {
            // Only DISPLAY_NAME is requested; a null cursor, no rows or an empty value falls
            // through to the path segment.
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && !android.text.TextUtils.isEmpty(cursor.getString(0))) {
                    return cursor.getString(0);
                }
            }

            // getLastPathSegment is decoded, so an encoded slash comes back as '/'. For example,
            // "primary:Download/a.txt" yields "a.txt", while a segment ending in '/' is returned
            // whole.
            String segment = uri.getLastPathSegment();

            if (!android.text.TextUtils.isEmpty(segment)) {

                int slash = segment.lastIndexOf('/');

                return slash >= 0 && slash < segment.length() - 1
                        ? segment.substring(slash + 1)
                        : segment;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }


        // also used when the query or reading the segment throws.
        return fileName;
    }


    /**
     * Posts even when already on the UI thread, so the callback always runs after the caller
     * returns.
     */
    private static void fail(Activity activity, OnFileActionFailed result, String reason) {

        if (result == null) return;

        activity.runOnUiThread(() -> result.onFailed(reason));
    }
}
