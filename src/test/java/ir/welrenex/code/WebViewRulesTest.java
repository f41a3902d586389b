/*
 * Pins down edge cases of the WebView screen: which hosts count as the app's, how deep-link
 * intents map to a URL, and the window that drops repeated outside links. It also covers when the
 * error screen may show, the back-press exit window, the keyboard bar model and a restored confirm
 * dialog. Tests call the WebView clients and the JavaScript interface directly and move the main
 * looper's clock with idleFor or runFor to cross each time window.
 */
package ir.welrenex.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ir.welrenex.code.fragments.NetworkErrorFragment;
import ir.welrenex.code.jsInterfaces.JavaScriptInterface;
import ir.welrenex.code.views.CustomConfirmDialog;

/** The rules the WebView screen's jobs rest on: hosts, deep-link resolution, the repeat window, errors, back, keyboard. */
public class WebViewRulesTest extends WebViewTestBase {

    static final String APP = MainActivity.AppBaseUrl;

    @Test
    public void onlyAppHostsAndTheirSubdomainsAreValid() {
        startApp();
        assertTrue(MainActivity.isUrlValid(APP));
        // Subdomains of any depth pass, and scheme and host match regardless of case.
        assertTrue(MainActivity.isUrlValid("https://a.b.link.sample.example/x?y=1"));
        assertTrue(MainActivity.isUrlValid("HTTPS://APP.SAMPLE.EXAMPLE/Path"));
        assertTrue(MainActivity.isHostValid("link.sample.example"));
        // evilapp shares the name without a dot boundary, and the next host only starts with the
        // app host; both fail.
        assertFalse(MainActivity.isUrlValid("https://evilapp.sample.example/"));
        assertFalse(MainActivity.isUrlValid("https://app.sample.example.evil.example/"));
        // Here the host is evil.example; the app name is only the user part before the @.
        assertFalse(MainActivity.isUrlValid("https://app.sample.example@evil.example/"));
        assertFalse(MainActivity.isUrlValid("https://evil.example/?next=https://app.sample.example"));
        assertFalse(MainActivity.isUrlValid("app.sample.example/home"));
        assertFalse(MainActivity.isUrlValid(""));
        assertFalse(MainActivity.isUrlValid(null));
        assertFalse(MainActivity.isHostValid("sample.example"));
        assertFalse(MainActivity.isHostValid(null));
    }

    @Test
    public void deepLinksResolveCallbackThenHostAndSkipTheRest() {
        openWebView();
        newIntent(view("HTTPS://app.sample.example/Up"), "HTTPS://app.sample.example/Up");
        // callback= wins over the host; it is trimmed and loses one pair of matching quotes
        newIntent(view("welrenex://link.sample.example/p?callback=%20%22" + APP + "/c%22%20"), APP + "/c");
        // A custom-scheme link on an app host becomes https on that host, keeping the path, query
        // and fragment.
        newIntent(view("welrenex://link.sample.example/p?q=1#top"), "https://link.sample.example/p?q=1#top");
        newIntent(view("welrenex:open?callback=" + APP), null); // opaque: no query, no host
        newIntent(view("welrenex:///p"), null);
        // A callback off the app hosts is dropped, and the host "open" is not an app host either,
        // so nothing loads.
        newIntent(view("welrenex://open?callback='https://other.example/c'"), null);
        newIntent(view("welrenex://other.example/p"), null);
        // A callback carrying notReload=1 is not loaded.
        newIntent(view("welrenex://open?callback=" + APP + "/x?notReload=1"), null);
        newIntent(new Intent(Intent.ACTION_SEND, Uri.parse(APP + "/s")), null);
        newIntent(new Intent().putExtra("url", "https://other.example/n"), null);
    }

    /** Hands the intent to the running activity; the WebView loads expected, or nothing new when null. */
    void newIntent(Intent intent, String expected) {
        // Comparing with the URL from before the intent lets null mean that no new page loaded;
        // the intent text names the failing case.
        String before = lastUrl();
        controller.newIntent(intent);
        assertEquals(intent.toString(), expected == null ? before : expected, lastUrl());
    }

