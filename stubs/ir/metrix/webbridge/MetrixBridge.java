// Stand-in for the Metrix SDK's WebView bridge (not served): one instance, there from the start,
// recording each call the app makes on it, in order, as "method(arg, ...)", whether or not a
// WebView is registered; registerAndGetInstance attaches the WebView and unregister detaches it.
package ir.metrix.webbridge;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MetrixBridge {

    private static final MetrixBridge defaultInstance = new MetrixBridge();

    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /** The registered WebView; null before registration and after unregister. */
    public volatile WebView webView;

    private MetrixBridge() {
    }

    public static MetrixBridge registerAndGetInstance(WebView webView) {
        defaultInstance.webView = webView;
        return defaultInstance;
    }

    public static MetrixBridge getDefaultInstance() {
        return defaultInstance;
    }

    public static void unregister() {
        defaultInstance.webView = null;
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
