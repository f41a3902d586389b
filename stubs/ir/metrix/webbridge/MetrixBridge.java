// Stand-in for the Metrix SDK's WebView bridge (not served): one instance while a WebView is
// registered, recording each call the app makes on it, in order, as "method(arg, ...)".
package ir.metrix.webbridge;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MetrixBridge {

    private static MetrixBridge defaultInstance;

    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    public final WebView webView;

    private MetrixBridge(WebView webView) {
        this.webView = webView;
    }

    public static synchronized MetrixBridge registerAndGetInstance(WebView webView) {
        defaultInstance = new MetrixBridge(webView);
        return defaultInstance;
    }

    /** Null until a WebView is registered and after unregister. */
    public static synchronized MetrixBridge getDefaultInstance() {
        return defaultInstance;
    }

    public static synchronized void unregister() {
        defaultInstance = null;
    }

    private void record(String method, Object... args) {
        String joined = Arrays.toString(args);
        calls.add(method + "(" + joined.substring(1, joined.length() - 1) + ")");
    }

    public void newEvent(String eventSlug) {
        record("newEvent", eventSlug);
    }

    public void newEvent(String eventSlug, String jsonAttributes) {
        record("newEvent", eventSlug, jsonAttributes);
    }

    public void newRevenueCurrency(String eventSlug, int amount, String currency) {
        record("newRevenueCurrency", eventSlug, amount, currency);
    }

    public void newRevenueSimple(String eventSlug, int amount) {
        record("newRevenueSimple", eventSlug, amount);
    }

    public void newRevenueOrderId(String eventSlug, int amount, String orderId) {
        record("newRevenueOrderId", eventSlug, amount, orderId);
    }

    public void newRevenueFull(String eventSlug, int amount, String currency, String orderId) {
        record("newRevenueFull", eventSlug, amount, currency, orderId);
    }

    public void setPushToken(String pushToken) {
        record("setPushToken", pushToken);
    }

    public void addUserAttributes(String userAttributeJson) {
        record("addUserAttributes", userAttributeJson);
    }

    public void teardown() {
        record("teardown");
    }
}
