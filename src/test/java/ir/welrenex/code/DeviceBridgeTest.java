/*
 * Drives the running app's JavaScript bridges the way the page would and checks each effect where
 * Android or a library records it. That covers window colours, Robolectric's shadows for the
 * vibrator, toasts, clipboard and started activities, shared preferences, the Firebase measurement
 * listener, the billing helper and the Metrix bridge's call log. Each test starts MainActivity
 * through page(), which waits for the WebView fragment to create its WebView, then calls the
 * bridge methods directly. Where the app answers by running script or by haptics, spyOnWebView
 * swaps in Spy so the scripts and feedback constants can be read back.
 */
package ir.welrenex.code;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.measurement.api.AppMeasurementSdk;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;

import ir.metrix.webbridge.MetrixBridge;
import ir.myket.billingclient.IabHelper;
import ir.myket.billingclient.PaidStore;
import ir.myket.billingclient.util.Purchase;
import ir.welrenex.code.jsInterfaces.JavaScriptInterface;
import ir.welrenex.code.jsInterfaces.MetrixInterface;

/** The page's calls on JSInterface / MetrixInterface of the running app. */
public class DeviceBridgeTest extends AppTestBase {

    /** Stands in for the fragment's WebView where the page's answers or haptics must be read. */
    static class Spy extends WebView {
        /**
         * Synchronized, as scripts may be added from other threads while the test thread reads
         * them inside waitFor.
         */
        final List<String> scripts = Collections.synchronizedList(new ArrayList<>());
        /**
         * Stays -1 until performHapticFeedback is called, so a test can tell no feedback apart
         * from constant 0.
         */
        int haptic = -1;
        int hapticFlags;

        Spy(Context context) {
            super(context);
        }

        @Override
        public void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Records the script without running it and never calls the callback, so no answer
            // reaches real JavaScript.
            scripts.add(script);
        }

        @Override
        public boolean performHapticFeedback(int feedbackConstant, int flags) {
            haptic = feedbackConstant;
            hapticFlags = flags;
            return true;
        }

