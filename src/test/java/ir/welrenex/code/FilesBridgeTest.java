/*
 * Drives the JavaScriptInterface methods the page calls to share, open, save, download, save to
 * the gallery, open spreadsheets and print. It checks the intents, cache files, provider rows and
 * window callbacks that each call produces. Before each test the base class's host setup runs
 * first. Then a loopback HttpServer starts serving fixed bytes, the manifest's FileProvider and a
 * provider registered under MediaStore's authority are set up, the app is started, and the static
 * recorders are cleared. Replacement WebView and PrintManager behaviour records evaluated scripts,
 * loaded pages and print jobs, and results that arrive later are polled for up to a timeout.
 */
package ir.welrenex.code;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import ir.welrenex.code.jsInterfaces.JavaScriptInterface;

/** The page's file calls on JSInterface, with data URLs and URLs of a loopback file server. */
@Config(shadows = {FilesBridgeTest.RecordingWebView.class, FilesBridgeTest.Spooler.class})
public class FilesBridgeTest extends AppTestBase {
    // The PNG signature plus four bytes whose base64 needs '+' and '/'; these are the same bytes
    // FileRulesTest uses.
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, (byte) 0xFB, (byte) 0xFB, (byte) 0xFF, (byte) 0xFF};
    // Starts with FF D8 FF; the server sends it for any path ending in .jpg.
    static final byte[] JPG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 7};
    // Sent for every other path that does not contain "missing"; it only has to be recognisable
    // when read back.
    static final byte[] PDF = "%PDF-1.4 report".getBytes(StandardCharsets.UTF_8);
    static final String PNG_DATA = "data:image/png;base64," + Base64.getEncoder().encodeToString(PNG);
    /** "iVBORw0KGgr7-___": url-safe, and still valid base64 once '-' and '_' are dropped. */
    static final String PNG_URL_SAFE = Base64.getUrlEncoder().encodeToString(PNG);
    // The FileProvider authority, which read() checks every shared URI against.
    static final String AUTHORITY = "ir.welrenex.code.provider";

    HttpServer files;
    String base;
    // Counts every request to the file server, so a test can show that a cached file was not
    // fetched again.
    final AtomicInteger fileRequests = new AtomicInteger();
    JavaScriptInterface js;

    /** The WebView engine's part: keeps every script evaluated, not only the last, and finishes loads of given HTML. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * These are static so the test can read them without a shadow instance, and synchronized
         * because the test thread polls them while other threads may add to them.
         */
        static final List<String> scripts = Collections.synchronizedList(new ArrayList<>());
        static final List<String> pages = Collections.synchronizedList(new ArrayList<>());
        static final List<String> bases = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            pages.add(data);
            bases.add(baseUrl);
            // Runs the client's page-finished callbacks straight away, so code that waits for this
            // page to load carries on.
            performSuccessfulPageLoadClientCallbacks();
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** The print spooler: keeps each job handed to PrintManager. */
    @Implements(PrintManager.class)
    public static class Spooler {
        /**
         * Keyed by job name in insertion order, so print() can fetch an adapter by title and check
         * the order of the jobs.
         */
        static final Map<String, PrintDocumentAdapter> jobs = Collections.synchronizedMap(new LinkedHashMap<>());

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobs.put(name, adapter);
            return null;
        }
    }

    /** The host's MediaStore: rows by URI; each row's stream is a byte buffer (Robolectric can't close a pipe's descriptor). */
    public static class Store extends ContentProvider {
        /**
         * Static, so a test can read what the app wrote through the content resolver after the
         * fact.
         */
        static final Map<Uri, ContentValues> rows = Collections.synchronizedMap(new LinkedHashMap<>());
        static final Map<Uri, ByteArrayOutputStream> bytes = Collections.synchronizedMap(new LinkedHashMap<>());

        /**
         * Registers a fresh buffer with the shadow content resolver, so an output stream the app
         * opens on this URI writes into bytes.get(uri).
         */
        static Uri open(Uri uri) {
            bytes.put(uri, new ByteArrayOutputStream());
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(uri, bytes.get(uri));
            return uri;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // Ids count up from 1 by row count, so the first insert gets .../1 and the second
            // .../2, and the LinkedHashMap keeps them in insertion order.
            Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
            rows.put(row, new ContentValues(values));
            // Each inserted row gets its buffer at once, because the app writes to the URI that
            // insert returns.
            return open(row);
        }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) {
            // Merges later values, such as IS_PENDING set back to 0, into the stored row that the
            // tests then inspect.
            rows.get(uri).putAll(values);
            return 1;
        }
        /**
         * Queries, deletes and types are stubbed out with null or 0.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public String getType(Uri uri) { return null; }
    }

    /** Overrides the base's @Before, so JUnit runs it only from here: the host, then the app. */
    @Override
    @Before
    public void startHost() throws ClassNotFoundException {
        super.startHost();
        // Checked exceptions from setup are rethrown as AssertionError because this override
        // cannot declare more than the base method does.
        try {
            openApp();
        } catch (IOException | PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private void openApp() throws IOException, PackageManager.NameNotFoundException {
        // Port 0 lets the system choose a free loopback port, which is then built into base.
        files = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        files.createContext("/", exchange -> {
            fileRequests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // A path ending in .jpg gets JPG, a path containing "missing" gets a 404, and every
            // other path gets PDF.
            byte[] body = path.endsWith(".jpg") ? JPG : path.contains("missing") ? null : PDF;
            // A length of -1 tells HttpServer that the response has no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        files.start();
        base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + files.getAddress().getPort() + "/";
        // The host starts the manifest's FileProvider and has MediaStore.
        Robolectric.buildContentProvider(FileProvider.class).create(context.getPackageManager()
                .getProviderInfo(new ComponentName(context, FileProvider.class), 0));
        // Registers Store under MediaStore's authority, so the app's inserts into Downloads,
        // Images and Video land in Store.rows.
        Robolectric.setupContentProvider(Store.class, MediaStore.AUTHORITY);
        // As on a device, public folders (Documents) lie in the external storage of FileProvider's external-path.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Store's maps are static and outlive each test, so they are emptied before the app
        // starts.
        Store.rows.clear();
        Store.bytes.clear();
        startApp();
        // The page interface is fetched only once the WebView fragment is visible.
        waitFor("the WebView", Duration.ofSeconds(10), () -> activity.webViewFragment.isVisible());
        js = pageInterface();
        // The recorders are cleared after startup, so scripts and pages produced while the app
        // starts don't count toward any test.
        RecordingWebView.scripts.clear();
        RecordingWebView.pages.clear();
        RecordingWebView.bases.clear();
        Spooler.jobs.clear();
    }

    @After
    public void stopFiles() {
        // Stops the loopback server so each test's port is released.
        files.stop(0);
    }

    /** Waits for the page to be called back with window.function(args), the args quoted as the app quotes them. */
    private void awaitScript(String function, String... args) {
        StringBuilder call = new StringBuilder("window." + function + "(");
        // No comma is added while the last character is still '(', so onShareFailed with
        // invalid_file becomes window.onShareFailed("invalid_file").
        for (String arg : args) call.append(call.charAt(call.length() - 1) == '(' ? "" : ",").append(JSONObject.quote(arg));
        String script = call.append(")").toString();
        // Matching by contains lets the call sit inside a larger script. Because every script is
        // kept, an older matching call also satisfies the wait, which is why tests clear the list
        // before waiting for a callback they already saw.
        waitFor(script + " in " + RecordingWebView.scripts, Duration.ofSeconds(30),
                () -> RecordingWebView.scripts.stream().anyMatch(evaluated -> evaluated.contains(script)));
    }

    private Intent next() {
        ShadowActivity shadow = shadowOf(activity);
        Intent[] started = new Intent[1];
        // Polls until an intent has been started; the one-element array carries it out of the
        // lambda.
        waitFor("a started activity", Duration.ofSeconds(15), () -> (started[0] = shadow.getNextStartedActivity()) != null);
        return started[0];
    }

    private static Intent inner(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The SEND or VIEW intent sits inside the chooser as EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    /** The cache file behind a FileProvider cache URI (file_paths names each folder as it is). */
    private byte[] read(Uri uri) throws IOException {
        assertEquals(AUTHORITY, uri.getAuthority());
        // The URI path is resolved under the cache directory, so /shared_files/MyReport.pdf maps
        // to cache/shared_files/MyReport.pdf.
        return Files.readAllBytes(new File(context.getCacheDir(), uri.getPath()).toPath());
    }

    /** Installs an app; with a filter, one activity of it answering that filter. */
    private void install(String packageName, IntentFilter filter) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Installing makes the package known to the package manager; only with a filter does it
        // also get an activity that intents can resolve to.
        shadowOf(context.getPackageManager()).installPackage(info);
        if (filter != null) {
            ComponentName component = new ComponentName(packageName, packageName + ".Main");
            shadowOf(context.getPackageManager()).addActivityIfNotPresent(component);
            shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, filter);
        }
    }

    /** A VIEW filter for a scheme, or for any type of content when scheme is null. */
    private static IntentFilter view(String scheme) throws IntentFilter.MalformedMimeTypeException {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        if (scheme != null) filter.addDataScheme(scheme);
        else filter.addDataType("*/*");
        return filter;
    }

    private void checkActivities(boolean check) {
        // With checking on, starting an activity that no installed app can handle throws, which
        // sends the app down its failure branches; tests turn it on just before those calls.
        shadowOf((android.app.Application) context).checkActivities(check);
    }

    @Test
    public void shareText() {
        // share wraps a text SEND in a chooser; shareText starts the SEND directly, and openShare
        // goes through a chooser again.
        js.share("hello");
        Intent send = inner(next());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
        js.shareText("plain");
        assertEquals("plain", next().getStringExtra(Intent.EXTRA_TEXT));
        js.openShare("open");
        assertEquals("open", inner(next()).getStringExtra(Intent.EXTRA_TEXT));

        // The title becomes both the chooser's title and the inner intent's subject.
        js.openShareWithTitle("body", "Title");
        Intent chooser = next();
        assertEquals("Title", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        assertEquals("body", inner(chooser).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Title", inner(chooser).getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void shareImage() throws IOException {
        // With activity checks off, installing the packages is enough for targeted shares to
        // start.
        install("com.whatsapp", null);
        install("com.instagram.android", null);

        js.shareImage(PNG_DATA, "caption");
        Intent send = inner(next());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The decoded image is written under shared_images as share_ plus digits .png and shared
        // as a FileProvider URI with read permission granted.
        assertTrue(uri.getPath(), uri.getPath().matches("/shared_images/share_\\d+\\.png"));
        assertEquals("image/png", send.getType());
        assertArrayEquals(PNG, read(uri));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Base and path are joined and the file is fetched from the loopback server, and the .jpg
        // body gives image/jpeg.
        js.shareImageWithUrl(base, "/images/photo.jpg", "look");
        send = inner(next());
        assertEquals("image/jpeg", send.getType());
        assertArrayEquals(JPG, read(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)));

        // A target key picks a package, and the intent goes straight to it without a chooser.
        js.shareImageToTarget("whatsapp", base + "a.jpg", "t");
        assertEquals("com.whatsapp", next().getPackage());
        js.shareImageToInstagramPost(PNG_DATA, "post");
        assertEquals("com.instagram.android", next().getPackage());

        // Url-safe base64 without a data prefix decodes to the same PNG bytes; the story intent
        // carries the image as its data, and the caption goes on the clipboard.
        js.shareImageToInstagramStory(PNG_URL_SAFE, "story caption");
        Intent story = next();
        assertEquals("com.instagram.share.ADD_TO_STORY", story.getAction());
        assertEquals("com.instagram.android", story.getPackage());
        assertArrayEquals(PNG, read(story.getData()));
        ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
        assertEquals("story caption", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The installed targets come back as JSON, each with its key, display name and package.
        assertEquals("[{\"key\":\"whatsapp\",\"name\":\"WhatsApp\",\"package\":\"com.whatsapp\"},"
                + "{\"key\":\"instagram\",\"name\":\"Instagram\",\"package\":\"com.instagram.android\"}]", js.getShareTargets());

        // A data URL with an empty payload reports invalid_image to the page.
        js.shareImage("data:image/png;base64,", "t");
        awaitScript("onShareImageFailed", "invalid_image");
        // Cleared between failures so that the next wait can't be met by the earlier callback.
        RecordingWebView.scripts.clear();
        // A known key whose package is not installed reports app_not_installed.
        js.shareImageToTarget("telegram", PNG_DATA, "t");
        awaitScript("onShareImageFailed", "app_not_installed");
        RecordingWebView.scripts.clear();
        checkActivities(true);
        // With activity checks on, a direct share to a package that nothing can handle also
        // reports app_not_installed.
        js.shareImageToApp(PNG_DATA, "t", "org.telegram.messenger");
        awaitScript("onShareImageFailed", "app_not_installed");
    }

    @Test
    public void shareAndOpenFiles() throws Exception {
        // The name loses ../, the colon and the ? and becomes MyReport.pdf in shared_files, and
        // the type comes from .pdf.
        js.shareFile(base + "docs/report.pdf", "../My:Report?.pdf", "see");
        Intent send = inner(next());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content://" + AUTHORITY + "/shared_files/MyReport.pdf", uri.toString());
        assertEquals("application/pdf", send.getType());
        assertEquals("see", send.getStringExtra(Intent.EXTRA_TEXT));
        assertArrayEquals(PDF, read(uri));

        // A name without an extension ("note") still takes text/plain from the data URL.
        js.shareFileToApp("data:text/plain;base64,aGk=", "note", "t", "org.telegram.messenger");
        send = next();
        assertEquals("org.telegram.messenger", send.getPackage());
        assertEquals("text/plain", send.getType());
        assertEquals("hi", new String(read(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)), StandardCharsets.UTF_8));

        // The file goes to shared_files with .png added and is opened through a chooser over a
        // VIEW intent.
        js.openWithApp(PNG_DATA, "picture");
        Intent view = inner(next());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/png", view.getType());
        assertEquals("/shared_files/picture.png", view.getData().getPath());
        // The explicit type overrides the one worked out from the file.
        js.openWithAppAsType(PNG_DATA, "picture", "image/x-raw");
        assertEquals("image/x-raw", inner(next()).getType());
        // Naming a package skips the chooser, and the type comes from the .pdf name.
        js.openFileInApp(base + "r.pdf", "r.pdf", null, "com.adobe.reader");
        view = next();
        assertEquals("com.adobe.reader", view.getPackage());
        assertEquals("application/pdf", view.getType());

        // openUrlWithApp starts a plain VIEW with no package; openUrlInApp pins the package it is
        // given.
        js.openUrlWithApp("https://example.com/a");
        view = next();
        assertEquals("https://example.com/a", view.getDataString());
        assertNull(view.getPackage());
        js.openUrlInApp("https://example.com/b", "com.twitter.android");
        assertEquals("com.twitter.android", next().getPackage());

        assertTrue(js.canOpenLinkInBrowser());
        // This app also answers http links; the browser picked must be another app.
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(new ComponentName(context, MainActivity.class), view("http"));
        install("org.mozilla.firefox", view("http"));
        js.openLinkInBrowser("https://example.com/c");
        view = next();
        assertEquals("org.mozilla.firefox", view.getPackage());
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));

        // An empty source and a download that returns 404 both report invalid_file.
        js.shareFile("", "x.pdf", "t");
        awaitScript("onShareFailed", "invalid_file");
        js.openWithApp(base + "missing.pdf", "m.pdf");
        awaitScript("onOpenWithAppFailed", "invalid_file");
        // With activity checks on, the file case reports no_app_found and the URL case reports
        // app_not_installed.
        checkActivities(true);
        js.openFileInApp(PNG_DATA, "p.png", null, "com.adobe.reader");
        awaitScript("onOpenWithAppFailed", "no_app_found");
        js.openUrlInApp("https://example.com/d", "com.twitter.android");
        awaitScript("onOpenWithAppFailed", "app_not_installed");
    }

    @Test
    public void saveAs() throws IOException {
        // The picker intent uses CREATE_DOCUMENT with request code 10502, and the suggested title
        // takes .pdf from the URL path.
        js.saveFile(base + "docs/report.pdf", "report");
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10502, pick.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.getAction());
        assertEquals("report.pdf", pick.intent.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("application/pdf", pick.intent.getType());
        // Store.open registers a buffer for the picked document's URI, so the bytes the app writes
        // after the result can be read back.
        Uri picked = Store.open(Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2Fmy%20report.pdf"));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The page is told the name in the picked URI, my report.pdf, not the suggested
        // report.pdf.
        awaitScript("onFileSaved", "my report.pdf");
        assertArrayEquals(PDF, Store.bytes.get(picked).toByteArray());

        // The given MIME type is passed on to the picker intent.
        js.saveFileAs("data:application/json;base64,e30=", "data", "application/json");
        assertEquals("application/json", shadowOf(activity).getNextStartedActivityForResult().intent.getType());

        js.saveTextFile("some text", "note");
        pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("note.txt", pick.intent.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("text/plain", pick.intent.getType());
        // A cancelled pick reports cancelled to the page.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        awaitScript("onFileSaveFailed", "cancelled");
    }

    @Test
    public void downloads() {
        js.downloadFile(base + "docs/report.pdf", "report.pdf");
        // A finished download is reported by its relative path under Download.
        awaitScript("onFileDownloaded", "Download/report.pdf");
        js.saveTextToDownloads("hello", "notes");
        awaitScript("onFileDownloaded", "Download/notes.txt");
        // An empty name gives a generated file_ name with .png, so completion is awaited by script
        // count because the name isn't known in advance.
        js.downloadBase64File(PNG_DATA, "");
        waitFor("a third row", Duration.ofSeconds(30), () -> RecordingWebView.scripts.size() == 3);

        // Rows come back in insertion order, so index i matches the i-th call.
        List<Uri> uris = new ArrayList<>(Store.rows.keySet());
        String[] names = {"report\\.pdf", "notes\\.txt", "file_\\d+\\.png"};
        String[] types = {"application/pdf", "text/plain", "image/png"};
        byte[][] bytes = {PDF, "hello".getBytes(StandardCharsets.UTF_8), PNG};
        for (int i = 0; i < 3; i++) {
            ContentValues row = Store.rows.get(uris.get(i));
            assertTrue(uris.get(i).toString().startsWith(MediaStore.Downloads.EXTERNAL_CONTENT_URI.toString()));
            assertTrue(row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches(names[i]));
            assertEquals(types[i], row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
            assertEquals("Download", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            // IS_PENDING ends at 0 after being merged by update.
            assertEquals(0, (int) row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
            assertArrayEquals(bytes[i], Store.bytes.get(uris.get(i)).toByteArray());
        }

        js.saveToDownloads("", "empty.txt");
        awaitScript("onFileDownloadFailed", "invalid_file");
        // A payload that can't be decoded reports download_failed.
        js.downloadBase64File("data:text/plain;base64,a", "bad.txt");
        awaitScript("onFileDownloadFailed", "download_failed");
        // Cleared because download_failed is awaited a second time.
        RecordingWebView.scripts.clear();
        js.downloadFileFromUrl(base + "missing.pdf", "m.pdf");
        awaitScript("onFileDownloadFailed", "download_failed");
        // None of the failed calls left a row behind.
        assertEquals(3, Store.rows.size());
    }

    @Test
    public void gallery() {
        // Bare base64 without a data prefix and an empty name, so the name is image_ plus digits
        // and the extension comes from the bytes.
        js.saveImageToGallery(Base64.getEncoder().encodeToString(JPG), "");
        // The path has no .jpg, so the server sends PDF bytes; they are saved as a video named
        // holiday.mp4.
        js.saveVideoToGallery(base + "media/clip", "holiday");
        // An empty source fails with invalid_file and adds no row.
        js.saveImageToGallery("", "x.png");
        awaitScript("onSaveToGalleryFailed", "invalid_file");

        List<Uri> uris = new ArrayList<>(Store.rows.keySet());
        assertEquals(2, uris.size());
        ContentValues image = Store.rows.get(uris.get(0));
        String name = image.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        assertTrue(name, name.matches("image_\\d+\\.jpg"));
        assertTrue(uris.get(0).toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
        assertEquals("image/jpeg", image.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // Images go under Pictures and videos under Movies, each in the same app folder.
        assertEquals("Pictures/Finca", image.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(0, (int) image.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertArrayEquals(JPG, Store.bytes.get(uris.get(0)).toByteArray());
        awaitScript("onSavedToGallery", name);

        ContentValues video = Store.rows.get(uris.get(1));
        assertTrue(uris.get(1).toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()));
        assertEquals("holiday.mp4", video.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("video/mp4", video.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Movies/Finca", video.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertArrayEquals(PDF, Store.bytes.get(uris.get(1)).toByteArray());
        awaitScript("onSavedToGallery", "holiday.mp4");
    }

    @Test
    public void excel() throws Exception {
        // Activity checks are on, and no app can yet view the file.
        checkActivities(true);
        js.openExcelFile(base, "files/book.xlsx", "book.xlsx");
        // Without a viewer, the page is told so and shown the loading state, and the file is still
        // downloaded into Documents/AppFiles by direct file writes rather than through Store.
        awaitScript("showExcelNotInstalledMessage");
        awaitScript("showExcelLoading");
        File book = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "AppFiles/book.xlsx");
        assertArrayEquals(PDF, Files.readAllBytes(book.toPath()));
        assertTrue(Store.rows.isEmpty());

        // Installs an app that answers VIEW for any type of content.
        install("com.microsoft.office.excel", view(null));
        RecordingWebView.scripts.clear();
        js.openExcelFile(base, "files/book.xlsx", "book.xlsx");
        Intent view = next();
        assertEquals("com.microsoft.office.excel", view.getPackage());
        assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", view.getType());
        // The second open reuses the file already in Documents/AppFiles: it is shared through the
        // app_files path, and the server has still seen only one request.
        assertEquals("content://" + AUTHORITY + "/app_files/book.xlsx", view.getDataString());
        assertEquals(1, fileRequests.get());
        awaitScript("hideExcelLoading");
        // This open, served from the saved file, never shows the loading state.
        assertTrue(RecordingWebView.scripts.stream().noneMatch(script -> script.contains("showExcelLoading")));

        js.openExcelFile(base, "files/missing.xlsx", "missing.xlsx");
        // A 404 makes the page show that the file failed to download.
        awaitScript("showExcelFailedToDownloadFile");
        // The disk is full when the download is written: no part of it is left to pass for a cached download.
        RecordingWebView.scripts.clear();
        File full = new File(book.getParentFile(), "full.xlsx");
        js.openExcelFile(base, "files/full.xlsx", "full.xlsx");
        // The link to /dev/full makes writes to this name fail as if the disk were full;
        // afterwards the name must not exist, so a later open can't take it for a saved download.
        Files.createSymbolicLink(full.toPath(), new File("/dev/full").toPath());
        awaitScript("showExcelFailedToDownloadFile");
        assertFalse(full.exists());

        File sheet = new File(context.getCacheDir(), "sheet.xlsx");
        Files.write(sheet.toPath(), PDF);
        // The cache file comes back as Android base64 with DEFAULT flags.
        assertEquals(android.util.Base64.encodeToString(PDF, android.util.Base64.DEFAULT), js.getExcelFile("sheet.xlsx"));
        js.deleteFileFromCache("sheet.xlsx");
        assertFalse(sheet.exists());
        File shared = new File(context.getCacheDir(), "shared_files/a.txt");
        shared.getParentFile().mkdirs();
        Files.write(shared.toPath(), PDF);
        // Deletes every file and folder in the cache, including nested shared_files, while the
        // cache directory itself stays.
        js.deleteAllFilesFromCache();
        assertEquals(0, context.getCacheDir().list().length);
    }

    @Test
    public void print() throws Exception {
        assertTrue(js.canPrint());
        // The downloaded PDF is queued under the job title "Invoice".
        js.printDocument(base + "docs/report.pdf", "report.pdf", "Invoice");
        awaitScript("onPrintStarted", "Invoice");
        File spooled = new File(context.getFilesDir(), "spooled.pdf");
        // Calls the stored adapter as the print system would, writing all pages into a file under
        // filesDir; the result must equal the served bytes.
        Spooler.jobs.get("Invoice").onWrite(new PageRange[]{PageRange.ALL_PAGES},
                ParcelFileDescriptor.open(spooled, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_WRITE_ONLY),
                new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() { });
        assertArrayEquals(PDF, Files.readAllBytes(spooled.toPath()));

        js.printDocument(PNG_DATA, "", "Photo");
        awaitScript("onPrintStarted", "Photo");
        // An image is wrapped in an HTML page whose img points at a file under print_files named
        // document_ plus digits .png; the regex pulls that path out of the loaded page.
        String image = RecordingWebView.pages.get(0).replaceAll("(?s).*<img src=\"file://([^\"]+)\".*", "$1");
        assertTrue(image, image.matches(".*/print_files/document_\\d+\\.png"));
        assertArrayEquals(PNG, Files.readAllBytes(new File(image).toPath()));
        // Only a page of file origin may load the file image.
        assertTrue(String.valueOf(RecordingWebView.bases.get(0)).startsWith("file:"));

        js.printDocument("data:text/plain;base64,aGk=", "a.txt", "Text");
        // A text file reports not_supported and adds no print job.
        awaitScript("onPrintFailed", "not_supported");
        // An empty title falls back to "document" for HTML and to "page" for the current page.
        js.printHtml("<p>hi</p>", "");
        awaitScript("onPrintStarted", "document");
        assertEquals("<p>hi</p>", RecordingWebView.pages.get(1));
        js.printCurrentPage("");
        awaitScript("onPrintStarted", "page");
        // Four jobs, in call order; the failed text print is not among them.
        assertEquals(List.of("Invoice", "Photo", "document", "page"), new ArrayList<>(Spooler.jobs.keySet()));
    }

    @Test
    public void excelCacheRefusesPathsOutsideTheCache() throws IOException {
        File secret = new File(context.getFilesDir(), "secret.xlsx");
        Files.write(secret.toPath(), PDF);
        // A relative path from the cache to a file in filesDir, which climbs out of the cache with
        // "..".
        String outside = context.getCacheDir().toPath().relativize(secret.toPath()).toString();
        // Each name either leaves the cache or names the cache directory itself; reading gives the
        // empty string, and deleting leaves both secret.xlsx and the cache directory in place.
        for (String name : new String[]{outside, "shared_files/../" + outside, "", "."}) {
            assertEquals(name, "", js.getExcelFile(name));
            js.deleteFileFromCache(name);
        }
        assertTrue(secret.exists());
        assertTrue(context.getCacheDir().exists());
    }
}