    @Test
    public void outsideLinksRepeatWindowSlidesWithEachDroppedRepeat() {
        openWebView();
        String out = "https://other.example/a";
        List<Intent> opened = new ArrayList<>();
        // idleFor offsets add up, so the calls fall at 0, 1000, 2000 and 3600 ms.
        for (int at : new int[]{0, 1000, 1000, 1600}) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(at));
            client().shouldOverrideUrlLoading(web, out);
            for (Intent i; (i = nextStarted()) != null; ) {
                opened.add(i);
            }
        }
        assertEquals(2, opened.size()); // at 0 and 3600 ms: the repeats at 1000 and 2000 ms each moved the window

        client().shouldOverrideUrlLoading(web, "tel:123");
        // A tel: link opens without the browsable category, while an http link, even in capitals,
        // gets it.
        assertFalse(nextStarted().hasCategory(Intent.CATEGORY_BROWSABLE));
        client().shouldOverrideUrlLoading(web, "HTTP://Other.example/B");
        assertTrue(nextStarted().hasCategory(Intent.CATEGORY_BROWSABLE));

        // App pages and about:blank neither stop loading nor open anything outside.
        client().onPageStarted(web, APP + "/in", null);
        client().onPageStarted(web, "about:blank", null);
        assertEquals(0, shadowWeb().stops);
        assertNull(nextStarted());
    }

    @Test
    public void errorScreenOnlyForAppPagesOnceAndAfterTheStateIsSaved() {
        openWebView();
        WebResourceError error = error();
        // Resource errors from other hosts, even the valid link.sample.example, bring no error
        // screen; the app-base URLs below do.
        client().onReceivedError(web, request("https://cdn.other.example/x.js"), error);
        client().onReceivedError(web, request("https://link.sample.example/x"), error);
        idle();
        assertNull(errorScreen());

        WebResourceResponse notFound = new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null);
        client().onReceivedHttpError(web, request(APP + "/a"), notFound);
        client().onReceivedHttpError(web, request(APP + "/b"), notFound);
        idle();
        // Two HTTP errors in a row add a single error fragment.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof NetworkErrorFragment).count());
        errorScreen().getView().findViewById(R.id.retry_button).performClick();
        idle();

        // The active network info is left connected, so losing network 2 does not count as going
        // offline.
        shadowOf(context.getSystemService(android.net.ConnectivityManager.class)).getNetworkCallbacks()
                .forEach(c -> c.onLost(org.robolectric.shadows.ShadowNetwork.newInstance(2)));
        runFor(Duration.ofMillis(600));
        assertTrue("still connected: no error screen", errorScreen().isHidden());

        // Once stopped, the activity has saved its state, and an error arriving now must wait for
        // the restart to show.
        controller.pause().stop();
        client().onReceivedError(web, request(APP), error);
        idle();
        assertTrue(errorScreen().isHidden());
        controller.restart().resume();
        idle();
        assertTrue(errorScreen().isVisible());
        assertTrue(activity.webViewFragment.isHidden());
    }

    @Test
    public void backToastsWhenThePageCannotGoBackAndTheExitWindowLastsTwoSeconds() {
        openWebView();
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowWeb().getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        // The page could go back, but goBack answered false, which counts as not going back.
        shadowWeb().getLastEvaluatedJavascriptCallback().onReceiveValue("false"); // goBack failed
        assertEquals(1, ShadowToast.shownToastCount());

        // 2100 ms passes the two-second exit window, so the next back starts over with a toast
        // instead of exiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowWeb().getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void keyboardModelSortsStablyAndABadColourKeepsWhatWasBuilt() {
        openWebView();
        JavaScriptInterface js = activity.webViewFragment.jsInterface;
        ViewGroup bar = activity.findViewById(R.id.buttons_container);
        js.setKeyboardModel(model("{'order':1,'buttons':[" + key("x", 1, "") + "," + key("y", 0, "") + "]},"
                + "{'order':0,'buttons':[" + key("z", 5, ",'width':50") + "]},"
                + "{'order':1,'backgroundColor':'','buttons':[" + key("p", 1, "") + "," + key("q", 1, "") + "]}"));
        idle();
        // Rows sort by order and equal orders keep input order; buttons do the same within a row,
        // so y (0) comes before x (1) and p, q keep theirs.
        assertEquals("[[z], [y, x], [p, q]]", texts(bar));
        // A width of 50 given alone leaves the z button at WRAP_CONTENT.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, row(bar, 0).getChildAt(0).getLayoutParams().width);

        // "#12345" has five hex digits, which Color.parseColor rejects.
        js.setKeyboardModel("{\"backgroundColor\":\"#12345\",\"rows\":[]}");
        idle();
        assertEquals("a bad bar colour changes nothing", "[[z], [y, x], [p, q]]", texts(bar));

        js.setKeyboardModel(model("{'order':0,'buttons':[" + key("a", 0, "") + "]},"
                + "{'order':1,'buttons':[" + key("b", 0, "") + "," + key("c", 1, ",'textColor':'#12345'") + "]}"));
        idle();
        // The bad text colour on c stops the build after b, and the rows built so far replace the
        // old bar.
        assertEquals("[[a], [b]]", texts(bar));

        js.showKeyboard(false);
        // The page asked for no bar, so it stays gone even with the keyboard open.
        keyboard(true);
        assertEquals(View.GONE, bar.getVisibility());
        keyboard(false);
    }

    @Test
    public void aRecreatedConfirmDialogWithoutItsListenersClosesItself() {
        openWebView();
        new CustomConfirmDialog("Storage?", v -> { }, v -> { }).show(activity.getSupportFragmentManager(), "ask");
        idle();
        // Recreation restores the dialog fragment without the two lambdas passed to its
        // constructor.
        controller.recreate();
        activity = controller.get();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ask"));
    }

    static String model(String rows) {
        // Single quotes keep the JSON readable in Java literals; they become double quotes here.
        return ("{'rows':[" + rows + "]}").replace('\'', '"');
    }

    static String key(String id, int order, String more) {
        // The id doubles as the text, so the output of texts() lists the ids.
        return "{'id':'" + id + "','text':'" + id + "','order':" + order
                + ",'textColor':'#000000','backgroundColor':'#ffffff'" + more + "}";
    }
}
