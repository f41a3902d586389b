/*
 * Sends images, PDFs, HTML and existing WebViews to the Android print framework and reports the
 * outcome through OnPrintResult. printFile resolves its source via FileSource on one background
 * thread, then chooses a route by MIME type on the UI thread. Images are wrapped in HTML and
 * rendered by an off-screen WebView, PDFs are streamed unchanged by FilePrintAdapter, and anything
 * else fails as not supported. Every route ends in print, which hands an adapter to PrintManager.
 * Every callback this class makes runs on the activity's UI thread.
 */
package ir.welrenex.code.helpers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DocumentPrinter {

    /**
     * Failure reasons passed to OnPrintResult.onFailed; these three are the only values the class
     * sends.
     */
    public static final String ReasonNotSupported = "not_supported";

    public static final String ReasonInvalidFile = "invalid_file";

    public static final String ReasonFailed = "print_failed";

    private static final String PrintFilesFolder = "print_files";

    /**
     * A single background thread, so file resolution for overlapping printFile calls runs one at a
     * time and off the UI thread.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    // Keeps the off-screen WebView referenced until printing has had time to start
    private static WebView printWebView;

    /**
     * onFailed receives one of the Reason constants, and onStarted receives the job name that was
     * used.
     */
    public interface OnPrintResult {

        void onFailed(String reason);

        void onStarted(String jobName);

    }

    /**
     * True when the system returns a print service; any exception counts as unsupported.
     */
    public static boolean isSupported(Context context) {
        try {
            return context.getSystemService(Context.PRINT_SERVICE) != null;

        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * The name comes from FileSource.getFileName with "document" as its default, and an empty
     * jobName is replaced by that name.
     */
    public static void printFile(Activity activity, String file, String fileName, String jobName, OnPrintResult result) {
        executor.execute(() -> {
            File sourceFile;
            String name;

            // Runs on the executor so a slow lookup stays off the UI thread; an exception and a
            // null result both end as ReasonInvalidFile.
            try {
                name = FileSource.getFileName(fileName, file, "document");
                sourceFile = FileSource.resolve(activity, file, name, PrintFilesFolder);

            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                fail(activity, result, ReasonInvalidFile);
                return;
            }

            if (sourceFile == null) {
                fail(activity, result, ReasonInvalidFile);
                return;
            }

            String mime = FileSource.getMimeType(name, file);
            String safeName = TextUtils.isEmpty(jobName) ? name : jobName;

            // WebView and PrintManager are used on the UI thread. Image MIME types go through
            // HTML, application/pdf is sent byte for byte, and everything else is reported as not
            // supported.
            activity.runOnUiThread(() -> {
                if (mime.startsWith("image/")) {
                    printHtml(activity, getImageHtml(sourceFile), safeName, result);
                    return;
                }

                if ("application/pdf".equals(mime)) {
                    printPdf(activity, sourceFile, safeName, result);
                    return;
                }

                if (result != null) result.onFailed(ReasonNotSupported);
            });
        });
    }

    /**
     * Prints only once onPageFinished fires, because the WebView adapter renders what has loaded;
     * the job name defaults to "document".
     */
    public static void printHtml(Activity activity, String html, String jobName, OnPrintResult result) {
        activity.runOnUiThread(() -> {
            try {
                String safeName = TextUtils.isEmpty(jobName) ? "document" : jobName;

                WebView webView = new WebView(activity);
                WebSettings settings = webView.getSettings();
                settings.setJavaScriptEnabled(false);
                settings.setLoadsImagesAutomatically(true);
                settings.setAllowFileAccess(true);

                webView.setWebViewClient(new WebViewClient() {

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        print(activity, view.createPrintDocumentAdapter(safeName), safeName, result);
                        // The static reference is dropped 60 seconds later, giving the print
                        // system time to take over the adapter before the WebView can be
                        // collected.
                        view.postDelayed(() -> printWebView = null, 60000);
                    }

                    // Returning true blocks navigation to any link, so the printed page stays the
                    // loaded one.
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        return true;
                    }

                });

                printWebView = webView;
                webView.loadDataWithBaseURL("file:///", html, "text/html", "UTF-8", null);

            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                if (result != null) result.onFailed(ReasonFailed);
            }
        });
    }

    /**
     * Unlike printHtml, nothing waits for loading, so the view should already hold the finished
     * page; the job name defaults to "page".
     */
    public static void printWebView(Activity activity, WebView webView, String jobName, OnPrintResult result) {
        activity.runOnUiThread(() -> {
            try {
                String safeName = TextUtils.isEmpty(jobName) ? "page" : jobName;

                print(activity, webView.createPrintDocumentAdapter(safeName), safeName, result);

            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                if (result != null) result.onFailed(ReasonFailed);
            }
        });
    }

    private static void printPdf(Activity activity, File file, String jobName, OnPrintResult result) {
        print(activity, new FilePrintAdapter(file, jobName), jobName, result);
    }

    /**
     * Reports ReasonNotSupported when no PrintManager exists. onStarted fires as soon as the job
     * is handed over with default attributes, without waiting for it to print.
     */
    private static void print(Activity activity, PrintDocumentAdapter adapter, String jobName, OnPrintResult result) {
        try {
            PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);

            if (printManager == null) {
                if (result != null) result.onFailed(ReasonNotSupported);
                return;
            }

            printManager.print(jobName, adapter, new PrintAttributes.Builder().build());
            if (result != null) result.onStarted(jobName);

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            if (result != null) result.onFailed(ReasonFailed);
        }
    }

    /**
     * Builds a page with zero margins that centres the image and caps its size at the page,
     * pointing at the absolute file path.
     */
    private static String getImageHtml(File file) {
        return "<html><head><meta name=\"viewport\" content=\"width=device-width\">" +
                "<style>@page{margin:0}body{margin:0;display:flex;align-items:center;justify-content:center}" +
                "img{max-width:100%;max-height:100%}</style></head><body>" +
                "<img src=\"file://" + file.getAbsolutePath() + "\"></body></html>";
    }

    /**
     * Used from the background thread, so the callback is posted to the UI thread; a null callback
     * is skipped.
     */
    private static void fail(Activity activity, OnPrintResult result, String reason) {
        if (result == null) return;
        activity.runOnUiThread(() -> result.onFailed(reason));
    }

    /**
     * Hands a PDF to the print system unchanged: layout reports no page count and writing copies
     * the raw bytes.
     */
    private static class FilePrintAdapter extends PrintDocumentAdapter {

        private final File file;

        private final String jobName;

        FilePrintAdapter(File file, String jobName) {
            this.file = file;
            this.jobName = jobName;
        }

        /**
         * The changed flag is true whenever the attributes differ, prompting a new write. The page
         * count stays unknown because the file is never parsed.
         */
        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
            if (cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
                return;
            }

            PrintDocumentInfo documentInfo = new PrintDocumentInfo.Builder(jobName)
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                    .build();

            callback.onLayoutFinished(documentInfo, !newAttributes.equals(oldAttributes));
        }

        /**
         * Copies the whole file in 8 KB chunks, checking for cancellation before each write. It
         * reports ALL_PAGES since the full file is written whatever pages were requested.
         */
        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
            try (InputStream inputStream = new FileInputStream(file);
                 OutputStream outputStream = new FileOutputStream(destination.getFileDescriptor())) {

                byte[] buffer = new byte[8192];
                int read;

                while ((read = inputStream.read(buffer)) != -1) {
                    if (cancellationSignal.isCanceled()) {
                        callback.onWriteCancelled();
                        return;
                    }
                    outputStream.write(buffer, 0, read);
                }

                outputStream.flush();
                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});

            } catch (Exception e) {
                // Any read or write error is recorded and its message passed to onWriteFailed;
                // try-with-resources closes both streams either way.
                FirebaseCrashlytics.getInstance().recordException(e);
                callback.onWriteFailed(e.getMessage());
            }
        }

    }

}