        /**
         * Keeps only the scripts containing part, in the order they were evaluated; tests use it
         * to pick out one callback family such as "Sms".
         */
        List<String> matching(String part) {
            return scripts.stream().filter(s -> s.contains(part)).collect(Collectors.toList());
        }
    }

    private JavaScriptInterface page() {
        startApp();
        // The WebView may not exist yet when setup returns, so the looper runs until the field is
        // set, for at most ten seconds of app time.
        waitFor("the WebView", Duration.ofSeconds(10), () -> activity.webViewFragment.webView != null);
        return pageInterface();
    }

    private Spy spyOnWebView() {
        Spy spy = new Spy(activity);
        // Only the fragment's field is replaced: the interfaces registered on the old WebView stay
        // there, and code that reads the field afterwards reaches the spy.
        activity.webViewFragment.webView = spy;
        return spy;
    }

    private void idle() {
        // Runs only the tasks already due on the main looper, without moving its clock on as
        // runFor does.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Vibrator vibrator(Context context) {
        return context.getSystemService(VibratorManager.class).getDefaultVibrator();
    }

    /** On SDK 35 Robolectric records a predefined effect as the segment it is made of. */
    static int lastEffectId() {
        List<?> segments = ReflectionHelpers.getStaticField(ShadowVibrator.class, "vibrationEffectSegments");
        return ReflectionHelpers.callInstanceMethod(segments.get(0), "getEffectId");
    }

    private static PackageInfo install(String packageName, String versionName, long versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        info.setLongVersionCode(versionCode);
        // Installs into Robolectric's package manager, so later lookups by the app find this name,
        // version name and version code.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        return info;
    }

    @Test
    public void barsTakeThePageColoursAndDarkModeFollowsNightMode() {
        JavaScriptInterface js = page();
        // Each colour call takes red, green, blue and then alpha; the asserts below rebuild the
        // values with Color.argb, which takes alpha first.
        js.setStatusBarArgbColor(10, 20, 30, 255);
        js.setNavigationBarColor(40, 50, 60, 255);
        js.setNavigationBarDividerColor(70, 80, 90, 128);
        js.setFakeStatusBarArgbColor(1, 2, 3, 200);
        js.setFakeStatusBarOpacity(0.4f);

        Window window = activity.getWindow();
        assertEquals(Color.argb(255, 10, 20, 30), window.getStatusBarColor());
        assertEquals(Color.argb(255, 40, 50, 60), window.getNavigationBarColor());
        assertEquals(Color.argb(128, 70, 80, 90), window.getNavigationBarDividerColor());
        // The fake status bar is the activity's placeHolder view: its colour lands in a
        // ColorDrawable background and its opacity in the view's alpha.
        assertEquals(Color.argb(200, 1, 2, 3), ((ColorDrawable) activity.placeHolder.getBackground()).getColor());
        assertEquals(0.4f, activity.placeHolder.getAlpha(), 0.001f);

        js.setStatusBarToLight();
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, window.getDecorView().getSystemUiVisibility());
        js.setStatusBarToDark();
        // A dark status bar clears the light flag, leaving SYSTEM_UI_FLAG_VISIBLE, which is 0.
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, window.getDecorView().getSystemUiVisibility());

        assertFalse(js.isDarkMode());
        // isDarkMode follows the current configuration, so switching qualifiers flips the answer
        // without restarting the activity.
        RuntimeEnvironment.setQualifiers("+night");
        assertTrue(js.isDarkMode());
    }

    @Test
    public void deviceInfoAnswersThePage() {
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-A525F");
        JavaScriptInterface js = page();

        assertEquals("2.0.10", js.getVersionName());
        assertEquals(30, js.getVersionCode());
        assertEquals(35, js.getAndroidSdkVersion());
        // The manufacturer is capitalised and put before the model; when the model already starts
        // with the manufacturer, as in the next check, it is not repeated.
        assertEquals("Samsung SM-A525F", js.getDeviceName());
        ShadowBuild.setModel("samsung Galaxy A52");
        assertEquals("Samsung Galaxy A52", js.getDeviceName());
        assertEquals("en_US", js.getLocale());
        assertTrue(js.getWebViewUserAgent().endsWith("(android-web-view)"));
        assertEquals("direct", js.getStoreName());
        assertTrue(js.isFromApplication() && js.hasShareOption() && js.canRunOnServer());

        // Before any package is installed, the version lookups answer 0 and an empty string rather
        // than failing.
        assertEquals(0, js.getSystemWebViewVersionCode());
        assertEquals("", js.getSystemWebViewVersionName());
        assertEquals(0, js.getCustomPackageVersionCode("com.example.other"));
        assertEquals("", js.getCustomPackageVersionName("com.example.other"));
        assertFalse(js.isAppInstalled("com.example.other"));

        // The system WebView is found by its package name, so installing that package is all the
        // lookup needs.
        install("com.google.android.webview", "120.0.6099", 609900);
        install("com.example.other", "3.1", 31);
        assertEquals(609900, js.getSystemWebViewVersionCode());
        assertEquals("120.0.6099", js.getSystemWebViewVersionName());
        assertEquals(31, js.getCustomPackageVersionCode("com.example.other"));
        assertEquals("3.1", js.getCustomPackageVersionName("com.example.other"));
        assertTrue(js.isAppInstalled("com.example.other"));
    }

    @Test
    public void clipboardCopiesReadsAndClears() {
        JavaScriptInterface js = page();
        ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);

        // The first argument is the clip label; only the text is read back.
        js.copyToClipboard("otp", "4821 ok");
        assertEquals("4821 ok", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("4821 ok", js.readClipboard());
        assertTrue(js.hasClipboardText());

        js.clearClipboard();
        assertFalse(clipboard.hasPrimaryClip());
        // With no clip, readClipboard answers an empty string, not null.
        assertEquals("", js.readClipboard());
        assertFalse(js.hasClipboardText());
    }

    @Test
    public void vibrationReachesTheVibratorAndHapticsTheWebView() {
        JavaScriptInterface js = page();
        ShadowVibrator vibrator = shadowOf(vibrator(context));
        assertTrue(js.hasVibrator());

        js.vibrate(120);
        assertTrue(vibrator.isVibrating());
        assertEquals(120, vibrator.getMilliseconds());

        // The pattern comes as an array string, and the second argument is the repeat index handed
        // to the vibrator.
        js.vibratePattern("[0,100,50,100]", 1);
        assertArrayEquals(new long[]{0, 100, 50, 100}, vibrator.getPattern());
        assertEquals(1, vibrator.getRepeat());

        // Effect names map to the platform's predefined effects, here "heavy_click" to
        // EFFECT_HEAVY_CLICK.
        js.vibrateEffect("heavy_click");
        assertEquals(VibrationEffect.EFFECT_HEAVY_CLICK, lastEffectId());

        js.cancelVibration();
        assertTrue(vibrator.isCancelled());

        Spy spy = spyOnWebView();
        // Haptics go through the WebView, not the vibrator, with the flag that ignores the user's
        // haptic setting.
        js.hapticFeedback("long_press");
        assertEquals(HapticFeedbackConstants.LONG_PRESS, spy.haptic);
        assertEquals(HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING, spy.hapticFlags);
    }

    @Test
    public void toastsShowAndTheNewOneReplacesTheLast() {
        JavaScriptInterface js = page();
        js.showToast("first");
        Toast first = ShadowToast.getLatestToast();
        js.showLongToast("second");
        // An empty message is not shown, so only two toasts count.
        js.showToast("");

        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("second", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        assertEquals(Toast.LENGTH_SHORT, first.getDuration());
        // Showing a new toast cancels the one still on screen.
        assertTrue(shadowOf(first).isCancelled());
    }

    private void smsRetrieved(int status, String message) {
        Bundle extras = new Bundle();
        // Builds the broadcast in the shape Play services sends it: a Status plus the message
        // text.
        extras.putParcelable(SmsRetriever.EXTRA_STATUS, new Status(status));
        extras.putString(SmsRetriever.EXTRA_SMS_MESSAGE, message);
        context.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtras(extras));
        // Delivers the broadcast to the app's registered receivers before returning.
        idle();
    }

    private long smsReceivers() {
        // Counts the receivers listening for SMS_RETRIEVED, to check that a start registers one
        // and that a result or a stop removes it.
        return shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.getIntentFilter().hasAction(SmsRetriever.SMS_RETRIEVED_ACTION)).count();
    }

    @Test
    public void smsRetrieverReportsItsTaskAndTheRetrievedCode() {
        JavaScriptInterface js = page();
        Spy spy = spyOnWebView();
        // Without the Play services package, availability is false and a start answers the page
        // with "not_available" at once.
        assertFalse(js.isSmsRetrieverAvailable());
        js.startSmsRetriever();
        idle();
        assertEquals(List.of("try{window.onSmsRetrieverFailed(\"not_available\")}catch(error){}"), spy.matching("Sms"));

        install("com.google.android.gms", "24.0", 240000);
        assertTrue(js.isSmsRetrieverAvailable());
        // Any signing certificate will do; the test checks only that the hash is 11 characters and
        // that getSmsAppSignatures wraps the same hash in an array.
        Signature signature = new Signature("3082010a0282010100c3");
        SigningInfo signing = new SigningInfo();
        shadowOf(signing).setSignatures(new Signature[]{signature});
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signingInfo = signing;
        String hash = js.getSmsAppSignature();
        assertEquals(11, hash.length());
        assertEquals("[\"" + hash + "\"]", js.getSmsAppSignatures());
        // getSmsCode picks the run of digits out of the message text.
        assertEquals("482913", js.getSmsCode("Your code is 482913"));

        // Play services' own API thread is held, so the SMS comes while the retriever listens.
        SmsRetriever.getClient(context);
        Looper api = ShadowLooper.getAllLoopers().stream()
                .filter(l -> l.getThread().getName().equals("GoogleApiHandler")).findFirst().get();
        shadowOf(api).pause();
        // Only a holder of SEND_PERMISSION (Play services) may send SMS_RETRIEVED.
        shadowOf(activity.getApplication()).grantPermissions(SmsRetriever.SEND_PERMISSION);
        js.startSmsRetriever();
        assertEquals(1, smsReceivers());
        smsRetrieved(CommonStatusCodes.SUCCESS, "Your code is 482913");
        // A delivered result unregisters the receiver, so the next start has to register again.
        assertEquals(0, smsReceivers());
        js.startSmsRetriever();
        // A TIMEOUT status reaches the page as "timeout".
        smsRetrieved(CommonStatusCodes.TIMEOUT, null);
        js.startSmsRetriever();
        // After stopSmsRetriever the receiver is gone, so this SMS produces no onSmsReceived.
        js.stopSmsRetriever();
        smsRetrieved(CommonStatusCodes.SUCCESS, "Your code is 1111");
        assertEquals(0, smsReceivers());

        // The real task: without a working Play services it fails (ApiException 17, SERVICE_INVALID).
        shadowOf(api).unPause();
        // Once the API thread runs, each of the three starts also reports its task's failure,
        // after the SMS results.
        waitFor("the tasks' ends", Duration.ofSeconds(5), () -> spy.matching("start_failed").size() == 3);
        assertEquals(List.of(
                "try{window.onSmsRetrieverFailed(\"not_available\")}catch(error){}",
                "try{window.onSmsReceived(\"Your code is 482913\",\"482913\")}catch(error){}",
                "try{window.onSmsRetrieverFailed(\"timeout\")}catch(error){}",
                "try{window.onSmsRetrieverFailed(\"start_failed\")}catch(error){}",
                "try{window.onSmsRetrieverFailed(\"start_failed\")}catch(error){}",
                "try{window.onSmsRetrieverFailed(\"start_failed\")}catch(error){}"), spy.matching("Sms"));
    }

    @Test
    public void analyticsReachFirebaseAndUserDataIsStored() {
        // INTERNET is granted at install on a device; Robolectric grants it only when asked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        JavaScriptInterface js = page();
        runFor(Duration.ofMillis(1500)); // measurement reads the permissions again after 1 s
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        AppMeasurementSdk.getInstance(context).registerOnMeasurementEventListener((origin, name, params, time) -> {
            TreeMap<String, Object> pageParams = new TreeMap<>();
            // Keys starting with an underscore come from Firebase itself; the TreeMap sorts the
            // rest so the string is stable.
            params.keySet().stream().filter(k -> !k.startsWith("_")).forEach(k -> pageParams.put(k, params.get(k)));
            events.add(name + pageParams);
        });

        js.logEvent("page_buy", "{\"item\":\"book\",\"count\":2,\"price\":9.5,\"gift\":true,\"meta\":{\"a\":1},\"big\":10000000000}");
        js.logEvent("page_bad", "{oops");
        waitFor("the events", Duration.ofSeconds(10), () -> events.size() >= 2);
        // Strings, whole numbers and decimals are passed on, while the boolean, the nested object
        // and the 10000000000 value are dropped; JSON that does not parse still logs the event,
        // with no parameters.
        assertEquals(List.of("page_buy{count=2, item=book, price=9.5}", "page_bad{}"), events);

        js.setAnalyticsProperty("plan", "gold");
        js.logError("page error");
        // The user id and portrait URLs are also written to MainActivity's preferences, and the
        // portrait string is split on commas into the static portraitUrls list.
        js.setUserId("user-7");
        js.setPortraitUrls("https://app.sample.example/a,https://app.sample.example/b");
        SharedPreferences preferences = context.getSharedPreferences(MainActivity.SharedPreferencesKey, Context.MODE_PRIVATE);
        assertEquals("user-7", preferences.getString(MainActivity.UserIdKey, null));
        assertEquals("https://app.sample.example/a,https://app.sample.example/b",
                preferences.getString(MainActivity.PortraitUrlsKey, null));
        assertEquals(List.of("https://app.sample.example/a", "https://app.sample.example/b"), MainActivity.portraitUrls);
    }

    @Test
    public void cacheClearsTheWebView() {
        JavaScriptInterface js = page();
        ShadowWebView web = shadowOf(activity.webViewFragment.webView);
        // clearSoftCache clears the cache including disk files but leaves history and form data;
        // clearCache clears all three.
        js.clearSoftCache();
        assertTrue(web.wasClearCacheCalled());
        assertTrue(web.didClearCacheIncludeDiskFiles());
        assertFalse(web.wasClearHistoryCalled());
        assertFalse(web.wasClearFormDataCalled());

        js.clearCache();
        assertTrue(web.wasClearHistoryCalled());
        assertTrue(web.wasClearFormDataCalled());
    }

    @Test
    public void storeIntentsStart() {
        JavaScriptInterface js = page();
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the start's own intents are not this job's
        }
        js.rate();
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // Rating opens the market URI for the app's own package id.
        assertEquals("market://details?id=ir.welrenex.code", rate.getDataString());

        js.sendIntent("tg://resolve?domain=welrenex", Intent.ACTION_VIEW, "org.telegram.messenger");
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("tg://resolve?domain=welrenex", sent.getDataString());
        assertEquals("org.telegram.messenger", sent.getPackage());
        js.sendIntent("tel:123", Intent.ACTION_DIAL, "");
        // An empty package leaves the intent without one, so the system picks the handler.
        assertNull(shadowOf(activity).getNextStartedActivity().getPackage());
    }

    @Test
    public void inAppPurchaseVerifiesOwnedAndConsumesListedPurchases() throws Exception {
        JavaScriptInterface js = page();
        Spy spy = spyOnWebView();
        // Runs the tasks that start-up already queued before the store is queried.
        idle();
        assertTrue(js.hasInAppPurchase());
        // mHelper is read by reflection to see the flows and purchases that the billing helper
        // recorded.
        IabHelper store = ReflectionHelpers.getField(activity.inAppPurchase, "mHelper");
        SharedPreferences preferences = context.getSharedPreferences(MainActivity.SharedPreferencesKey, Context.MODE_PRIVATE);

        js.payWithInAppPurchase(12, "order-1");
        idle();
        // The SKU passed on is the amount as a string; with no owned purchase, nothing is sent to
        // the page for verification.
        assertEquals(List.of("12"), store.launchedFlows);
        assertEquals(List.of(), spy.matching("verifyPurchase"));

        PaidStore.own(store, new Purchase("inapp", "GPA.1", "ir.welrenex.code", "12", 1000L, 0, "order-1", "tok-1", "sig"));
        js.checkPayments();
        idle();
        // checkPayments runs twice, but the page is asked to verify the purchase only once.
        js.checkPayments();
        idle();
        assertEquals(1, spy.matching("verifyPurchase").size());
        String verify = spy.matching("verifyPurchase").get(0);
        // The purchase JSON is embedded as an escaped string argument, followed by the order id as
        // the second argument.
        assertTrue(verify, verify.contains("\\\"token\\\":\\\"tok-1\\\"") && verify.contains(",\"order-1\");"));

        js.consumePurchase("tok-0");
        idle();
        // A token the store does not own is remembered under ShouldConsumePaymentsKey, and the
        // owned purchase is sent for verification again.
        assertEquals("tok-0", preferences.getString(MainActivity.ShouldConsumePaymentsKey, null));
        assertEquals(2, spy.matching("verifyPurchase").size());

        js.consumePurchase("tok-1");
        idle();
        // A matching token consumes the purchase, and the stored token for later consumption is
        // left as it was.
        assertEquals(0, PaidStore.ownedCount(store));
        assertEquals("tok-0", preferences.getString(MainActivity.ShouldConsumePaymentsKey, null));
        assertEquals(2, spy.matching("verifyPurchase").size());
    }

    @Test
    public void metrixCallsReachTheBridge() {
        page();
        MetrixInterface metrix = (MetrixInterface) shadowOf(activity.webViewFragment.webView).getJavascriptInterface("MetrixInterface");
        metrix.newEvent("open");
        metrix.newEvent("buy", "{\"k\":1}");
        metrix.newRevenueCurrency("pay", 100, "IRR");
        metrix.newRevenueSimple("pay", 5);
        metrix.newRevenueOrderId("pay", 7, "o1");
        metrix.newRevenueFull("pay", 9, "USD", "o2");
        metrix.setPushToken("push-1");
        metrix.addUserAttributes("{\"a\":\"b\"}");
        metrix.teardown();

        MetrixBridge bridge = MetrixBridge.getDefaultInstance();
        // The bridge is bound to the fragment's WebView and logs each call by name with its
        // arguments, in order.
        assertSame(activity.webViewFragment.webView, bridge.webView);
        assertEquals(List.of("newEvent(open)", "newEvent(buy, {\"k\":1})", "newRevenueCurrency(pay, 100, IRR)",
                "newRevenueSimple(pay, 5)", "newRevenueOrderId(pay, 7, o1)", "newRevenueFull(pay, 9, USD, o2)",
                "setPushToken(push-1)", "addUserAttributes({\"a\":\"b\"})", "teardown()"), bridge.calls);
    }
}
