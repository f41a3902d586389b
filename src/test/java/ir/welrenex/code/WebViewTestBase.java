/*
 * Opens the app's WebView screen and reads back what Robolectric's shadow of that WebView
 * recorded: its clients, the last script and URL, the activities the screen started and its error
 * fragment. The shadow is StopCountingWebView, which the @Config annotation puts in place for
 * every test class extending this one. openWebView must run before any accessor, because each
 * accessor extracts the shadow from web. The static helpers build a main-frame request and a
 * host-lookup error to hand to the clients, and flatten a bar of button rows into text.
 */
package ir.welrenex.code;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The WebView screen as the page and the system see it: its clients, scripts and started intents. */
@Config(shadows = WebViewTestBase.StopCountingWebView.class)
public abstract class WebViewTestBase extends AppTestBase {

    /** Robolectric's WebView, also counting stopLoading (which it leaves out). */
    @Implements(WebView.class)
    public static class StopCountingWebView extends ShadowWebView {
        /**
         * Number of stopLoading calls on this WebView, starting at 0 when its shadow is made.
         */
        int stops;

        @Implementation
        protected void stopLoading() {
            stops++;
        }
    }

    protected WebView web;

    protected void openWebView(Intent intent) {
        startApp(intent);
        // web is read only after the fragment shows as visible, so it is the WebView of the
        // displayed screen.
        waitFor("the WebView screen", Duration.ofSeconds(10), () -> activity.webViewFragment.isVisible());
        web = activity.webViewFragment.webView;
    }

    protected void openWebView() {
        // An explicit intent for MainActivity with no action or data, as in a plain launch.
        openWebView(new Intent(context, MainActivity.class));
    }

    protected StopCountingWebView shadowWeb() {
        // web is null until openWebView has run.
        return Shadow.extract(web);
    }

    protected WebViewClient client() {
        return shadowWeb().getWebViewClient();
    }

    protected WebChromeClient chrome() {
        return shadowWeb().getWebChromeClient();
    }

    protected String lastJs() {
        return shadowWeb().getLastEvaluatedJavascript();
    }

    protected String lastUrl() {
        return shadowWeb().getLastLoadedUrl();
    }

    protected Intent nextStarted() {
        // Robolectric removes the intent it returns, so each call gives the next started activity,
        // or null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    protected Fragment errorScreen() {
        // Null while no fragment with that tag is attached.
        return activity.getSupportFragmentManager().findFragmentByTag(MainActivity.NetworkErrorFragmentTagKey);
    }

    protected static void idle() {
        // Runs the tasks due on the paused main looper, so work the app posted settles before a
        // check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /** The soft keyboard covering (or leaving) the lower part of the window, as the window's frame shows it. */
    protected void keyboard(boolean shown) {
        Display display = ShadowDisplay.getDefaultDisplay();
        View root = activity.webViewFragment.getView();
        // A root view 1600 pixels tall gives a display 800 tall with the keyboard shown and 1600
        // without.
        shadowOf(display).setHeight(shown ? root.getRootView().getHeight() / 2 : root.getRootView().getHeight());
        // Fires the global layout listeners of the fragment's view tree, as a real resize would.
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        runFor(Duration.ofMillis(100));
    }

    protected static ViewGroup row(ViewGroup bar, int index) {
        // Each child of the bar wraps its row, so row(bar, 1) is the first child of the bar's
        // second child.
        return (ViewGroup) ((ViewGroup) bar.getChildAt(index)).getChildAt(0);
    }

    protected static String texts(ViewGroup bar) {
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++) {
            List<String> row = new ArrayList<>();
            for (int j = 0; j < row(bar, i).getChildCount(); j++) {
                // Every child of a row must be a Button, or the cast throws.
                row.add(((Button) row(bar, i).getChildAt(j)).getText().toString());
            }
            rows.add(row);
        }
        // Two rows holding "A","B" and "C" print as [[A, B], [C]]; an empty bar gives [].
        return rows.toString();
    }

    protected static WebResourceError error() {
        // A host lookup failure, as for an address that does not resolve.
        return new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        };
    }

    protected static WebResourceRequest request(String url) {
        // A main-frame GET with a user gesture, no redirect and no headers, as for a link tap on
        // the page.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        };
    }
}
