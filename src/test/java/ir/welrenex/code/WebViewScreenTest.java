/*
 * Drives the WebView screen's features the way the page and the system would: link routing, the
 * network error screen and back handling. It also covers JavaScript dialogs, file input,
 * downloads, the keyboard bar, deep links and pinned shortcuts. Each test opens the web view, then
 * calls the WebViewClient, WebChromeClient, JavaScript interface or new intents directly. It reads
 * the outcome from Robolectric shadows of the WebView, activity, toasts, dialogs and system
 * services, and crosses time-based rules by advancing the main looper.
 */
package ir.welrenex.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import ir.welrenex.code.jsInterfaces.JavaScriptInterface;

/** The WebView screen's jobs (its start is StartTest), each played as the page and the system would. */
public class WebViewScreenTest extends WebViewTestBase {

    static final String APP = MainActivity.AppBaseUrl;

    @Test
    public void linksStayInAppHostsAndOthersOpenOutsideOnce() {
        openWebView();
        // false keeps a subdomain of an app host inside the WebView, with no outside intent.
        assertFalse(client().shouldOverrideUrlLoading(web, request("https://shop.app.sample.example/p")));
        assertNull(nextStarted());

        // true tells the WebView not to load the link; the page opens through an outside VIEW
        // intent instead.
        assertTrue(client().shouldOverrideUrlLoading(web, request("https://other.example/a")));
        Intent out = nextStarted();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://other.example/a", out.getDataString());
        assertTrue(out.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertTrue(client().shouldOverrideUrlLoading(web, request("https://other.example/a")));
        assertNull("a repeat within 1.5 s is dropped", nextStarted());

        // A page that starts loading off the app hosts is stopped and opened outside as well.
        client().onPageStarted(web, "http://news.example/", null);
        assertEquals(1, shadowWeb().stops);
        assertEquals("http://news.example/", nextStarted().getDataString());

        // checkActivities(true) makes startActivity throw when no activity matches, and the app
        // answers that with a toast.
        shadowOf((Application) context).checkActivities(true);
        assertTrue(client().shouldOverrideUrlLoading(web, request("tel:123")));
        assertEquals(context.getString(R.string.no_app_to_open_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void networkErrorScreenRetriesAndNetworkChangesReload() {
        openWebView();
        client().onReceivedError(web, request(APP + "/home"), error());
        idle();
        // An error on an app page swaps the WebView for the error screen.
        assertTrue(errorScreen().isVisible());
        assertTrue(activity.webViewFragment.isHidden());

        int reloads = shadowWeb().getReloadInvocations();
        // Retry swaps them back and reloads exactly once.
        errorScreen().getView().findViewById(R.id.retry_button).performClick();
        idle();
        assertTrue(activity.webViewFragment.isVisible());
        assertTrue(errorScreen().isHidden());
        assertEquals(reloads + 1, shadowWeb().getReloadInvocations());

        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkInfo connected = cm.getActiveNetworkInfo();
        // No active network plus the lost callback counts as offline, unlike WebViewRulesTest,
        // where the info stays connected.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).getNetworkCallbacks().forEach(c -> c.onLost(ShadowNetwork.newInstance(1)));
        // 600 ms of clock lets the loss be handled before the screen is checked.
        runFor(Duration.ofMillis(600));
        assertTrue(errorScreen().isVisible());

        reloads = shadowWeb().getReloadInvocations();
        shadowOf(cm).setActiveNetworkInfo(connected);
        // The network coming back reloads the page once, without a retry tap.
        shadowOf(cm).getNetworkCallbacks().forEach(c -> c.onAvailable(ShadowNetwork.newInstance(1)));
        idle();
        assertEquals(reloads + 1, shadowWeb().getReloadInvocations());
    }

    @Test
    public void backAsksThePageThenToastsAndASecondBackExits() {
        openWebView();
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Back first asks the page, through JavaScript, whether it can go back.
        assertTrue(lastJs().contains("window.canGoBack()"));
        shadowWeb().getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        // A true answer makes the app call goBack, and a true result from that ends the press with
        // no toast.
        assertTrue(lastJs().contains("window.goBack()"));
        shadowWeb().getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertNull(ShadowToast.getLatestToast());

        activity.getOnBackPressedDispatcher().onBackPressed();
        // When the page cannot go back, the app shows the exit toast and stays open.
        shadowWeb().getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals("برای خروج دوباره دکمه بازگشت را بزنید.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        activity.getOnBackPressedDispatcher().onBackPressed();
        // A second back inside the window exits the process with status 0 and finishes the
        // activity.
        assertEquals(Integer.valueOf(0), exitStatusOf(
                () -> shadowWeb().getLastEvaluatedJavascriptCallback().onReceiveValue("false")));
        assertTrue(activity.isFinishing());
    }

    /** Runs the action with System.exit refused, and gives the status it was called with (null if none). */
    static Integer exitStatusOf(Runnable action) {
        // An array lets the anonymous class write the status back.
        Integer[] status = {null};
        System.setSecurityManager(new SecurityManager() {
            // Empty, so every other permission check passes and only exit is intercepted.
            public void checkPermission(Permission perm) {
            }

            public void checkExit(int code) {
                status[0] = code;
                // Throwing keeps System.exit from ending the test JVM; the exception unwinds
                // through action and is caught below.
                throw new SecurityException("exit " + code);
            }
        });
        try {
            action.run();
        } catch (SecurityException expected) {
        } finally {
            // Removing the manager restores the default, even when action throws something else.
            System.setSecurityManager(null);
        }
        return status[0];
    }

    @Test
    public void pageDialogsShowTheMessageAndAnswerThePage() {
        openWebView();
        List<String> answers = new ArrayList<>();
        JsResult alert = new JsResult(r -> answers.add("alert " + r.getResult()));
        // Returning true means the app shows its own dialog and answers the JsResult itself.
        assertTrue(chrome().onJsAlert(web, APP, "Saved", alert));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Saved", ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        // The positive button confirms the alert, which the listener records as "alert true".
        dialog.findViewById(R.id.btn_positive).performClick();
        assertFalse(dialog.isShowing());

        JsResult confirm = new JsResult(r -> answers.add("confirm"));
        assertTrue(chrome().onJsConfirm(web, APP, "Delete?", confirm));
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Delete?", ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        dialog.findViewById(R.id.btn_negative).performClick();
        assertTrue(shadowOf(confirm).wasCancelled()); // Robolectric's JsResult records cancel() in place of answering

        JsResult backedOut = new JsResult(r -> answers.add("back"));
        // Cancelling the dialog by back or an outside tap cancels the result rather than
        // confirming it.
        chrome().onJsAlert(web, APP, "Saved", backedOut);
        ShadowDialog.getLatestDialog().cancel(); // back or a tap outside
        idle();
        assertTrue(shadowOf(backedOut).wasCancelled());

        JsPromptResult prompt = new JsPromptResult(r -> answers.add("prompt " + r.getResult()));
        // The default value fills the input, and what the user types becomes the result.
        assertTrue(chrome().onJsPrompt(web, APP, "Name?", "Ali", prompt));
        dialog = ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.dialog_input);
        assertEquals("Ali", input.getText().toString());
        input.setText("Sara");
        dialog.findViewById(R.id.btn_positive).performClick();

        // Only the alert and prompt answers reach the listeners; the two cancellations show up
        // only through the shadows.
        assertEquals(List.of("alert true", "prompt true"), answers);
        assertEquals("Sara", prompt.getStringResult());
    }

    @Test
    public void fileInputStartsChooserAndHandsTheResultToThePage() {
        ComponentName camera = new ComponentName("cam.example", "cam.example.Capture");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        // A camera activity that resolves IMAGE_CAPTURE lets the app offer a photo intent in the
        // chooser.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(camera, capture);
        // As on a device, Pictures lies in the external storage of FileProvider's external-path.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        openWebView();
        List<Uri[]> page = new ArrayList<>();

        assertTrue(chrome().onShowFileChooser(web, page::add, null));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(232323, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The chooser's main intent picks existing content; the photo capture rides along as the
        // first initial intent.
        Intent content = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        Intent photo = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.getAction());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/7")));
        // Result data with a URI is handed to the page as a one-element array.
        assertEquals("content://media/external/images/7", page.get(0)[0].toString());

        chrome().onShowFileChooser(web, page::add, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        Uri output = ((Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0])
                .getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Success with no data means the photo was taken, so the page gets the capture's output
        // URI.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        // The output is a content URI, as FileProvider gives, not a file URI.
        assertEquals("content", output.getScheme());
        assertEquals(output.getLastPathSegment(), page.get(1)[0].getLastPathSegment());

        chrome().onShowFileChooser(web, page::add, null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals(3, page.size());
        // A cancelled chooser still calls the page back, with null.
        assertNull(page.get(2));
    }

    @Test
    public void downloadLinkIsEnqueuedInDownloads() {
        openWebView();
        // The file name comes from the Content-Disposition value, with its quotes removed.
        shadowWeb().getDownloadListener().onDownloadStart(APP + "/files/get?id=4", "UA",
                "attachment; filename=\"report.pdf\"", "application/pdf", 1234);
        DownloadManager dm = context.getSystemService(DownloadManager.class);
        Cursor queued = dm.query(new DownloadManager.Query());
        assertEquals(1, queued.getCount());
        queued.moveToFirst();
        assertEquals(APP + "/files/get?id=4", queued.getString(queued.getColumnIndex(DownloadManager.COLUMN_URI)));
        assertEquals("report.pdf", queued.getString(queued.getColumnIndex(DownloadManager.COLUMN_TITLE)));
        // The file goes to the public Download folder under that name.
        assertTrue(queued.getString(queued.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
                .endsWith("/Download/report.pdf"));
        assertEquals("در حال دانلود...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void keyboardBarIsBuiltShownWithTheKeyboardAndClicksReachThePage() {
        openWebView();
        JavaScriptInterface js = activity.webViewFragment.jsInterface;
        // Rows and buttons are given out of order to check sorting.
        js.setKeyboardModel(("{'backgroundColor':'#202020','rows':["
                + "{'order':2,'direction':1,'buttons':[{'id':'go','text':'Go','order':1,'textColor':'#ffffff',"
                + "'backgroundColor':'#00aa00','textSize':16,'textDirection':1,'width':60,'height':30}]},"
                + "{'order':1,'buttons':[{'id':'b','text':'B','order':2,'textColor':'#000000','backgroundColor':'#eeeeee'},"
                + "{'id':'a','text':'A','order':1,'textColor':'#000000','backgroundColor':'#eeeeee'}]}]}")
                .replace('\'', '"'));
        idle();
        ViewGroup bar = activity.findViewById(R.id.buttons_container);
        assertEquals(Color.parseColor("#202020"), ((ColorDrawable) bar.getBackground()).getColor());
        // Rows sort by order (1 before 2), and so do the buttons in a row, A (1) before B (2).
        assertEquals("[[A, B], [Go]]", texts(bar));
        ViewGroup firstRow = row(bar, 0);
        ViewGroup secondRow = row(bar, 1);
        // A row with no direction is laid out right to left; direction 1 makes the second row left
        // to right.
        assertEquals(View.LAYOUT_DIRECTION_RTL, firstRow.getRawLayoutDirection());
        assertEquals(View.LAYOUT_DIRECTION_LTR, secondRow.getRawLayoutDirection());
        Button go = (Button) secondRow.getChildAt(0);
        assertEquals(Color.WHITE, go.getCurrentTextColor());
        assertEquals(Color.parseColor("#00aa00"), ((ColorDrawable) go.getBackground()).getColor());
        // textDirection 1 likewise gives LTR, and no value gives RTL.
        assertEquals(View.TEXT_DIRECTION_LTR, go.getRawTextDirection());
        assertEquals(View.TEXT_DIRECTION_RTL, firstRow.getChildAt(0).getRawTextDirection());
        float density = android.content.res.Resources.getSystem().getDisplayMetrics().density;
        // Width and height are in dp, scaled by the system density; 60 at density 2 gives 120 px.
        assertEquals(Math.round(60 * density), go.getLayoutParams().width);
        assertEquals(Math.round(30 * density), go.getLayoutParams().height);
        // textSize is in sp, converted with the context's display metrics.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                context.getResources().getDisplayMetrics()), go.getTextSize(), 0.01);
        // The bar is built but stays hidden until the keyboard opens.
        assertEquals(View.GONE, bar.getVisibility());

        js.showKeyboard(true);
        // The page asked for the bar and the keyboard is up, so it shows.
        keyboard(true);
        assertEquals(View.VISIBLE, bar.getVisibility());
        go.performClick();
        // A click calls the page's handler with the button id, wrapped in try so a missing handler
        // raises nothing.
        assertEquals("try{window.softKeyboardButtonClick('go')}catch(error){}", lastJs());
        keyboard(false);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void deepLinksAndUrlExtrasOpenInTheWebView() {
        // A launch deep link to an app host loads directly.
        openWebView(view("https://link.sample.example/offer/7").setClass(context, MainActivity.class));
        assertEquals("https://link.sample.example/offer/7", lastUrl());

        // Single quotes around the callback are stripped before it loads.
        controller.newIntent(view("welrenex://open?callback='" + APP + "/cart'"));
        assertEquals(APP + "/cart", lastUrl());
        controller.newIntent(view("welrenex://app.sample.example/orders?id=3"));
        assertEquals(APP + "/orders?id=3", lastUrl());
        // An outside https link and an app URL with notReload=1 both leave the page where it was.
        controller.newIntent(view("https://other.example/x"));
        assertEquals(APP + "/orders?id=3", lastUrl());
        controller.newIntent(view(APP + "/a?notReload=1"));
        assertEquals(APP + "/orders?id=3", lastUrl());
        // A url extra on an app host is loaded.
        controller.newIntent(new Intent().putExtra("url", APP + "/news/1"));
        assertEquals(APP + "/news/1", lastUrl());
    }

    @Test
    public void shortcutTappedWhileRunningOpensItsUrlAndOutsideUrlsStayOut() {
        // An outside webviewUrl at launch falls back to the base URL.
        openWebView(new Intent(context, MainActivity.class).putExtra("webviewUrl", "https://other.example/x"));
        assertEquals(APP, lastUrl());
        // As createShortcut builds it: a VIEW intent without data.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, null, context, MainActivity.class)
                .putExtra("webviewUrl", APP + "/wallet"));
        assertEquals(APP + "/wallet", lastUrl());
        // Outside webviewUrl extras are also ignored while the activity is running.
        controller.newIntent(new Intent().putExtra("webviewUrl", "https://other.example/x"));
        assertEquals(APP + "/wallet", lastUrl());
    }

    @Test
    public void shortcutIsPinnedWithTheIconAndOpensItsUrl() throws Exception {
        byte[] png = Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
        // Port 0 lets the system choose a free loopback port, which is read back below with
        // getAddress().
        HttpServer icons = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        List<String> served = new ArrayList<>();
        icons.createContext("/icon.png", exchange -> {
            // Each request records its path and gets the decoded bytes with status 200.
            served.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        icons.start();
        ShortcutInfo shortcut;
        try {
            openWebView();
            JavaScriptInterface js = activity.webViewFragment.jsInterface;
            assertTrue(js.canCreateShortcut());
            js.createShortcut("Orders", "My orders", "orders",
                    "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                            + icons.getAddress().getPort() + "/icon.png", APP + "/orders");
            ShortcutManager shortcuts = context.getSystemService(ShortcutManager.class);
            // Pinning finishes after createShortcut returns, so the test waits for it.
            waitFor("the pinned shortcut", Duration.ofSeconds(10), () -> !shortcuts.getPinnedShortcuts().isEmpty());
            shortcut = shortcuts.getPinnedShortcuts().get(0);
        } finally {
            // Stopped in finally so that a failure above does not leave the server running.
            icons.stop(0);
        }
        // The icon was fetched exactly once.
        assertEquals(List.of("/icon.png"), served);
        assertEquals("orders", shortcut.getId());
        assertEquals("Orders", shortcut.getShortLabel().toString());
        assertEquals("My orders", shortcut.getLongLabel().toString());
        // The URL travels as the webviewUrl extra of the shortcut's intent.
        assertEquals(APP + "/orders", shortcut.getIntent().getStringExtra("webviewUrl"));

        // Tearing the activity down makes the shortcut start a fresh launch.
        controller.pause().stop().destroy();
        openWebView(shortcut.getIntent());
        assertEquals(APP + "/orders", lastUrl());
    }
}
