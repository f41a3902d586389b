/*
 * Exposes Metrix event, revenue, push-token, user-attribute and teardown calls to page JavaScript,
 * and forwards each call unchanged to the default MetrixBridge instance. Every method catches any
 * Exception the bridge throws and records it with Crashlytics instead of passing it back to the
 * JavaScript caller. A failed call therefore returns silently to the page, and the failure is
 * visible only in the crash reports.
 */
package ir.welrenex.code.jsInterfaces;

import android.webkit.JavascriptInterface;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import ir.welrenex.code.MainActivity;
import ir.metrix.webbridge.MetrixBridge;

public class MetrixInterface {

    FirebaseAnalytics mFirebaseAnalytics;
    FirebaseCrashlytics mFirebaseCrashlytics;
    /**
     * Both Firebase instances are fetched once here, so a live activity must exist before the
     * object is handed to a WebView.
     */
    public MetrixInterface(MainActivity context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mFirebaseCrashlytics = FirebaseCrashlytics.getInstance();
    }
    /**
     * Page JavaScript can call this once the object is registered on a WebView, and Android runs
     * such calls on a background thread rather than the UI thread.
     */
    @JavascriptInterface
    public void newEvent(String eventSlug) {
        try {
            MetrixBridge.getDefaultInstance().newEvent(eventSlug);
        }catch (Exception ex){
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    /**
     * The attributes stay as raw JSON text and are not parsed here. Any error the bridge raises
     * for malformed JSON is recorded and not thrown.
     */
    @JavascriptInterface
    public void newEvent(String eventSlug, String jsonAttributes) {
        try {

            MetrixBridge.getDefaultInstance().newEvent(eventSlug, jsonAttributes);
        }catch (Exception ex){
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    /**
     * The amount is declared int, so revenue is passed in whole units by all four revenue
     * variants.
     */
    @JavascriptInterface
    public void newRevenueCurrency(String eventSlug, int amount, String currency) {
        try {
            MetrixBridge.getDefaultInstance().newRevenueCurrency(eventSlug, amount, currency);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public void newRevenueSimple(String eventSlug, int amount) {
        try {
            MetrixBridge.getDefaultInstance().newRevenueSimple(eventSlug, amount);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public void newRevenueOrderId(String eventSlug, int amount, String orderId) {
        try {
            MetrixBridge.getDefaultInstance().newRevenueOrderId(eventSlug, amount, orderId);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public void newRevenueFull(String eventSlug, int amount, String currency, String orderId) {
        try {
            MetrixBridge.getDefaultInstance().newRevenueFull(eventSlug, amount, currency, orderId);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public void setPushToken(String pushToken) {
        try {
            MetrixBridge.getDefaultInstance().setPushToken(pushToken);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public void addUserAttributes(String userAttributeJson) {
        try {
            MetrixBridge.getDefaultInstance().addUserAttributes(userAttributeJson);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    /**
     * Only the bridge is torn down. The Firebase fields here are left as they were.
     */
    @JavascriptInterface
    public void teardown() {
        try {
            MetrixBridge.getDefaultInstance().teardown();
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }
}
