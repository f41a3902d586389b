/*
 * Shares an image with a chosen messaging app, or through the system chooser, and reports which of
 * the known target apps are installed. The image string is either an http(s) URL that is
 * downloaded or a base64 payload that is decoded. On one background thread the bytes are written
 * to a folder in the cache directory. Then, on the UI thread, the file is exposed through
 * FileProvider and sent with an ACTION_SEND intent or the story action. Failures reach the caller
 * through OnShareFailed as one of the Reason constants, on the UI thread.
 */
package ir.welrenex.code.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareHelper {
    /**
     * Only shareImageToTarget handles this key. It has no row in ShareTargets, so
     * getInstalledPackage returns null for it and getShareTargets never lists it.
     */
    public static final String TargetInstagramStory = "instagram_story";

    /**
     * These strings are passed to OnShareFailed.onFailed. invalid_image means resolving produced
     * no file. share_failed means building or starting the intent threw. app_not_installed means
     * no listed package is installed or no activity accepted the intent.
     */
    public static final String ReasonInvalidImage = "invalid_image";
    public static final String ReasonFailed = "share_failed";
    public static final String ReasonAppNotInstalled = "app_not_installed";

    // Each row: {key, name, package, ...more packages}.
    private static final String[][] ShareTargets = new String[][]{
            {"telegram", "Telegram", ShareHelper.TelegramPackage, ShareHelper.TelegramXPackage},
            {"whatsapp", "WhatsApp", ShareHelper.WhatsAppPackage, ShareHelper.WhatsAppBusinessPackage},
            {"instagram", "Instagram", ShareHelper.InstagramPackage},
            {"eitaa", "Eitaa", ShareHelper.EitaaPackage},
            {"rubika", "Rubika", ShareHelper.RubikaPackage},
            {"bale", "Bale", ShareHelper.BalePackage},
            {"soroush", "Soroush Plus", ShareHelper.SoroushPackage},
            {"igap", "iGap", ShareHelper.IGapPackage},
            {"gap", "Gap", ShareHelper.GapPackage},
            {"linkedin", "LinkedIn", ShareHelper.LinkedInPackage},
            {"x", "X", ShareHelper.XPackage},
    };

    /**
     * With a single worker thread, image downloads and decodes run one at a time in call order and
     * never block the UI thread.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Joins a base and a relative path with exactly one slash between them, and returns absolute
     * http(s) URLs trimmed and otherwise untouched. For example, base "cdn/" and url " /img/a.png"
     * trims to "/img/a.png", loses the trailing and leading slashes, and gives "cdn/img/a.png". An
     * empty base returns url as given and untrimmed, and an empty url returns the base.
     */
    public static String joinUrl(String baseUrl, String url) {
        if (TextUtils.isEmpty(baseUrl)) {
            return url;
        }
        if (TextUtils.isEmpty(url)) {
            return baseUrl;
        }
        String fileUrl = url.trim();
        if (fileUrl.startsWith("http://") || fileUrl.startsWith("https://")) {
            return fileUrl;
        }

        String imageBaseUrl = baseUrl.trim();
        if (imageBaseUrl.endsWith("/")) {
            imageBaseUrl = imageBaseUrl.substring(0, imageBaseUrl.length() - 1);
        }
        if (fileUrl.startsWith("/")) {
            fileUrl = fileUrl.substring(1);
        }
        return imageBaseUrl + "/" + fileUrl;
    }

    /**
     * A null or empty packageName makes startShare open the system chooser instead of targeting
     * one app.
     */
    public static void shareImage(Activity activity, String image, String text, String packageName, OnShareFailed onShareFailed) {
        share(activity, image, text, packageName, false, onShareFailed);
    }

    /**
     * Uses the story intent, which passes the caption only through the clipboard.
     */
    public static void shareImageToInstagramStory(Activity activity, String image, String text, OnShareFailed onShareFailed) {
        share(activity, image, text, InstagramPackage, true, onShareFailed);
    }

    // Normal share targeting Instagram.
    public static void shareImageToInstagramPost(Activity activity, String image, String text, OnShareFailed onShareFailed) {
        share(activity, image, text, InstagramPackage, false, onShareFailed);
    }

    /**
     * Resolves a target key to an installed package before sharing. The story key skips that
     * lookup. An unknown key, or a target with no installed package, reports ReasonAppNotInstalled
     * without submitting any background work.
     */
    public static void shareImageToTarget(Activity activity, String targetKey, String image, String text, OnShareFailed onShareFailed) {
        if (TargetInstagramStory.equals(targetKey)) {
            shareImageToInstagramStory(activity, image, text, onShareFailed);
            return;
        }

        String packageName = getInstalledPackage(activity, targetKey);
        if (packageName == null) {
            fail(activity, onShareFailed, ReasonAppNotInstalled);
            return;
        }

        shareImage(activity, image, text, packageName, onShareFailed);
    }

    // Returns the first listed package that is installed for a target, or
    // null if none of them is installed.
    public static String getInstalledPackage(Context context, String targetKey) {
        if (TextUtils.isEmpty(targetKey)) {
            return null;
        }

        // Rows are searched by key, and the first row with a matching key decides the result. Its
        // packages are tried in row order from index 2, so for "telegram" TelegramPackage wins
        // over TelegramXPackage when both are installed.
        for (String[] target : ShareTargets) {
            if (!target[0].equals(targetKey)) {
                continue;
            }

            for (int i = 2; i < target.length; i++) {
                if (isInstalled(context, target[i])) {
                    return target[i];
                }
            }
            // A matching key with no installed package ends the search here; later rows are not
            // checked.
            return null;
        }

        return null;
    }

    // Returns a json array of the targets that are installed on this device,
    // in the form [{"key", "name", "package"}, ...].
    public static String getShareTargets(Context context) {
        JSONArray targets = new JSONArray();
        // JSONObject.put throws the checked JSONException. Any exception is logged and the targets
        // gathered so far are still returned, so the result may be a partial list but is a valid
        // JSON array string.
        try {
            for (String[] target : ShareTargets) {
                String packageName = getInstalledPackage(context, target[0]);
                if (packageName == null) {
                    continue;
                }

                JSONObject item = new JSONObject();
                item.put("key", target[0]);
                item.put("name", target[1]);
                item.put("package", packageName);
                targets.put(item);
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

        return targets.toString();
    }

    /**
     * getPackageInfo throws when the package cannot be found, which counts as not installed; any
     * other exception also yields false.
     */
    private static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Works in two stages. resolveImage runs on the executor because it may download or decode,
     * and the intent is built and started on the UI thread. Failures before the file exists go
     * through fail(). Failures while starting call the callback directly, because that code
     * already runs on the UI thread.
     */
    private static void share(Activity activity, String image, String text, String packageName, boolean story, OnShareFailed onShareFailed) {
        executor.execute(() -> {
            File file;
            try {
                file = resolveImage(activity, image);
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                fail(activity, onShareFailed, ReasonInvalidImage);
                return;
            }
            if (file == null) {
                fail(activity, onShareFailed, ReasonInvalidImage);
                return;
            }

            activity.runOnUiThread(() -> {
                try {
                    // The authority is the app package name plus ".provider". getUriForFile throws
                    // if no provider with that authority covers the cache folder, and that ends in
                    // ReasonFailed below.
                    Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);
                    String type = getMimeType(file);
                    if (story) {
                        startInstagramStory(activity, uri, type, text);
                    }
                    else {
                        startShare(activity, uri, type, text, packageName);
                    }
                }
                catch (ActivityNotFoundException ex) {
                    // ActivityNotFoundException means nothing accepted the intent for the chosen
                    // package, so it is reported as the app missing rather than as a general
                    // failure.
                    if (onShareFailed != null) {
                        onShareFailed.onFailed(ReasonAppNotInstalled);
                    }
                }
                catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    if (onShareFailed != null) {
                        onShareFailed.onFailed(ReasonFailed);
                    }
                }
            });
        });
    }

    /**
     * The same URI is sent both as EXTRA_STREAM and as ClipData, and the read-grant flag applies
     * to URIs in the ClipData. The explicit grantUriPermission below also covers the named
     * package. Text goes into both EXTRA_TEXT and EXTRA_SUBJECT, so a target reading either field
     * gets it.
     */
    private static void startShare(Activity activity, Uri uri, String type, String text, String packageName) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        if (!TextUtils.isEmpty(text)) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.putExtra(Intent.EXTRA_SUBJECT, text);
        }

        ClipData clipData = ClipData.newUri(activity.getContentResolver(), "image", uri);
        intent.setClipData(clipData);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // An empty package lets the system choose the target app.
        if (TextUtils.isEmpty(packageName)) {
            // A null chooser title leaves the system's default title in place.
            activity.startActivity(Intent.createChooser(intent, null));
            return;
        }

        // For Instagram, also copy the caption to the clipboard.
        if (InstagramPackage.equals(packageName) && !TextUtils.isEmpty(text)) {
            copyToClipboard(activity, text);
        }

        // setPackage limits resolution to that app. If it has no matching activity, startActivity
        // throws ActivityNotFoundException, which share() maps to ReasonAppNotInstalled.
        intent.setPackage(packageName);
        activity.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }

    /**
     * The image travels as the intent data together with its MIME type, and read access is granted
     * both by the flag and explicitly to InstagramPackage.
     */
    private static void startInstagramStory(Activity activity, Uri uri, String type, String text) {
        // The story intent carries no caption, so copy it to the clipboard
        // before starting Instagram.
        if (!TextUtils.isEmpty(text)) {
            copyToClipboard(activity, text);
        }

        Intent intent = new Intent(InstagramStoryAction);
        intent.setDataAndType(uri, type);
        intent.setPackage(InstagramPackage);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        activity.grantUriPermission(InstagramPackage, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }

    /**
     * Clipboard failures are only logged, so a caption that could not be copied never stops the
     * share that follows.
     */
    private static void copyToClipboard(Activity activity, String text) {
        try {
            ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboardManager.setPrimaryClip(ClipData.newPlainText(null, text));
        }
        catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Returns null for an empty string or when decoding yields no bytes, and share() reports
     * either case as ReasonInvalidImage. Download and write errors are thrown, then logged and
     * reported the same way. Surrounding spaces are trimmed before the scheme test.
     */
    private static File resolveImage(Context context, String image) throws IOException {
        if (TextUtils.isEmpty(image)) {
            return null;
        }

        image = image.trim();
        byte[] bytes;
        if (image.startsWith("http://") || image.startsWith("https://")) {
            bytes = downloadImage(image);
        }
        else {
            bytes = decodeBase64(image);
        }

        return writeToCache(context, bytes);
    }

    /**
     * Accepts a data URI or bare base64. For "data:image/png;base64,AAAA" everything up to the
     * first comma is dropped, leaving "AAAA", while a data URI without a comma returns null. All
     * whitespace, including line breaks inside the payload, is removed before decoding.
     */
    private static byte[] decodeBase64(String image) {
        if (image.startsWith("data:")) {
            int index = image.indexOf(',');
            if (index < 0) {
                return null;
            }
            image = image.substring(index + 1);
        }

        image = image.replaceAll("\\s", "");
        try {
            // Android's decoder skips '-' and '_' instead of rejecting them, so urlsafe images are
            // told by those characters. If the retry also fails, its IllegalArgumentException
            // reaches share(), which reports ReasonInvalidImage.
            return Base64.decode(image, image.matches(".*[-_].*") ? Base64.URL_SAFE : Base64.DEFAULT);
        }
        catch (IllegalArgumentException ex) {
            // Images may be sent as urlsafe base64.
            return Base64.decode(image, Base64.DEFAULT | Base64.URL_SAFE);
        }
    }

    /**
     * Reads the body in 8192-byte chunks and stops as soon as the running total exceeds
     * MaxImageBytes, so the limit holds whatever headers the server sends. A body of exactly
     * 26,214,400 bytes is accepted, and one more byte throws. getInputStream throws IOException
     * for HTTP error statuses, and the connection is disconnected on every path.
     */
    private static byte[] downloadImage(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(20_000);
        connection.setInstanceFollowRedirects(true);

        try (InputStream inputStream = connection.getInputStream()) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            long total = 0;
            while ((len = inputStream.read(buffer)) != -1) {
                total += len;
                if (total > MaxImageBytes) {
                    throw new IOException("image is too big to share");
                }
                outputStream.write(buffer, 0, len);
            }
            return outputStream.toByteArray();
        }
        finally {
            connection.disconnect();
        }
    }

    /**
     * Null or empty bytes return null instead of an empty file. Old files are pruned before the
     * new one is written, so this call never removes the file it is about to share.
     */
    private static File writeToCache(Context context, byte[] bytes) throws IOException {
        if (bytes == null || bytes.length == 0) {
            return null;
        }

        File folder = new File(context.getCacheDir(), SharedImagesFolder);
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IOException("could not create the share folder");
        }

        deleteOldFiles(folder);

        // The name is "share_", then the current time in milliseconds, then an extension chosen
        // from the content; for example, JPEG bytes at time 1000 give share_1000.jpg.
        File file = new File(folder, "share_" + System.currentTimeMillis() + getExtension(bytes));
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            outputStream.write(bytes);
            outputStream.flush();
        }

        return file;
    }

    /**
     * Removes regular files last modified more than KeepSharedFilesFor ago and skips subfolders. A
     * failed delete is ignored, and a null listFiles result skips cleanup.
     */
    private static void deleteOldFiles(File folder) {
        try {
            File[] files = folder.listFiles();
            if (files == null) {
                return;
            }

            long expires = System.currentTimeMillis() - KeepSharedFilesFor;
            for (File file : files) {
                if (file.isFile() && file.lastModified() < expires) {
                    file.delete();
                }
            }
        }
        catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * The first matching signature wins. Data shorter than a signature, or matching none, falls
     * back to ".png".
     */
    private static String getExtension(byte[] bytes) {
        // Select an extension from the leading bytes of the file format.
        if (startsWith(bytes, 0x89, 0x50, 0x4E, 0x47)) {
            return ".png";
        }
        if (startsWith(bytes, 0xFF, 0xD8, 0xFF)) {
            return ".jpg";
        }
        if (startsWith(bytes, 0x47, 0x49, 0x46)) {
            return ".gif";
        }
        if (startsWith(bytes, 0x52, 0x49, 0x46, 0x46)) {
            return ".webp";
        }
        return ".png";
    }

    /**
     * Maps the extension chosen by getExtension back to a MIME type; any other name, including
     * .png, becomes image/png.
     */
    private static String getMimeType(File file) {
        String name = file.getName().toLowerCase();
        if (name.endsWith(".jpg")) {
            return "image/jpeg";
        }
        if (name.endsWith(".gif")) {
            return "image/gif";
        }
        if (name.endsWith(".webp")) {
            return "image/webp";
        }
        return "image/png";
    }

    /**
     * Masking with 0xFF turns a signed byte into the range 0 to 255 so it can equal the int
     * values. Without the mask, a stored 0x89 reads as -119 and never matches 137.
     */
    private static boolean startsWith(byte[] bytes, int... values) {
        if (bytes.length < values.length) {
            return false;
        }

        for (int i = 0; i < values.length; i++) {
            if ((bytes[i] & 0xFF) != values[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * A null callback means the caller ignores failures. Otherwise the reason is posted to the UI
     * thread, because this is called from both the calling thread and the executor.
     */
    private static void fail(Activity activity, OnShareFailed onShareFailed, String reason) {
        if (onShareFailed == null) {
            return;
        }
        activity.runOnUiThread(() -> onShareFailed.onFailed(reason));
    }

    /**
     * Receives one of the Reason constants on the UI thread; there is no success callback.
     */
    public interface OnShareFailed {
        void onFailed(String reason);
    }

    /**
     * ShareTargets rows list these package names in preference order, and the story and post
     * methods also use them.
     */
    public static final String TelegramPackage = "org.telegram.messenger";
    public static final String TelegramXPackage = "org.thunderdog.challegram";
    public static final String WhatsAppPackage = "com.whatsapp";
    public static final String WhatsAppBusinessPackage = "com.whatsapp.w4b";
    public static final String InstagramPackage = "com.instagram.android";
    public static final String EitaaPackage = "ir.eitaa.messenger";
    public static final String RubikaPackage = "ir.resaneh1.iptv";
    public static final String BalePackage = "ir.nasim";
    public static final String SoroushPackage = "mobi.mmdt.ottplus";
    public static final String IGapPackage = "net.iGap";
    public static final String GapPackage = "com.gapafzar.messenger";
    public static final String LinkedInPackage = "com.linkedin.android";
    public static final String XPackage = "com.twitter.android";

    /**
     * startInstagramStory uses this intent action in place of ACTION_SEND.
     */
    private static final String InstagramStoryAction = "com.instagram.share.ADD_TO_STORY";
    /**
     * Subfolder of the app cache directory that holds every written share file.
     */
    private static final String SharedImagesFolder = "shared_images";
    /**
     * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
     */
    private static final long KeepSharedFilesFor = 60 * 60 * 1000L;
    /**
     * 25 × 1024 × 1024 = 26,214,400 bytes. The limit applies to downloaded images, not to decoded
     * base64.
     */
    private static final long MaxImageBytes = 25 * 1024 * 1024L;
}
