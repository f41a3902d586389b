/*
 * Exposes native Android features to JavaScript running in the app's WebView. Each public method
 * marked @JavascriptInterface can be called from page script, and most of them forward to the
 * MainActivity passed to the constructor or to static helper classes. Calls arrive on a WebView
 * background thread, so methods that change the window or views post that work through
 * runOnUiThread. Many methods catch every exception, record it with Crashlytics and return a
 * neutral value such as "", false, 0 or "[]". Several methods share the "MyPref" SharedPreferences
 * file and the static MainActivity.portraitUrls list, and private helpers turn the strings that
 * JavaScript passes in into Bundles, data URLs and file names.
 */
package ir.welrenex.code.jsInterfaces;

import static android.content.Context.MODE_PRIVATE;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import ir.welrenex.code.MainActivity;
import ir.welrenex.code.fragments.WebViewFragment;
import ir.welrenex.code.helpers.DeviceHelper;
import ir.welrenex.code.helpers.DocumentPrinter;
import ir.welrenex.code.helpers.ShareHelper;
import ir.welrenex.code.helpers.SmsRetrieverHelper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JavaScriptInterface {
    /**
     * Strong reference to the activity that every delegating method calls into; the bridge keeps
     * it for as long as the bridge lives.
     */
    private final MainActivity activity;
    /**
     * Analytics client bound to the activity context in the constructor; used only by
     * setAnalyticsProperty and logEvent.
     */
    FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Crash-reporting singleton that the catch blocks throughout the class use as their error
     * sink, and the target of logError and setAnalyticsProperty.
     */
    FirebaseCrashlytics mFirebaseCrashlytics;

    public JavaScriptInterface(MainActivity app) {
        activity = app;
        // Initialize Firebase Analytics.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(app);
        // Initialize Firebase Crashlytics.
        mFirebaseCrashlytics = FirebaseCrashlytics.getInstance();
    }

    /**
     * Colors activity.placeHolder rather than the window's status bar. Each component is expected
     * in 0–255, so (255, 0, 0, 128) packs to 0x80FF0000, a half-transparent red. The inner catch
     * reports errors thrown later on the UI thread; the outer one only sees a failure to post the
     * Runnable.
     */
    @JavascriptInterface
    public void setFakeStatusBarArgbColor(int red, int green, int blue, int alpha) {
        try {
            activity.runOnUiThread(() -> {
                try {
                    // Color.argb takes alpha first, so the script's (red, green, blue, alpha)
                    // order is rearranged here.
                    activity.placeHolder.setBackgroundColor(Color.argb(alpha, red, green, blue));
                } catch (Exception ex) {
                    mFirebaseCrashlytics.recordException(ex);
                }
            });
        } catch (Exception ex1) {
            mFirebaseCrashlytics.recordException(ex1);
        }
    }

    /**
     * Same posting and error pattern as setFakeStatusBarArgbColor, but this one sets the real
     * window status bar color. Window changes must happen on the UI thread, which is why the call
     * is not made directly on the bridge thread.
     */
    @JavascriptInterface
    public void setStatusBarArgbColor(int red, int green, int blue, int alpha) {
        try {
            activity.runOnUiThread(() -> {
                try {
                    activity.getWindow().setStatusBarColor(Color.argb(alpha, red, green, blue));
                } catch (Exception ex) {
                    mFirebaseCrashlytics.recordException(ex);
                }
            });
        } catch (Exception ex1) {
            mFirebaseCrashlytics.recordException(ex1);
        }
    }

    /**
     * Sets the view alpha of placeHolder, where 0 is invisible and 1 is opaque. This fades the
     * whole view on top of any alpha already carried in its background color, so 0.5 here over a
     * 0x80 color leaves roughly a quarter opacity.
     */
    @JavascriptInterface
    public void setFakeStatusBarOpacity(float opacity) {
        try {
            activity.runOnUiThread(() -> {
                try {
                    activity.placeHolder.setAlpha(opacity);
                } catch (Exception ex) {
                    mFirebaseCrashlytics.recordException(ex);
                }
            });
        } catch (Exception ex1) {
            mFirebaseCrashlytics.recordException(ex1);
        }
    }

    @JavascriptInterface
    public void setNavigationBarDividerColor(int red, int green, int blue, int alpha) {
        // The divider color API exists only from Android 9 (API 28). On older devices the whole
        // call is skipped and nothing is reported.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            try {
                activity.runOnUiThread(() -> {
                    try {
                        activity.getWindow().setNavigationBarDividerColor(Color.argb(alpha, red, green, blue));
                    } catch (Exception ex) {
                        mFirebaseCrashlytics.recordException(ex);
                    }
                });
            } catch (Exception ex1) {
                mFirebaseCrashlytics.recordException(ex1);
            }
        }
    }

    @JavascriptInterface
    public void setNavigationBarColor(int red, int green, int blue, int alpha) {
        try {
            activity.runOnUiThread(() -> {
                try {
                    activity.getWindow().setNavigationBarColor(Color.argb(alpha, red, green, blue));
                } catch (Exception ex) {
                    mFirebaseCrashlytics.recordException(ex);
                }
            });
        } catch (Exception ex1) {
            mFirebaseCrashlytics.recordException(ex1);
        }
    }

    /**
     * SYSTEM_UI_FLAG_VISIBLE is 0, so this replaces the entire system UI flag set with no flags.
     * That clears the light-status-bar flag and any other flag set earlier, and the status bar
     * icons are drawn light again.
     */
    @SuppressLint({"NewApi"})
    @JavascriptInterface
    public void setStatusBarToDark() {
        try {
            activity.runOnUiThread(() -> {
                try {
                    activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                } catch (Exception ex) {
                    mFirebaseCrashlytics.recordException(ex);
                }
            });
        } catch (Exception ex1) {
            mFirebaseCrashlytics.recordException(ex1);
        }
    }

    /**
     * Replaces the entire flag set with SYSTEM_UI_FLAG_LIGHT_STATUS_BAR alone, which asks for dark
     * status bar icons. Any other system UI flags set before, such as fullscreen or navigation
     * flags, are cleared by this call.
     */
    @SuppressLint({"NewApi"})
    @JavascriptInterface
    public void setStatusBarToLight() {
        try {
            activity.runOnUiThread(() -> {
                try {
                    activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                } catch (Exception ex) {
                    mFirebaseCrashlytics.recordException(ex);
                }
            });
        } catch (Exception ex1) {
            mFirebaseCrashlytics.recordException(ex1);
        }
    }

    @JavascriptInterface
    public boolean isDarkMode() {
        // Delegates with no catch, so any exception thrown by the activity goes back to the bridge
        // call.
        return activity.isDarkMode();
    }

    @JavascriptInterface
    public long getSystemWebViewVersionCode() {
        try {
            // Looks up the system WebView by its fixed package name. If that package is not
            // installed, getPackageInfo throws and the method returns 0.
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo("com.google.android.webview", 0);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                // From API 28 the long version code also carries the major version in its upper 32
                // bits; before that only the int versionCode exists.
                return pInfo.getLongVersionCode();
            } else {
                return pInfo.versionCode;
            }
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
            return 0;
        }
    }

    @JavascriptInterface
    public String getSystemWebViewVersionName() {
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo("com.google.android.webview", 0);
            // versionName can be null when a package declares none, and in that case null is
            // returned rather than "".
            return pInfo.versionName;
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
            return "";
        }
    }

    /**
     * Same lookup as getSystemWebViewVersionCode for any package name. A null or unknown name ends
     * in the catch block and returns 0.
     */
    @JavascriptInterface
    public long getCustomPackageVersionCode(String packageName) {
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(packageName, 0);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                return pInfo.getLongVersionCode();
            } else {
                return pInfo.versionCode;
            }
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
            return 0;
        }
    }

    @JavascriptInterface
    public String getCustomPackageVersionName(String packageName) {
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(packageName, 0);
            return pInfo.versionName;
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
            return "";
        }
    }

    @JavascriptInterface
    public String getWebViewUserAgent() {
        try {
            // If webViewFragment has not been set yet, the resulting NullPointerException is
            // caught and "" is returned.
            return activity.webViewFragment.getUserAgentString();
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
            return "";
        }
    }

    @JavascriptInterface
    public void rate() {
        activity.rateMe();
    }

    @JavascriptInterface
    public void sendIntent(String url, String action, String packageName) {
        // Forwards the three strings unchanged and adds no error handling, so the activity method
        // decides how null or invalid values are treated.
        activity.sendIntent(url, action, packageName);
    }

    @JavascriptInterface
    public void clearCache() {
        // The work is only posted, so the script call returns before the cache is actually
        // cleared. There is no outer catch here, unlike the status bar methods.
        activity.runOnUiThread(() -> {
            try {
                activity.clearCache();
            } catch (Exception ex) {
                mFirebaseCrashlytics.recordException(ex);
            }
        });
    }

    @JavascriptInterface
    public void clearSoftCache() {
        // Same asynchronous pattern as clearCache, written as an anonymous Runnable instead of a
        // lambda.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    activity.clearSoftCache();
                } catch (Exception ex) {
                    mFirebaseCrashlytics.recordException(ex);
                }
            }
        });
    }

    @JavascriptInterface
    public String getStoreName() {
        try {
            // GET_META_DATA is needed, or the metaData bundle of the application entry is not
            // filled in.
            ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            // The value is read as a plain Object and turned into text with toString, so a numeric
            // meta-data value comes back as its decimal text. When the key is absent, the method
            // falls through to "".
            Object value = ai.metaData.get("metrix_storeName");
            if (value != null)
                return value.toString();
        } catch (NameNotFoundException e) {
            mFirebaseCrashlytics.recordException(e);
        }
        return "";
    }


    @JavascriptInterface
    public void copyToClipboard(String label, String text) {
        // Runs directly on the bridge thread. The label describes the clip and is not the copied
        // text.
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(label, text);
        clipboard.setPrimaryClip(clip);
    }

    @JavascriptInterface
    public void share(String content) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, content);
        sendIntent.setType("text/plain");

        // Try to invoke the intent.
        Intent shareIntent = Intent.createChooser(sendIntent, null);
        activity.startActivity(shareIntent);
    }

    @JavascriptInterface
    public void shareImage(String content, String text) {
        try {
            // A null target package leaves the choice of receiving app to the activity's share
            // logic, while shareImageToApp passes a package name instead.
            activity.shareImage(content, text, null);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public void shareImageToApp(String content, String text, String packageName) {
        try {
            activity.shareImage(content, text, packageName);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public void shareImageToInstagramStory(String content, String text) {
        try {
            activity.shareImageToInstagramStory(content, text);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public void shareImageToInstagramPost(String content, String text) {
        try {
            activity.shareImageToInstagramPost(content, text);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public void shareImageToTarget(String target, String content, String text) {
        try {
            activity.shareImageToTarget(target, content, text);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public String getShareTargets() {
        try {
            // On failure "[]" is returned, so script can always parse the result as a JSON array,
            // which is empty when something went wrong.
            return ShareHelper.getShareTargets(activity);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
            return "[]";
        }
    }

    @JavascriptInterface
    public void setPortraitUrls(String url) {
        try {
            // Splits on commas with no trimming, so "a,b," gives ["a", "b"] because trailing empty
            // parts are dropped, while "a,,b" keeps an empty middle entry. Arrays.asList returns a
            // fixed-size list, so adding to portraitUrls later throws.
            MainActivity.portraitUrls = Arrays.asList(url.split(","));
            SharedPreferences sharedPreferences = activity.getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
            // The raw comma-joined string is saved, not the list, and apply writes it
            // asynchronously.
            sharedPreferences.edit().putString("PortraitUrlsKey", url).apply();
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }


    @JavascriptInterface
    public String getVersionName() {
        try {
            // Looks up this app's own package. The fixed values in the catch blocks here and in
            // getVersionCode are used only if that lookup fails.
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            return pInfo.versionName;
        } catch (NameNotFoundException e) {
            mFirebaseCrashlytics.recordException(e);
            return "2.0.4";
        }
    }

    @JavascriptInterface
    public int getVersionCode() {
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // Uses the int versionCode on every API level, unlike getCustomPackageVersionCode, so
            // only the lower 32 bits of a long version code are returned.
            return pInfo.versionCode;
        } catch (NameNotFoundException e) {
            mFirebaseCrashlytics.recordException(e);
            return 24;
        }
    }


    @JavascriptInterface
    public int getAndroidSdkVersion() {
        try {
            // A plain static read; for example, it returns 28 on a device whose level equals
            // VERSION_CODES.P.
            return android.os.Build.VERSION.SDK_INT;
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
            return 0;
        }
    }

    @JavascriptInterface
    public String getDeviceName() {
       try {
          String manufacturer = android.os.Build.MANUFACTURER;
          String model = android.os.Build.MODEL;
          // The prefix test ignores case, so manufacturer "acme" with model "Acme X1" returns
          // capitalize("Acme X1"), giving "Acme X1". Model "X1" instead gives "Acme X1" by joining
          // the capitalized manufacturer, a space and the model.
          if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
             return capitalize(model);
          }
          else {
             return capitalize(manufacturer) + " " + model;
          }
       } catch (Exception ex) {
          mFirebaseCrashlytics.recordException(ex);
          return "";
       }
    }

    /**
     * Upper-cases only the first character and leaves the rest unchanged, so "acme phone" becomes
     * "Acme phone". Null or empty input gives "".
     */
    private String capitalize(String s) {
       if (s == null || s.isEmpty()) {
          return "";
       }
       char first = s.charAt(0);
       if (Character.isUpperCase(first)) {
          return s;
       }
       else {
           return Character.toUpperCase(first) + s.substring(1);
       }
    }


    @JavascriptInterface
    public String getToken() {
        String fcmToken;
        SharedPreferences sharedPreferences = activity.getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
        // A missing key reads as null, which is turned into "" so script always receives a string.
        fcmToken = sharedPreferences.getString("Token", null);
        if (fcmToken == null) {
            fcmToken = "";
        }
        return fcmToken;
    }

    @JavascriptInterface
    public String getAuthToken() {
        String authToken;
        SharedPreferences sharedPreferences = activity.getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
        // Same null-to-"" rule as getToken, applied to the value stored under "AuthToken" in the
        // same preferences file.
        authToken = sharedPreferences.getString("AuthToken", null);
        if (authToken == null) {
            authToken = "";
        }
        return authToken;
    }

    @JavascriptInterface
    public void setUserId(String userId) {
        SharedPreferences sharedPreferences = activity.getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
        // The value is written asynchronously with apply. No other method in this class reads
        // "UserId" back.
        sharedPreferences.edit().putString("UserId", userId).apply();
    }

    @JavascriptInterface
    public void setAnalyticsProperty(String key, String value) {
        // The same key and value go both to analytics as a user property and to the crash reports
        // as a custom key, so both can be filtered by it.
        mFirebaseAnalytics.setUserProperty(key, value);
        mFirebaseCrashlytics.setCustomKey(key, value);
    }

    @JavascriptInterface
    public void logError(String error) {
        // Adds the text to the Crashlytics log, which is sent with the next crash or recorded
        // exception rather than on its own.
        mFirebaseCrashlytics.log(error);
    }

    @JavascriptInterface
    public void logEvent(String eventName, String params) {
        try {
            // params is a JSON object in text form; see bundleFromJson for which values survive
            // the conversion.
            Bundle bundle = bundleFromJson(params);
            mFirebaseAnalytics.logEvent(eventName, bundle);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    private Bundle bundleFromJson(String params) {
        // Translate a flat JS object into Bundle parameters. Only string,
        // integer and double values are copied; anything else is skipped.
        // Malformed JSON yields an empty Bundle.
        if (TextUtils.isEmpty(params)) {
            // Null or empty params return an empty Bundle before parsing, so the event is still
            // logged without parameters.
            return new Bundle();
        }
        Bundle bundle = new Bundle();
        try {
            JSONObject json = new JSONObject(params);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // org.json decides the type of each value. For example,
                // '{"screen":"home","n":3,"r":0.5,"big":10000000000,"ok":true}' keeps screen as a
                // String, n as an Integer and r as a Double. big becomes a Long and ok a Boolean,
                // so both are skipped, as are nested objects, arrays and JSON null.
                Object value = json.get(key);
                if (value instanceof String) {
                    bundle.putString(key, (String) value);
                } else if (value instanceof Integer) {
                    bundle.putInt(key, (Integer) value);
                } else if (value instanceof Double) {
                    bundle.putDouble(key, (Double) value);
                }
            }
        } catch (JSONException ex) {
            mFirebaseCrashlytics.recordException(ex);
            return new Bundle();
        }
        return bundle;
    }

    @JavascriptInterface
    public boolean hasInAppPurchase()
    {
       // Returns false when the activity has no in-app purchase object, instead of throwing.
       if (activity.inAppPurchase == null)
           return false;
       return activity.inAppPurchase.hasInAppPurchase();
    }

    @JavascriptInterface
    public void payWithInAppPurchase(int sku, String payload) {
        // The numeric sku is sent as its decimal text, so 42 becomes "42". The call reaches
        // inAppPurchase without a null check and without a catch.
        activity.inAppPurchase.pay(String.valueOf(sku), payload);
    }

    @JavascriptInterface
    public void setTheme(int theme) {

    }

    @JavascriptInterface
    public void shareText(String content) {
        try {
           // Unlike share, this sends the intent without a chooser. If no app can take ACTION_SEND
           // text, the ActivityNotFoundException is caught and recorded.
           Intent sendIntent = new Intent();
           sendIntent.setAction(Intent.ACTION_SEND);
           sendIntent.putExtra(Intent.EXTRA_TEXT, content);
           sendIntent.setType("text/plain");
           activity.startActivity(sendIntent);
        } catch (Exception ex) {
          mFirebaseCrashlytics.recordException(ex);
        }
     }

    @JavascriptInterface
    public boolean canRunOnServer() {
        // A constant answer with no device check; hasShareOption, canOpenLinkInBrowser and
        // isFromApplication follow the same pattern.
        return true;
    }

    @JavascriptInterface
    public void consumePurchase(String token) {
        try {
            // Passes the purchase token to the in-app purchase object. If inAppPurchase is null,
            // the exception is caught and recorded.
            activity.inAppPurchase.addShouldConsumePurchaseIds(token);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public void checkPayments() {
        try {
            activity.inAppPurchase.checkPayments();
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public void setKeyboardModel(String settings) {
        try {
            // The settings string is passed unparsed to the fragment, which is responsible for
            // interpreting it.
            activity.webViewFragment.setKeyboardModel(settings);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public void setFrontendLoaded() {
        return;
    }

    @JavascriptInterface
    public void showKeyboard(boolean show) {
        try {
            // A static call, so it does not need a webViewFragment instance to exist.
            WebViewFragment.shouldShowKeyboard(show);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public boolean hasShareOption() {
        return true;
    }


    @JavascriptInterface
    public void registerToTopic(String topic) {
        try {
            // Topic subscription is delegated to the activity; unRegisterFromTopic below mirrors
            // it.
            activity.registerToTopic(topic);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }


    @JavascriptInterface
    public void unRegisterFromTopic(String topic) {
        try {
            activity.unRegisterFromTopic(topic);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public String getCampaignData() {
        try {
            // Errors are caught and turned into "", the same fallback used by getUniqueId and the
            // other campaign data getters.
            return activity.getCampaignData();
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
            return "";
        }
    }

    @JavascriptInterface
    public String getUniqueId() {
        try {
            return activity.getUniqueId();
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
            return "";
        }
    }

    @JavascriptInterface
    public void setJwtToken(String token) {
        try {
            activity.setJwtToken(token);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public void logout() {
        try {
            activity.logout();
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public void initNotificationChannel(String notAllowMessage) { activity.initNotificationChannel(notAllowMessage); }

    @JavascriptInterface
    public boolean canOpenLinkInBrowser() {
        return true;
    }

    @JavascriptInterface
    public String getGoogleCampaignData() {
        try {
            return activity.getGoogleCampaignData();
        }
        catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
            return "";
        }
    }

    @JavascriptInterface
    public String getMetrixCampaignData() {
        try {
            return activity.getMetrixCampaignData();
        }
        catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
            return "";
        }
    }

    @JavascriptInterface
    public boolean isAppInstalled(String packageName) {
        PackageManager pm = activity.getPackageManager();
        try {
            // Only NameNotFoundException is caught, and that case means false. Any package the
            // manager can resolve counts as installed.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        }
        catch (NameNotFoundException ignored) {
            return false;
        }
    }

    @JavascriptInterface
    public boolean canCreateShortcut() {
        // Tests for Android 8.0 (API 26) or newer. createShortcut below does no version check of
        // its own.
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O;
    }

    @JavascriptInterface
    public void createShortcut(String shortcutName, String labelName, String shortcutId, String iconUrl, String webviewUrl) {
        // All five strings are forwarded unchanged, with no error handling here.
        activity.createShortcut(shortcutName, labelName, shortcutId, iconUrl, webviewUrl);
    }

    @JavascriptInterface
    public String getLocale() {
        return activity.getLocale();
    }

    @JavascriptInterface
    public void deleteAllFilesFromCache() {
        // The cache file methods from here through shareImageWithUrl delegate with no catch, so
        // failures reach the bridge call.
        activity.deleteAllFilesFromCache();
    }

    @JavascriptInterface
    public void deleteFileFromCache(String fileName) {
        activity.deleteFileFromCache(fileName);
    }

    @JavascriptInterface
    public void openExcelFile(String baseUrl, String fileUrl, String fileName) {
        activity.openExcelFile(baseUrl, fileUrl, fileName);
    }

    @JavascriptInterface
    public String getExcelFile(String fileName) {
        return activity.getExcelFile(fileName);
    }

    @JavascriptInterface
    public void shareImageWithUrl(String baseUrl, String fileUrl, String text) {
        activity.shareImageWithUrl(baseUrl, fileUrl, text);
    }

    /**
     * Single entry point behind downloadBase64File, downloadFileFromUrl, saveToDownloads and
     * saveTextToDownloads. Its source can therefore be a URL, a base64 payload or a data URL built
     * by toDataUrl, and the activity receives it unchanged.
     */
    @JavascriptInterface
    public void downloadFile(String source, String fileName) {
        try {
            activity.downloadFile(source, fileName);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public void downloadBase64File(String base64, String fileName) {
        // Adds nothing of its own: the base64 string is passed to downloadFile as the source
        // argument.
        downloadFile(base64, fileName);
    }

    @JavascriptInterface
    public void downloadFileFromUrl(String url, String fileName) {
        downloadFile(url, fileName);
    }

    @JavascriptInterface
    public void openShare(String data) {
        try {
            // A null title lets the activity use its default; openShareWithTitle passes one
            // instead.
            activity.openShare(data, null);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public void openShareWithTitle(String data, String title) {
        try {
            activity.openShare(data, title);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public void shareFile(String data, String fileName, String text) {
        try {
            // A null app name leaves the choice of receiver open; shareFileToApp passes a specific
            // one.
            activity.shareFile(data, fileName, text, null);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public void shareFileToApp(String data, String fileName, String text, String appName) {
        try {
            activity.shareFile(data, fileName, text, appName);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public void openWithApp(String data, String label) {
        try {
            // openWithApp, openWithAppAsType and openFileInApp differ only in which of mimeType
            // and appName they pass instead of null.
            activity.openWithApp(data, label, null, null);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public void openWithAppAsType(String data, String label, String mimeType) {
        try {
            activity.openWithApp(data, label, mimeType, null);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public void openFileInApp(String data, String label, String mimeType, String appName) {
        try {
            activity.openWithApp(data, label, mimeType, appName);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public void openUrlWithApp(String url) {
        try {
            // A null app name leaves the choice of handler to the activity; openUrlInApp supplies
            // one.
            activity.openUrlWithApp(url, null);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public void openUrlInApp(String url, String appName) {
        try {
            activity.openUrlWithApp(url, appName);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public void openLinkInBrowser(String url) {
        try {
            activity.openLinkInBrowser(url);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public void saveFile(String source, String filename) {
        try {
            // A null mime type leaves the type to the activity; saveFileAs lets script choose it.
            activity.saveFileAs(source, filename, null);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public void saveFileAs(String source, String filename, String mimeType) {
        try {
            activity.saveFileAs(source, filename, mimeType);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public void saveTextFile(String text, String filename) {
        try {
            // For example, text "hi" with filename "notes" is saved from
            // "data:text/plain;base64,aGk=" as "notes.txt". The mime type argument is null, as in
            // saveFile.
            activity.saveFileAs(toDataUrl(text, "text/plain"), withExtension(filename, ".txt"), null);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public void saveToDownloads(String source, String filename) {
        // Identical to downloadFile; the two names reach the same activity method with the same
        // arguments.
        downloadFile(source, filename);
    }

    @JavascriptInterface
    public void saveTextToDownloads(String text, String filename) {
        // Same conversion as saveTextFile, but routed through downloadFile instead of saveFileAs.
        downloadFile(toDataUrl(text, "text/plain"), withExtension(filename, ".txt"));
    }

    @JavascriptInterface
    public void saveImageToGallery(String source, String filename) {
        try {
            // The image and video methods delegate with a catch, so failures are only recorded and
            // the script gets no result.
            activity.saveImageToGallery(source, filename);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public void saveVideoToGallery(String source, String filename) {
        try {
            activity.saveVideoToGallery(source, filename);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public boolean canPrint() {
        try {
            // False on any error, so script can treat the answer as a plain yes or no.
            return DocumentPrinter.isSupported(activity);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
            return false;
        }
    }

    @JavascriptInterface
    public void printDocument(String source, String fileName, String jobName) {
        try {
            // Document, HTML and current-page printing all go through the activity, each under its
            // own catch.
            activity.printFile(source, fileName, jobName);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public void printHtml(String html, String jobName) {
        try {
            activity.printHtml(html, jobName);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public void printCurrentPage(String jobName) {
        try {
            activity.printCurrentPage(jobName);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public String readClipboard() {
        try {
            // "" on failure, so script receives a string whether the clipboard could be read or
            // not.
            return DeviceHelper.readClipboard(activity);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
            return "";
        }
    }

    @JavascriptInterface
    public boolean hasClipboardText() {
        try {
            return DeviceHelper.hasClipboardText(activity);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
            return false;
        }
    }

    @JavascriptInterface
    public void clearClipboard() {
        try {
            DeviceHelper.clearClipboard(activity);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public boolean hasVibrator() {
        try {
            return DeviceHelper.hasVibrator(activity);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
            return false;
        }
    }

    @JavascriptInterface
    public void vibrate(long duration) {
        try {
            // duration is passed to the helper unchanged. Negative values or zero are not filtered
            // here.
            DeviceHelper.vibrate(activity, duration);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public void vibratePattern(String pattern, int repeat) {
        try {
            // The pattern string and repeat index are passed through unparsed; DeviceHelper
            // interprets both.
            DeviceHelper.vibratePattern(activity, pattern, repeat);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public void vibrateEffect(String effect) {
        try {
            DeviceHelper.vibrateEffect(activity, effect);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public void hapticFeedback(String type) {
        try {
            // Unlike the vibration methods, this goes through the activity instead of
            // DeviceHelper.
            activity.hapticFeedback(type);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public void cancelVibration() {
        try {
            DeviceHelper.cancelVibration(activity);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public void showToast(String text) {
        try {
            // The boolean picks the toast length: false here for short, true in showLongToast for
            // long.
            activity.showToast(text, false);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public void showLongToast(String text) {
        try {
            activity.showToast(text, true);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public boolean isSmsRetrieverAvailable() {
        try {
            // False on any error, so script can use the result directly as a condition.
            return SmsRetrieverHelper.isAvailable(activity);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
            return false;
        }
    }

    @JavascriptInterface
    public void startSmsRetriever() {
        try {
            // Starting and stopping the retriever are delegated to the activity, each under its
            // own catch.
            activity.startSmsRetriever();
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public void stopSmsRetriever() {
        try {
            activity.stopSmsRetriever();
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
        }
    }

    @JavascriptInterface
    public String getSmsAppSignature() {
        try {
            return SmsRetrieverHelper.getAppSignature(activity);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
            return "";
        }
    }

    @JavascriptInterface
    public String getSmsAppSignatures() {
        try {
            // Wraps the helper's signatures in a JSONArray and returns its JSON text. On failure
            // "[]" is returned, matching getShareTargets.
            return new JSONArray(SmsRetrieverHelper.getAppSignatures(activity)).toString();
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
            return "[]";
        }
    }

    @JavascriptInterface
    public String getSmsCode(String text) {
        try {
            // Extraction of the code from the message text is left entirely to SmsRetrieverHelper;
            // "" means failure.
            return SmsRetrieverHelper.extractCode(text);
        } catch (Exception ex) {
            mFirebaseCrashlytics.recordException(ex);
            return "";
        }
    }

    /**
     * Null text is treated as empty, so the result is never missing its payload part. NO_WRAP
     * keeps the base64 on one line with no newlines.
     */
    private String toDataUrl(String text, String mimeType) {
        String safeText = text == null ? "" : text;
        return "data:" + mimeType + ";base64," + Base64.encodeToString(
                safeText.getBytes(StandardCharsets.UTF_8),
                Base64.NO_WRAP
        );
    }

    private String withExtension(String filename, String extension) {
        // A null or blank name becomes "file_" plus the current epoch milliseconds plus the
        // extension; any other name is trimmed first.
        String fileName = filename == null || filename.trim().isEmpty()
                ? "file_" + System.currentTimeMillis() + extension
                : filename.trim();
        // Only a dot after the first character counts as an extension. So "notes.md" is kept as
        // is, "notes" becomes "notes.txt" and ".env" becomes ".env.txt".
        return fileName.lastIndexOf('.') > 0 ? fileName : fileName + extension;
    }

    @JavascriptInterface
    public boolean isFromApplication() {
        return true;
    }
}
