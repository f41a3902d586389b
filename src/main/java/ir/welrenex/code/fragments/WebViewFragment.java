/*
 * Hosts the app's main WebView, which starts on lastUrl and keeps navigation inside the view only
 * for URLs that MainActivity.isUrlValid accepts; other URLs go to openOutsideTheApp. It replaces
 * the page's alert, confirm and prompt dialogs, its file chooser and its downloads with native
 * ones. When a URL under AppBaseUrl fails to load, this fragment is hidden behind a
 * NetworkErrorFragment; if the fragment state is already saved, that swap waits for onResume. A
 * global layout listener detects the soft keyboard and shows a row of native buttons built from a
 * JSON model, and each button calls back into the page. Native results reach the page by
 * evaluating try-wrapped calls to window functions, and several flags are static, so every
 * instance of this fragment shares them.
 */
package ir.welrenex.code.fragments;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import ir.welrenex.code.MainActivity;
import ir.welrenex.code.R;
import ir.welrenex.code.helpers.FileSource;
import ir.welrenex.code.jsInterfaces.JavaScriptInterface;
import ir.welrenex.code.jsInterfaces.MetrixInterface;
import ir.welrenex.code.keyboard.KeyboardButtonModel;
import ir.welrenex.code.keyboard.KeyboardModel;
import ir.welrenex.code.keyboard.KeyboardRowModel;
import ir.metrix.webbridge.MetrixBridge;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class WebViewFragment extends BaseFragment {

    private static final String TAG = "WebViewFragment_Tag";
    /**
     * Holds the capture file of the last chooser request as a "file:" URI string. It is public and
     * static, so it can be read without a reference to this fragment.
     */
    public static String cameraPhotoPath;
    /**
     * Holds the page's chooser callback until the activity's result handling answers it. A new
     * chooser request first answers any older callback with null, so the older request is
     * cancelled rather than left waiting.
     */
    public static ValueCallback<Uri[]> pendingFileChooserCallback;
    public static ValueCallback<Uri> mUM;
    /**
     * The activity uses this code to tell the chooser result apart from its other results.
     */
    public static final int FileChooserRequestCode = 232323;
    /**
     * True between onResume and onPause. Because it is static, it reflects whichever instance last
     * ran those callbacks.
     */
    public static boolean isFragmentVisible = false;
    /**
     * Gates showKeyboard: the native button row appears with the soft keyboard only while this is
     * true. It is set from outside through shouldShowKeyboard.
     */
    public static boolean ShouldShowKeyboard = false;
    /**
     * Set by the global layout listener in handleKeyboard. While it is true, adjustWebviewSize
     * subtracts the button row's height from the WebView.
     */
    public static boolean isKeyboardShowing = false;

    public WebView webView;
    private View contentRoot;
    private LinearLayoutCompat buttonsContainer;

    private static final long externalUrlRepeatWindowMs = 1500; // used to prevent repeaded opened app links outside the app
    private String lastExternalUrl;
    private long lastExternalUrlTime;
    /**
     * The first onPageFinished sets this to true, and nothing in this class resets it. Because it
     * is static, later instances see it as already true.
     */
    private static boolean isInitialLoadFinished = false;

    private View rootView;
    public JavaScriptInterface jsInterface;
    public MetrixInterface metrixInterface;

    /**
     * Starts at AppBaseUrl and is updated by onNewUrl and by accepted in-app navigation.
     * onCreateView loads it, so a recreated view opens the last accepted page.
     */
    private String lastUrl = MainActivity.AppBaseUrl;

    /**
     * These fields keep the last DownloadListener arguments, so onRequestPermissionsResult can run
     * downloadFile again after a grant without new input.
     */
    private String downloadUrl;
    private String downloadUserAgent;
    private String downloadContentDisposition;
    private String downloadMimetype;
    private long downloadContentLength;

    /**
     * Holds the final agent string, with "(android-web-view)" appended, once initWebView has run;
     * until then it is empty. It is read through getUserAgentString.
     */
    private String userAgent = "";
    private final int writeExternalStoragePermissionCode = 12425;
    /**
     * Static flag that a network error was requested while the fragment could not commit a
     * transaction. onResume clears it and shows the error.
     */
    private static boolean shouldShowNetworkError;
    /**
     * The NetworkErrorFragment this instance added, kept so showNetworkError reuses it before a
     * tag lookup could find it.
     */
    private Fragment networkErrorFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_webview, container, false);
        contentRoot = rootView;
        buttonsContainer = contentRoot.findViewById(R.id.buttons_container);
        // The order matters: handleKeyboard and initWebView read contentRoot and buttonsContainer,
        // and loadUrl and adjustWebviewSize need the WebView that initWebView looks up.
        handleKeyboard();
        initWebView();
        webView.loadUrl(lastUrl);
        adjustWebviewSize();
        // On API 30 and above, the WebView pads its bottom by the larger of the keyboard and
        // navigation bar insets. For example, a 900 px keyboard with a 48 px bar gives 900 px of
        // padding, and with the keyboard closed the padding is 48 px. The insets are returned
        // unchanged rather than consumed.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ViewCompat.setOnApplyWindowInsetsListener(webView, (v, windowInsets) -> {
                Insets keyboardInsets = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
                Insets navBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());

                int bottomPadding = Math.max(keyboardInsets.bottom, navBarInsets.bottom);

                v.setPadding(0, 0, 0, bottomPadding);

                return windowInsets;
            });
        }
        return rootView;
    }

    /**
     * Sizes the WebView to the window's visible frame. The cast needs the WebView's parent to be a
     * LinearLayout. For example, a 1080 x 1500 frame with a 120 px button row gives a height of
     * 1380 while the keyboard flag is set, and 1500 otherwise.
     */
    public void adjustWebviewSize() {
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) webView.getLayoutParams();
        params.width = r.width();
        if (isKeyboardShowing) {
            params.height = r.height() - buttonsContainer.getHeight();
        } else {
            params.height = r.height();
        }
        webView.setLayoutParams(params);
        webView.requestLayout();
        webView.invalidate();
    }

    /**
     * The URL is stored even when no view exists yet, so onCreateView loads it when the view is
     * built.
     */
    public void onNewUrl(String url) {
        lastUrl = url;
        if(webView == null) {
            return;
        }
        webView.loadUrl(url);
    }

    /**
     * Does nothing until a URL is known. Otherwise, on the UI thread, it stops any current load
     * and reloads the WebView's current page, which may differ from lastUrl.
     */
    public void reload() {
        if(lastUrl == null || lastUrl.isEmpty()) {
            return;
        }
        requireActivity().runOnUiThread(() -> {
            webView.stopLoading();
            webView.reload();
        });
    }

    private void initWebView() {
        webView = contentRoot.findViewById(R.id.web_view);
        webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        webView.setBackgroundColor(Color.WHITE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Only the first finished page changes the flag; every later page returns here.
                if(isInitialLoadFinished) {
                    return;
                }
                isInitialLoadFinished = true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The request overload forwards to the string overload, so both API levels share
                // one routing rule.
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Accepted URLs return false, so the WebView loads them itself, and they become
                // lastUrl. Any other URL, including non-web schemes, is handed to
                // openOutsideTheApp, and true stops the WebView from loading it.
                if(MainActivity.isUrlValid(url)) {
                    lastUrl = url;
                    return false;
                }

                openOutsideTheApp(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // This is a second guard for http and https loads that do not pass through
                // shouldOverrideUrlLoading, such as direct loadUrl calls from onNewUrl. The load
                // is stopped before the page starts.
                if (isExternalPage(url)) {
                    view.stopLoading();
                    openOutsideTheApp(url);
                    return;
                }

                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Every failure is logged to Crashlytics, but only failures on URLs under
                // AppBaseUrl switch to the network error screen. A failing resource from another
                // host therefore leaves the page visible.
                String errorDescription = "onReceivedError: " + request.getUrl().toString() + ":" + request.toString() + ":" + error.toString();
                getCrashlytics().log(errorDescription);
                if(isFincaUrl(request.getUrl().toString())) {
                    showNetworkError();
                }
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                String errorDescription = "onReceivedHttpError: " + request.getUrl() + ":" + errorResponse.toString() + ":" + errorResponse.getReasonPhrase();
                getCrashlytics().log(errorDescription);
                if(isFincaUrl(request.getUrl().toString())) {
                    showNetworkError();
                }
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // SSL failures follow the same rule. The super call then applies the default
                // handling, which cancels the load.
                String errorDescription = "onReceivedSslError: " + error.getUrl() + ":" + error.toString();
                getCrashlytics().log(errorDescription);
                if(isFincaUrl(error.getUrl())) {
                    showNetworkError();
                }
                super.onReceivedSslError(view, handler, error);
            }

        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Only error-level console messages are logged. Returning true marks every message
                // as handled.
                if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    FirebaseCrashlytics.getInstance().log("console_error: " + consoleMessage.message());
                }
                return true;
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                if (pendingFileChooserCallback != null) {
                    pendingFileChooserCallback.onReceiveValue(null);
                }

                pendingFileChooserCallback = filePathCallback;

                // The camera option is added only when some activity can handle a capture intent.
                // If the capture file cannot be created, the camera intent is dropped, and only
                // the content picker remains.
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (takePictureIntent.resolveActivity(requireActivity().getPackageManager()) != null) {
                    File photoFile = null;
                    try {
                        photoFile = createImageFile();
                        takePictureIntent.putExtra("PhotoPath", cameraPhotoPath);
                    } catch (IOException ex) {
                        // Error occurred while creating the File
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }

                    if (photoFile != null) {
                        // The camera writes to EXTRA_OUTPUT, so cameraPhotoPath keeps the capture location as
                        // a "file:" URI string.
                        cameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                        // The camera app gets the file through the FileProvider: a file: URI
                        // handed to another app throws.
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileSource.getUriForFile(requireContext(), photoFile));
                        takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    } else {
                        takePictureIntent = null;
                    }
                }

                // The content picker accepts any MIME type and only openable content. The chooser
                // wraps it and lists the camera first as an initial intent: an array of one intent
                // when the camera is offered, otherwise an empty array.
                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("*/*");

                Intent[] intentArray;
                if (takePictureIntent != null) {
                    intentArray = new Intent[]{takePictureIntent};
                } else {
                    intentArray = new Intent[0];
                }

                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                // The chooser is started on the activity with request code FileChooserRequestCode. The result
                // therefore goes to the activity's onActivityResult, not to this fragment.
                requireActivity().startActivityForResult(chooserIntent, FileChooserRequestCode);
                // Returning true promises that pendingFileChooserCallback will be answered later.
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Shows the page's alert in a custom layout. Returning true tells the WebView the
                // dialog is handled here, so the page's script waits until result is confirmed or
                // cancelled.
                android.content.Context context = view.getContext();
                View dialogView = LayoutInflater.from(context).inflate(R.layout.custom_alert_dialog, null);

                TextView msgView = dialogView.findViewById(R.id.dialog_message);
                Button okBtn = dialogView.findViewById(R.id.btn_positive);

                msgView.setText(message);

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setView(dialogView);
                // Back or a tap outside cancels the dialog; that answers the page as well.
                builder.setOnCancelListener(d -> result.cancel());
                AlertDialog dialog = builder.create();

                okBtn.setOnClickListener(v -> {
                    result.confirm();
                    dialog.dismiss();
                });

                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                dialog.show();
                return true; // We handled it
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                android.content.Context context = view.getContext();
                View dialogView = LayoutInflater.from(context).inflate(R.layout.custom_confirm_dialog, null);

                TextView msgView = dialogView.findViewById(R.id.dialog_message);
                Button cancelBtn = dialogView.findViewById(R.id.btn_negative);
                Button okBtn = dialogView.findViewById(R.id.btn_positive);

                msgView.setText(message);

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setView(dialogView);
                builder.setOnCancelListener(d -> result.cancel());
                AlertDialog dialog = builder.create();

                cancelBtn.setOnClickListener(v -> {
                    result.cancel();
                    dialog.dismiss();
                });

                okBtn.setOnClickListener(v -> {
                    result.confirm();
                    dialog.dismiss();
                });

                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                dialog.show();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
                android.content.Context context = view.getContext();
                View dialogView = LayoutInflater.from(context).inflate(R.layout.custom_prompt_dialog, null);

                TextView msgView = dialogView.findViewById(R.id.dialog_message);
                EditText inputView = dialogView.findViewById(R.id.dialog_input);
                Button cancelBtn = dialogView.findViewById(R.id.btn_negative);
                Button okBtn = dialogView.findViewById(R.id.btn_positive);

                msgView.setText(message);
                inputView.setText(defaultValue);

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setView(dialogView);
                builder.setOnCancelListener(d -> result.cancel());
                AlertDialog dialog = builder.create();

                cancelBtn.setOnClickListener(v -> {
                    result.cancel();
                    dialog.dismiss();
                });

                okBtn.setOnClickListener(v -> {
                    String input = inputView.getText().toString();
                    result.confirm(input);
                    dialog.dismiss();
                });

                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                dialog.show();
                return true;
            }
        });

        // The arguments are stored in fields before downloadFile reads them, so a permission retry
        // can reuse them.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            downloadUrl = url;
            downloadUserAgent = userAgent;
            downloadContentDisposition = contentDisposition;
            downloadMimetype = mimeType;
            downloadContentLength = contentLength;
            downloadFile();
        });

        // Page scripts reach these objects as window.JSInterface and window.MetrixInterface. The
        // fields must therefore be assigned before onCreateView runs, because the object held at
        // this point is the one registered.
        webView.addJavascriptInterface(jsInterface, "JSInterface");
        webView.addJavascriptInterface(metrixInterface, "MetrixInterface");

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setBuiltInZoomControls(false);
        // With multiple windows off, links that ask for a new window load in this WebView and pass
        // through the client's routing above.
        webView.getSettings().setSupportMultipleWindows(false);
        webView.getSettings().setSupportZoom(false);
        // The suffix is appended to the default agent string, and the combined value is copied
        // into userAgent further down.
        webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + "(android-web-view)");

        // Prevent autofill popup and sticky field data
        webView.getSettings().setSaveFormData(false);
        webView.getSettings().setSavePassword(false);

        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        MetrixBridge.registerAndGetInstance(webView);
        userAgent = webView.getSettings().getUserAgentString();
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

    }

    /**
     * The title and the saved file name both come from URLUtil.guessFileName, using the URL,
     * content disposition and MIME type. For example, a URL ending in report.pdf with MIME type
     * application/pdf gives "report.pdf". The file goes to the public Downloads folder, and the
     * toast appears whether or not a DownloadManager was found.
     */
    private void downloadFile() {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
        request.setTitle(URLUtil.guessFileName(downloadUrl, downloadContentDisposition, downloadMimetype));
        request.setDescription("در حال دانلود...");
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                URLUtil.guessFileName(downloadUrl, downloadContentDisposition, downloadMimetype));
        DownloadManager downloadManager = (DownloadManager) requireActivity().getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        if (downloadManager != null) {
            downloadManager.enqueue(request);
        }
        Toast.makeText(requireContext(), "در حال دانلود...", Toast.LENGTH_SHORT).show();
    }

    /**
     * Only http and https URLs that isUrlValid rejects count as external. Null, empty and
     * other-scheme URLs return false, so onPageStarted lets them continue.
     */
    private boolean isExternalPage(String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }

        String normalizedUrl = url.toLowerCase();
        if (!normalizedUrl.startsWith("http://") && !normalizedUrl.startsWith("https://")) {
            return false;
        }

        return !MainActivity.isUrlValid(url);
    }

    /**
     * Drops a repeat of the same URL within externalUrlRepeatWindowMs and refreshes the timestamp,
     * so a burst of repeats keeps being dropped. For example, calls at 0, 1000 and 2000 ms open
     * the URL once, because each gap is under 1500 ms. Any exception from startActivity is
     * recorded, and a toast is shown only if the fragment is still attached.
     */
    private void openOutsideTheApp(String url) {
        if (url == null || url.isEmpty()) {
            return;
        }

        long now = SystemClock.elapsedRealtime();
        if (url.equals(lastExternalUrl) && now - lastExternalUrlTime < externalUrlRepeatWindowMs) {
            lastExternalUrlTime = now;
            return;
        }

        lastExternalUrl = url;
        lastExternalUrlTime = now;

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String normalizedUrl = url.toLowerCase();
            // The browsable category is added only for web links; other schemes are sent as a
            // plain view intent.
            if (normalizedUrl.startsWith("http://") || normalizedUrl.startsWith("https://")) {
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
            }
            startActivity(intent);
        } catch (Exception e) {
            getCrashlytics().recordException(e);
            if (isAdded()) {
                Toast.makeText(requireContext(), R.string.no_app_to_open_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * A plain prefix match against AppBaseUrl. The url must not be null.
     */
    private boolean isFincaUrl(String url) {
        return url.startsWith(MainActivity.AppBaseUrl);
    }

    public String getUserAgentString() {
        return  userAgent;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView's back and forward list is written into the fragment's bundle and restored
        // in onViewStateRestored. That restore runs after onCreateView has already started loading
        // lastUrl.
        webView.saveState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        }
    }

    /**
     * Clears the cache including disk files, and also the history and form data.
     */
    public void clearCache() {
        webView.clearCache(true);
        webView.clearHistory();
        webView.clearFormData();
    }

    /**
     * Clears the cache only. With false, disk files stay and only the in-memory cache is dropped.
     */
    public void clearSoftCache(boolean includeDiskFiles) {
        webView.clearCache(includeDiskFiles);
    }

    // Detect keyboard visibility using ViewTreeObserver
    private void handleKeyboard() {
        // The keyboard counts as open when the hidden part of the screen exceeds 15% of the root
        // height. For example, with a root of 2400 px, a visible bottom of 1500 px gives 900 px,
        // which is above 360, so the keyboard is open. A 120 px navigation bar alone stays below
        // 360, so the keyboard counts as closed. The two branches act only on a change of state,
        // not on every layout pass.
        contentRoot.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect rect = new Rect();
            // Get the visible part of the activity
            contentRoot.getWindowVisibleDisplayFrame(rect);
            // Get the height of the root layout
            int screenHeight = contentRoot.getRootView().getHeight();
            // Calculate the height of the visible portion of the screen
            int keypadHeight = screenHeight - rect.bottom;

            // If the keypad is taking up a significant part of the screen, show the buttons
            if (keypadHeight > screenHeight * 0.15) {
                // Keyboard is visible
                if(!isKeyboardShowing) {
                    isKeyboardShowing = true;
                    onKeyboardVisibilityChanged(true);
                    // Only on versions newer than UPSIDE_DOWN_CAKE, and after 50 ms, the button
                    // row is lifted by the keyboard height measured in this pass, and then the
                    // WebView is resized. The cast needs the row's parent to be a RelativeLayout.
                    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        new Handler().postDelayed(() -> {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) buttonsContainer.getLayoutParams();
                            params.setMargins(0, 0 ,0 ,keypadHeight);
                            buttonsContainer.setLayoutParams(params);

                            adjustWebviewSize();
                        }, 50);
                    }
                }
            } else {
                // Keyboard is hidden
                if(isKeyboardShowing) {
                    isKeyboardShowing = false;
                    onKeyboardVisibilityChanged(false);
                    adjustWebviewSize();
                }
            }
        });
    }

    /**
     * Tracks whether the button row is visible, apart from isKeyboardShowing. It stays false when
     * the keyboard opened while ShouldShowKeyboard was off.
     */
    private boolean isKeyboardOpened = false;
    
    private void showKeyboard() {
        requireActivity().runOnUiThread(() -> {
            // If ShouldShowKeyboard is false, the flag stays false, so the matching hideKeyboard
            // call returns early.
            if(!isKeyboardOpened && ShouldShowKeyboard) {
                isKeyboardOpened = true;
                buttonsContainer.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideKeyboard() {
        requireActivity().runOnUiThread(() -> {
            if(!isKeyboardOpened) {
                return;
            }
            isKeyboardOpened = false;
            buttonsContainer.setVisibility(View.GONE);
        });
    }

    private void showDevLog(String message) {
    }

    /**
     * A change takes effect on the next keyboard opening; it does not hide a row that is already
     * visible.
     */
    public static void shouldShowKeyboard(boolean should) {
        ShouldShowKeyboard = should;
    }

    // Show or hide the custom keyboard buttons
    public void onKeyboardVisibilityChanged(boolean isVisible) {
        if (isVisible) {
            showKeyboard();
        } else {
            hideKeyboard();
        }
    }

    /**
     * Runs on the UI thread: it parses and sorts the model, sets the optional container
     * background, clears the old rows and builds the new ones. getRowLayout already adds each
     * row's scroll view to the container, so only the buttons are added here. Any exception, such
     * as bad JSON, a malformed color or missing rows, is recorded, and the container may be left
     * partly built.
     */
    public void setKeyboardModel(String keyboardModel) {
        requireActivity().runOnUiThread(() -> {
            try {
                KeyboardModel model = getKeyboardFromJson(keyboardModel);
                if(!isNullOrEmpty(model.backgroundColor)) {
                    buttonsContainer.setBackgroundColor(Color.parseColor(model.backgroundColor));
                }
                buttonsContainer.removeAllViews();
                
                for (int i = 0; i < model.rows.size(); i++) {
                    KeyboardRowModel rowModel = model.rows.get(i);
                    LinearLayoutCompat rowView = getRowLayout(rowModel);
                    for (int j = 0; j < rowModel.buttons.size(); j++) {
                        KeyboardButtonModel buttonModel = rowModel.buttons.get(j);
                        AppCompatButton button = getButton(buttonModel);
                        rowView.addView(button);
                    }
                }
            } catch (Exception e) {
                getCrashlytics().recordException(e);
            }
        });
    }

    private AppCompatButton getButton(KeyboardButtonModel buttonModel) {
        AppCompatButton button = new AppCompatButton(requireActivity());
        LinearLayoutCompat.LayoutParams layoutParams;
        // An explicit size is used only when both width and height are nonzero, and both are
        // converted from dp. A model with width 40 and height 0 gets wrap-content in both
        // directions.
        if(buttonModel.width != 0 && buttonModel.height != 0) {
            layoutParams = new LinearLayoutCompat.LayoutParams(getDpValue(buttonModel.width), getDpValue(buttonModel.height));
        } else {
            layoutParams = new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.WRAP_CONTENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
        }
        button.setText(buttonModel.text);
        button.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonModel.textSize);
        // Any value other than KeyboardModel.Ltr falls back to right-to-left.
        if(buttonModel.textDirection == KeyboardModel.Ltr) {
            button.setTextDirection(View.TEXT_DIRECTION_LTR);
        } else {
            button.setTextDirection(View.TEXT_DIRECTION_RTL);
        }
        button.setTextIsSelectable(false);
        // Because the button is not focusable, a tap does not move focus away from the page's
        // input field.
        button.setFocusable(false);
        // Text and background colors are required: Color.parseColor throws on a null or malformed
        // value, and setKeyboardModel catches the exception.
        button.setTextColor(Color.parseColor(buttonModel.textColor));
        layoutParams.setMargins(getDpValue(buttonModel.horizontalMargin), getDpValue(buttonModel.verticalMargin), getDpValue(buttonModel.horizontalMargin), getDpValue(buttonModel.verticalMargin));
        button.setPadding(getDpValue(buttonModel.horizontalPadding), getDpValue(buttonModel.verticalPadding), getDpValue(buttonModel.horizontalPadding), getDpValue(buttonModel.verticalPadding));
        button.setBackgroundColor(Color.parseColor(buttonModel.backgroundColor));
        button.setLayoutParams(layoutParams);
        button.setTypeface(Typeface.MONOSPACE);

        button.setOnClickListener((view) -> {
            // The click reports the button's id to window.softKeyboardButtonClick. The try wrapper
            // ignores pages that do not define that function.
            String script = "try{window.softKeyboardButtonClick('" + buttonModel.id + "')}catch(error){}";
            webView.evaluateJavascript(script, null);
        });

        return button;
    }

    /**
     * Builds a horizontal row, wraps it in a HorizontalScrollView and adds that view to
     * buttonsContainer. Rows therefore appear in the order they are built, and the inner row is
     * returned so the caller can add its buttons. Unlike button colors, the row's background color
     * is optional.
     */
    private LinearLayoutCompat getRowLayout(KeyboardRowModel rowModel) {
        LinearLayoutCompat rowLayout = new LinearLayoutCompat(requireActivity());
        rowLayout.setOrientation(LinearLayoutCompat.HORIZONTAL);
        LinearLayoutCompat.LayoutParams layoutParams = new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(getDpValue(rowModel.horizontalMargin), getDpValue(rowModel.verticalMargin), getDpValue(rowModel.horizontalMargin), getDpValue(rowModel.verticalMargin));
        rowLayout.setPadding(getDpValue(rowModel.horizontalPadding), getDpValue(rowModel.verticalPadding), getDpValue(rowModel.horizontalPadding), getDpValue(rowModel.verticalPadding));
        if(rowModel.direction == KeyboardModel.Ltr) {
            rowLayout.setLayoutDirection(LinearLayoutCompat.LAYOUT_DIRECTION_LTR);
        } else {
            rowLayout.setLayoutDirection(LinearLayoutCompat.LAYOUT_DIRECTION_RTL);
        }
        if(!isNullOrEmpty(rowModel.backgroundColor)) {
            rowLayout.setBackgroundColor(Color.parseColor(rowModel.backgroundColor));
        }
        rowLayout.setLayoutParams(layoutParams);
        rowLayout.setFocusable(false);

        HorizontalScrollView scrollView = new HorizontalScrollView(getContext());
        LinearLayoutCompat.LayoutParams scrollLayoutParams = new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
        // The scroll view's layout direction follows the row's direction: Ltr, or right-to-left
        // for any other value.
        if(rowModel.direction == KeyboardModel.Ltr) {
            scrollLayoutParams.setLayoutDirection(LinearLayoutCompat.LAYOUT_DIRECTION_LTR);
        } else {
            scrollLayoutParams.setLayoutDirection(LinearLayoutCompat.LAYOUT_DIRECTION_RTL);
        }
        scrollView.setLayoutParams(scrollLayoutParams);
        scrollView.addView(rowLayout);
        scrollView.setHorizontalScrollBarEnabled(rowModel.isScrollbarEnabled);
        buttonsContainer.addView(scrollView);
        return rowLayout;
    }

    /**
     * Parses with Gson, then sorts the rows and each row's buttons in ascending order field. For
     * example, orders 3, 1, 2 become 1, 2, 3. A null or empty JSON string yields no model, and the
     * resulting exception reaches the catch in setKeyboardModel.
     */
    private KeyboardModel getKeyboardFromJson(String jsonKeyboardModel) {
        Gson gson = new GsonBuilder().create();
        KeyboardModel model = gson.fromJson(jsonKeyboardModel, KeyboardModel.class);
        model.rows.sort(new java.util.Comparator<KeyboardRowModel>() {
            @Override
            public int compare(KeyboardRowModel o1, KeyboardRowModel o2) {
                return o1.order - o2.order;
            }
        });
        for (int i = 0; i < model.rows.size(); i++) {
            model.rows.get(i).buttons.sort(new java.util.Comparator<KeyboardButtonModel>() {
                @Override
                public int compare(KeyboardButtonModel o1, KeyboardButtonModel o2) {
                    return o1.order - o2.order;
                }
            });
        }
        return model;
    }

    private boolean isNullOrEmpty(String string) {
        return string == null || TextUtils.isEmpty(string);
    }

    /**
     * Converts dp to pixels with the system display density and rounds. For example, 8 dp at
     * density 2.75 gives 22 px.
     */
    private int getDpValue(int value) {
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        return Math.round(value * scale);
    }

    public void showNetworkError() {
        // A transaction is committed only while the fragment is attached and its state is not
        // saved, because committing after a state save throws. Otherwise the flag defers the error
        // screen to onResume.
        if(isAdded() && !isStateSaved()) {
            FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // An existing NetworkErrorFragment, the one added here (its add may still be pending)
            // or one found by tag, is reused, so repeated errors never stack copies.
            Fragment fragment = networkErrorFragment != null ? networkErrorFragment : requireActivity().getSupportFragmentManager().findFragmentByTag(MainActivity.NetworkErrorFragmentTagKey);
            if(fragment == null) {
                fragment = networkErrorFragment = new NetworkErrorFragment();
                fragmentTransaction.add(R.id.fragment_container, fragment, MainActivity.NetworkErrorFragmentTagKey);
            }
            // This fragment is hidden rather than removed, so its WebView and page stay alive
            // behind the error screen.
            fragmentTransaction
                .hide(this)
                .show(fragment)
                .commit();
        } else {
            shouldShowNetworkError = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isFragmentVisible = false;
        if(webView != null) {
            // The page is told about the pause through window.onPause; the try wrapper ignores
            // pages that lack the handler.
            String script = "try{window.onPause()}catch(error){}";
            webView.evaluateJavascript(script, null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isFragmentVisible = true;
        if(webView != null) {
            String script = "try{window.onResume()}catch(error){}";
            webView.evaluateJavascript(script, null);
        }

        // Replays an error screen that was requested while the fragment was paused or its state
        // was saved.
        if(shouldShowNetworkError) {
            shouldShowNetworkError = false;
            showNetworkError();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == writeExternalStoragePermissionCode) {
            // Only the first grant result is checked. On a grant, downloadFile runs again with the
            // arguments stored by the last DownloadListener call.
            if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                downloadFile(); // دانلود رو دوباره شروع کن
            } else {
                Toast.makeText(requireContext(), "برنامه برای دانلود فایل نیاز به دسترسی به حافظه دارد.", Toast.LENGTH_SHORT).show();
            }
        }
    }



    /**
     * Creates an empty file in the public Pictures folder, named with the prefix "img_" plus a
     * yyyyMMdd_HHmmss timestamp and an underscore, and the suffix ".jpg". File.createTempFile
     * inserts random digits before the suffix, so two requests in the same second get different
     * names. It throws IOException when the folder cannot be written.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_"+timeStamp+"_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File file = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        return file;
    }

    /**
     * This and the following Excel calls post to the UI thread, because evaluateJavascript must
     * run there.
     */
    public void showExcelLoading() {
        requireActivity().runOnUiThread(() -> {
            String script = "try{window.showExcelLoading();}catch(error){}";
            webView.evaluateJavascript(script, null);
        });
    }

    public void hideExcelLoading() {
        requireActivity().runOnUiThread(() -> {
            String script = "try{window.hideExcelLoading()}catch(error){}";
            webView.evaluateJavascript(script, null);
        });
    }

    public void showExcelNotInstalledMessage() {
        requireActivity().runOnUiThread(() -> {
            String script = "try{window.showExcelNotInstalledMessage()}catch(error){}";
            webView.evaluateJavascript(script, null);
        });
    }

    public void showExcelFailedToDownloadFile() {
        requireActivity().runOnUiThread(() -> {
            String script = "try{window.showExcelFailedToDownloadFile()}catch(error){}";
            webView.evaluateJavascript(script, null);
        });
    }

    public void shareImageFailed(String message) {
        requireActivity().runOnUiThread(() -> {
            // JSONObject.quote turns the message into a double-quoted, escaped JavaScript string
            // literal. For example, He said "hi" becomes "He said \"hi\"".
            String script = "try{window.onShareImageFailed(" + JSONObject.quote(message) + ")}catch(error){}";
            webView.evaluateJavascript(script, null);
        });
    }

    public void fileDownloaded(String path) {
        requireActivity().runOnUiThread(() -> {
            String script = "try{window.onFileDownloaded(" + JSONObject.quote(path) + ")}catch(error){}";
            webView.evaluateJavascript(script, null);
        });
    }

    public void fileDownloadFailed(String error) {
        requireActivity().runOnUiThread(() -> {
            String script = "try{window.onFileDownloadFailed(" + JSONObject.quote(error) + ")}catch(error){}";
            webView.evaluateJavascript(script, null);
        });
    }

    /**
     * The argument is placed between single quotes as it is. Base64 text contains no quote
     * characters, so it forms one string literal.
     */
    public void loadExcelFile(String base64) {
        requireActivity().runOnUiThread(() -> {
            String script = "try{window.loadExcelFile('" + base64 + "')}catch(error){}";
            webView.evaluateJavascript(script, null);
        });
    }

    /**
     * Builds a call to window.functionName with every argument quoted and null arguments passed as
     * empty strings. For example, callJs("onSmsReceived", "msg", "1234") builds
     * try{window.onSmsReceived("msg","1234")}catch(error){}. requireActivity throws once the
     * fragment is detached, so such calls are recorded and dropped, and a WebView that is gone by
     * the time the runnable runs is skipped.
     */
    private void callJs(String functionName, String... args) {
        StringBuilder script = new StringBuilder("try{window.").append(functionName).append("(");

        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                script.append(",");
            }
            String value = args[i] == null ? "" : args[i];
            script.append(JSONObject.quote(value));
        }

        script.append(")}catch(error){}");

        try {
            String fullScript = script.toString();

            requireActivity().runOnUiThread(() -> {
                if (webView != null) {
                    webView.evaluateJavascript(fullScript, null);
                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * From here to the end, each method forwards its arguments to window.on plus its own name with
     * the first letter raised, through callJs.
     */
    public void shareFailed(String error) {
        callJs("onShareFailed", error);
    }

    public void openWithAppFailed(String error) {
        callJs("onOpenWithAppFailed", error);
    }

    public void fileSaved(String path) {
        callJs("onFileSaved", path);
    }

    public void fileSaveFailed(String error) {
        callJs("onFileSaveFailed", error);
    }

    public void savedToGallery(String path) {
        callJs("onSavedToGallery", path);
    }

    public void saveToGalleryFailed(String error) {
        callJs("onSaveToGalleryFailed", error);
    }

    public void printStarted(String jobName) {
        callJs("onPrintStarted", jobName);
    }

    public void printFailed(String error) {
        callJs("onPrintFailed", error);
    }

    /**
     * With no arguments, the page receives window.onSmsRetrieverStarted().
     */
    public void smsRetrieverStarted() {
        callJs("onSmsRetrieverStarted");
    }

    /**
     * Both values are passed in order, so the page's handler receives the message first and the
     * code second.
     */
    public void smsReceived(String message, String code) {
        callJs("onSmsReceived", message, code);
    }

    public void smsRetrieverFailed(String error) {
        callJs("onSmsRetrieverFailed", error);
    }

}
