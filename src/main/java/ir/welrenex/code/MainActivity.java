/*
 * Hosts a web-view shell built from two fragments. The splash fragment is added at once, and the
 * web view fragment is attached hidden after the first frame is drawn. Deep links, notification
 * extras and shortcut extras are turned into URLs, and only those whose host passes the static
 * allow-list are handed to webViewFragment. Background tasks collect the push token,
 * install-referrer data and attribution data into the shared preferences file named by
 * SharedPreferencesKey and forward them through splashFragment, retrying every 500 or 1000 ms
 * until their conditions hold. Permission-gated actions store their arguments in static pending
 * fields and resume from onRequestPermissionsResult or onActivityResult, and every outcome is
 * reported back through webViewFragment methods.
 */
package ir.welrenex.code;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;
import android.window.SplashScreen;
import android.window.SplashScreenView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentTransaction;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import ir.welrenex.code.fragments.SplashFragment;
import ir.welrenex.code.fragments.WebViewFragment;
import ir.welrenex.code.helpers.CustomKeySamples;
import ir.welrenex.code.helpers.DeviceHelper;
import ir.welrenex.code.helpers.DocumentPrinter;
import ir.welrenex.code.helpers.DownloadHelper;
import ir.welrenex.code.helpers.FileActionHelper;
import ir.welrenex.code.helpers.FileSource;
import ir.welrenex.code.helpers.GalleryHelper;
import ir.welrenex.code.helpers.ShareHelper;
import ir.welrenex.code.helpers.SmsRetrieverHelper;
import ir.welrenex.code.helpers.models.CampaignDataModel;
import ir.welrenex.code.jsInterfaces.JavaScriptInterface;
import ir.welrenex.code.jsInterfaces.MetrixInterface;
import ir.welrenex.code.network.FileDownloader;
import ir.welrenex.code.network.FincaApiService;
import ir.welrenex.code.network.IFincaApiService;
import ir.welrenex.code.network.models.UpdateGoogleReferrerDataRequestModel;
import ir.welrenex.code.payment.InAppPurchase;
import ir.welrenex.code.persistence.DeepLinkClickModel;
import ir.welrenex.code.persistence.DeepLinkClickRepository;
import ir.welrenex.code.persistence.NotificationModel;
import ir.welrenex.code.services.ReferrerReceiver;
import ir.welrenex.code.views.CustomConfirmDialog;
import ir.metrix.AttributionStatus;
import ir.metrix.Metrix;
import ir.metrix.webbridge.MetrixBridge;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity {
    /**
     * Base address of the app; onCreate lowercases its host and adds it to validDomains if the
     * default list does not already contain it.
     */
    public static final String AppBaseUrl = "https://app.sample.example";
    public static final String ApiBaseUrl = "https://api.sample.example";
    /**
     * Name of the shared preferences file that every method in this class reads and writes, opened
     * in private mode each time.
     */
    public static final String SharedPreferencesKey = "MyPref";
    public static final String FirebaseTokenKey = "Token";
    /**
     * Cleared to false whenever getFirebaseToken stores a new token; while it is false,
     * initInternetRequiredStuff sends the saved token again on the next launch.
     */
    public static final String FirebaseTokenSentToServerKey = "TokenSentToServer";
    public static final String FirebaseAuthTokenKey = "AuthToken";
    /**
     * Topic that subscribeToAll keeps trying to join, once per second, until the subscription task
     * succeeds.
     */
    public static final String FirebaseAllTopicKey = "all-text-coding";

    /**
     * Removed both by logout and by clearVersion14Bug, so the init data counts as unsent after
     * either of them.
     */
    public static final String InitDataSentKey = "init-data-sent-key";

    /**
     * Holds the session token; logout and clearVersion14Bug set it to an empty string, and
     * logNotification copies a non-empty value into FincaApiService before it logs a click.
     */
    public static final String JwtTokenKey = "jwt-token-key";

    public static final String ShouldConsumePaymentsKey = "ShouldConsumePaymentsKey";

    public static final String UserIdKey = "UserId";

    /**
     * Tag given to webViewFragment when attachWebViewFragment adds it to the container.
     */
    public static String WebViewFragmentTagKey = "WebViewFragmentKey";

    /**
     * Tag given to splashFragment when onCreate adds it.
     */
    public static String SplashFragmentTagKey = "SplashFragmentKey";

    public static String IntroductionFragmentTagKey = "IntroductionFragmentKey";

    public static String NetworkErrorFragmentTagKey = "NetworkErrorFragmentKey";

    /**
     * Set to true only after the server accepts a referrer upload; the OK branch of the referrer
     * listener skips the upload while this is true and the stored JSON is unchanged.
     */
    public static String GoogleReferralDataSyncedKey = "GoogleReferralDataSyncedKey";
    public static String GoogleReferralDataKey = "GoogleReferralDataKey";

    public static final String PortraitUrlsKey = "PortraitUrlsKey";

    public static List<String> portraitUrls = new ArrayList<>();

    /**
     * Request code for checkAndRequestPermissions; when its result grants INTERNET, the web view
     * is reloaded.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
    /**
     * Hosts that are always allowed; isHostValid accepts each of them and any subdomain of them.
     */
    public static final String[] DefaultValidHosts = {"app.sample.example", "link.sample.example"};
    /**
     * Static allow-list shared by every isUrlValid call. onCreate rebuilds it each time the
     * activity is created.
     */
    public static List<String> validDomains = new ArrayList<>();
    public static int bottomPadding = 0;
    public FirebaseAnalytics mFirebaseAnalytics;
    public FirebaseCrashlytics mCrashlytics;
    public WebViewFragment webViewFragment = null;
    public SplashFragment splashFragment = null;
    public InAppPurchase inAppPurchase;
    /**
     * Status-bar placeholder view. On API 35 and later its height is set to the top inset, and
     * hapticFeedback uses it as a fallback view.
     */
    public View placeHolder;

    /**
     * A deep link or notification URL containing this substring is recorded but not loaded into
     * the web view, except for the notification url extra read in onCreate, which does not check
     * it.
     */
    private static final String notReloadKeyword = "notReload";

    /**
     * The request codes below are distinct so that onRequestPermissionsResult and onActivityResult
     * can route each result to the action that asked for it.
     */
    private static final int RequestDownloadPermission = 10501;

    private static final int RequestSaveFileLocation = 10502;

    private static final int RequestGalleryPermission = 10503;

    /**
     * Toast text shown when the notification permission is denied. initNotificationChannel sets
     * it, and an empty value means no toast is shown.
     */
    private static String notificationNotAllowMessage = "";

    /**
     * Source and file name of a download held back while storage permission is requested, then
     * replayed into downloadFile when the permission is granted.
     */
    private static String pendingDownloadSource = "";

    private static String pendingDownloadFileName = "";

    /**
     * Source of a save-as waiting for the user to pick a location; onSaveLocationPicked clears it
     * whether the user picks a location or cancels.
     */
    private static String pendingSaveSource = "";

    private static String pendingSaveFileName = "";

    /**
     * Gallery-save arguments kept across the storage permission request, including whether the
     * item is a video, so saveToGallery can be called again with the same values.
     */
    private static String pendingGallerySource = "";

    private static String pendingGalleryFileName = "";

    private static boolean pendingGalleryIsVideo = false;

    /**
     * Makes the insets listener size the placeholder only once per configuration;
     * onConfigurationChanged resets it so the next inset pass recomputes the height.
     */
    private boolean insetsUpdated = false;
    private static final int RequestWritePermission = 10500;
    /**
     * Spreadsheet request kept across the permission dialog and request; when the permission is
     * granted, onRequestPermissionsResult passes these values back to openExcelFile.
     */
    private static String lastExcelBaseUrl = "";
    private static String lastExcelFileUrl = "";
    private static String lastExcelFileName = "";
    /**
     * Main-looper handler that posts the web view attach out of the pre-draw callback.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set before the attach transaction is committed, so a second post or pre-draw callback cannot
     * add the fragment twice.
     */
    private boolean webViewFragmentAttached = false;
    private ConnectivityManager connectivityManager;

    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Last connectivity state acted on; onNetworkChanged ignores callbacks that report the same
     * state again.
     */
    private boolean lastNetworkState = false;

    /**
     * Kept in a field so onDestroy can end the referrer connection opened on the worker thread.
     */
    private InstallReferrerClient referrerClient;

    /**
     * True during the 2-second window after the first back press that does not navigate inside the
     * page; a second such press inside the window exits.
     */
    private boolean firstBackPressed = false;

    /**
     * Request code for the POST_NOTIFICATIONS request made by initNotificationChannel.
     */
    private final int notificationPermissionCode = 12222;

    /**
     * Registers an exit listener that removes the system splash view straight away, with no exit
     * animation. getSplashScreen exists only from API 31, which is why onCreate checks the version
     * first.
     */
    private void removeSplashScreenExitAnimation() {
        SplashScreen splashScreen = getSplashScreen();
        splashScreen.setOnExitAnimationListener(SplashScreenView::remove);
    }

    /**
     * Sets up the activity in a fixed order. Stale session data is cleared first, then the two
     * fragments are created with one shared pair of script interfaces, then the allow-list is
     * rebuilt, then any launch intent is routed, and finally the background sync tasks and the
     * network callback are started.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be applied before super.onCreate so that the window and the first
        // inflation use it.
        setTheme(R.style.TestThemeFullscreen);
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            removeSplashScreenExitAnimation();
        }
        SplashFragment.prewarmLogoAnimation(this);

        setContentView(R.layout.activity_main);

        placeHolder = findViewById(R.id.android15statusBarPlaceHolder);

        // Every back press goes through checkBack, which asks the page whether it can go back
        // before the double-press exit logic runs.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                checkBack();
            }
        });


        // Only on API 35 and later is the placeholder made visible and given a height from the
        // window insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            placeHolder.setVisibility(View.VISIBLE);
            View root = findViewById(R.id.content_root);

            ViewCompat.setOnApplyWindowInsetsListener(root, new OnApplyWindowInsetsListener() {
                @androidx.annotation.NonNull
                @Override
                public WindowInsetsCompat onApplyWindowInsets(@androidx.annotation.NonNull View v, @androidx.annotation.NonNull WindowInsetsCompat insets) {
                    // After the first pass, insets go through unchanged until
                    // onConfigurationChanged clears the flag and requests a new pass.
                    if (insetsUpdated) {
                        return insets;
                    }
                    insetsUpdated = true;

                    // Combining system bars with the display cutout takes the larger top value per
                    // side; for example, a 63 px status bar under an 80 px cutout gives a
                    // placeholder height of 80.
                    Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                            | WindowInsetsCompat.Type.displayCutout());

                    ViewGroup.LayoutParams params = placeHolder.getLayoutParams();
                    params.height = bars.top;
                    placeHolder.setLayoutParams(params);

                    return insets;
                }
            });
        }

        // Runs before any stored token or id is read, so a session cached for a different device
        // id is wiped before the fragments and network calls use it.
        clearVersion14Bug();

        mCrashlytics = FirebaseCrashlytics.getInstance();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);

        // One instance of each interface is shared by both fragments, so the splash page and the
        // main page work against the same objects.
        JavaScriptInterface jsi = new JavaScriptInterface(this);
        MetrixInterface mi = new MetrixInterface(this);
        // The attribution listener is registered before the fragments exist; onNewCampaignData
        // keeps polling until the splash fragment has been added.
        subscribeToCampaignData();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        splashFragment = new SplashFragment();
        splashFragment.jsInterface = jsi;
        splashFragment.metrixInterface = mi;

        webViewFragment = new WebViewFragment();
        webViewFragment.jsInterface = jsi;
        webViewFragment.metrixInterface = mi;

        // Only the splash fragment is added now; the web view fragment is attached later by
        // attachWebViewFragmentAfterFirstFrame.
        transaction.add(R.id.fragment_container, splashFragment, SplashFragmentTagKey);
        transaction.commit();

        attachWebViewFragmentAfterFirstFrame();

        // validDomains is static and outlives activity recreation, so it is cleared first; without
        // this, the defaults would be added again on every onCreate.
        validDomains.clear();

        validDomains.addAll(Arrays.asList(DefaultValidHosts));

        // getHost returns a lowercased host, or null for an unparsable URL, in which case nothing
        // is added.
        String appHost = getHost(AppBaseUrl);

        if (appHost != null && !validDomains.contains(appHost)) {
            validDomains.add(appHost);
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.hide();
        }

        // The status bar and the placeholder get the same color so the area above the content
        // reads as one strip.
        getWindow().setStatusBarColor(Color.rgb(234, 238, 241));
        placeHolder.setBackgroundColor(Color.rgb(234, 238, 241));

        inAppPurchase = new InAppPurchase(this);

        Intent intent = getIntent();

        if (intent != null) {
            // The intent data is the deep link. It is recorded even when it is not loaded into the
            // web view.
            Uri data = intent.getData();

            if (data != null) {
                deepLinkClicked(data.toString());

                // A link is only loaded when it resolves to a non-empty URL whose host is on the
                // allow-list and which does not contain notReloadKeyword.
                String resolvedDeepLink = resolveDeepLinkUrl(data);

                if (resolvedDeepLink != null && !resolvedDeepLink.isEmpty() &&
                        isUrlValid(resolvedDeepLink) && !resolvedDeepLink.contains(notReloadKeyword)) {
                    webViewFragment.onNewUrl(resolvedDeepLink);
                }
            }

            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                // Notification extras carry the target under the key url. A valid url takes
                // precedence over a shortcut URL in the same bundle.
                String fencaUrl = bundle.getString("url");

                if (fencaUrl != null && !fencaUrl.isEmpty() && isUrlValid(fencaUrl)) {
                    // Logging is deferred to a later pass of the main loop, so onCreate finishes
                    // before logNotification starts its worker.
                    new Handler().postDelayed(() -> logNotification(bundle, this), 1);

                    webViewFragment.onNewUrl(fencaUrl);
                } else {
                    // The shortcut URL is only read when there is no usable url extra, and
                    // shortcut_opened is logged only when that URL passes the allow-list.
                    String webviewUrl = bundle.getString(shortcutWebviewUrl);

                    if (webviewUrl != null && !webviewUrl.isEmpty() && isUrlValid(webviewUrl)) {
                        webViewFragment.onNewUrl(webviewUrl);

                        mFirebaseAnalytics.logEvent("shortcut_opened", bundle);
                    }
                }
            }
        }

        // Starts the token, crash-key and install-referrer work on a single worker thread.
        initInternetRequiredStuff();

        // Must be assigned before registerNetworkCallback, which registers its callback on this
        // manager.
        connectivityManager =
                (ConnectivityManager) getSystemService(
                        Context.CONNECTIVITY_SERVICE);

        registerNetworkCallback();
    }

    /**
     * Adds a one-time pre-draw listener that removes itself on its first call and posts the attach
     * to the main handler. The attach therefore happens after the first frame, with the splash
     * already drawn. Returning true lets that frame draw normally.
     */
    private void attachWebViewFragmentAfterFirstFrame() {
        View decorView = getWindow().getDecorView();

        decorView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        decorView.getViewTreeObserver().removeOnPreDrawListener(this);

                        mainHandler.post(() -> attachWebViewFragment());

                        return true;
                    }
                }
        );
    }

    /**
     * Returns without doing anything if the fragment was already attached, is already added, or
     * the activity is finishing or destroyed. Otherwise the fragment is added and hidden in one
     * transaction. commitAllowingStateLoss lets this delayed commit go through even if state has
     * already been saved.
     */
    private void attachWebViewFragment() {
        if (webViewFragmentAttached ||
                isFinishing() ||
                isDestroyed() ||
                webViewFragment == null ||
                webViewFragment.isAdded()) {
            return;
        }

        webViewFragmentAttached = true;

        getSupportFragmentManager()
                .beginTransaction()
                .add(
                        R.id.fragment_container,
                        webViewFragment,
                        WebViewFragmentTagKey
                )
                .hide(webViewFragment)
                .commitAllowingStateLoss();
    }

    /**
     * Looks up the file by name under the public Documents directory in an AppFiles folder and
     * does nothing if it is missing. The file is exposed through the FileProvider whose authority
     * is the package name plus .provider and opened with the spreadsheet package named on the
     * intent. Any exception, including no activity being found for that package, shows the
     * not-installed message.
     */
    private void openInMicrosoftExcel(String documentFileName, Uri fileUri, File finalFile) {
        try {
            File directory = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                    "AppFiles"
            );

            File filePath = new File(directory, documentFileName);

            if (!filePath.exists()) {
                return;
            }

            Uri fileUriToOpen = FileProvider.getUriForFile(
                    this,
                    getPackageName() + ".provider",
                    filePath
            );

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setPackage("com.microsoft.office.excel");
            intent.setDataAndType(
                    fileUriToOpen,
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            );

            // Grants the receiving app read and write access to the content URI; NEW_TASK starts
            // it in its own task.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

        } catch (Exception e) {
            webViewFragment.showExcelNotInstalledMessage();
        }
    }

    /**
     * Re-posts itself every 500 ms, with no limit, until the splash fragment exists and is added,
     * then passes the attribution model to it.
     */
    public void onNewCampaignData(CampaignDataModel dataModel) {
        if (splashFragment == null || !splashFragment.isAdded()) {
            new Handler().postDelayed(() -> onNewCampaignData(dataModel), 500);

            return;
        }

        splashFragment.sendCampaignData(dataModel);
    }


    /**
     * Seeds lastNetworkState from the current connection, so an onAvailable for an
     * already-connected network changes nothing. The callback is only registered on API 26 and
     * later, and only for networks with the internet capability.
     */
    private void registerNetworkCallback() {
        lastNetworkState = isNetworkAvailable();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    onNetworkChanged(true);
                }

                @Override
                public void onLost(Network network) {
                    onNetworkChanged(false);
                }
            };

            NetworkRequest request = new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build();

            connectivityManager.registerNetworkCallback(request, networkCallback);
        }
    }

    /**
     * On loss, the new state is recorded at once, but the error is shown only if
     * isNetworkAvailable is still false 500 ms later, so a quick handover between networks does
     * not show it. On recovery, the state is recorded only once webViewFragment is added, so an
     * earlier recovery is acted on by a later callback. For example, true then onLost records
     * false and checks 500 ms later, and a following onAvailable records true and reloads the
     * page.
     */
    private void onNetworkChanged(boolean isAvailable) {
        if (lastNetworkState == isAvailable) {
            return;
        }

        if (!isAvailable) {
            lastNetworkState = isAvailable;

            new Handler().postDelayed(() -> {
                if (!isNetworkAvailable()) {
                    webViewFragment.showNetworkError();
                }
            }, 500);

            return;
        }

        if (webViewFragment == null || !webViewFragment.isAdded()) {
            return;
        }

        lastNetworkState = isAvailable;

        webViewFragment.reload();
    }

    /**
     * The work runs on a single-thread executor that is shut down right after the task is
     * submitted; the thread ends when the task finishes. The Looper is prepared so that code
     * creating a Handler on this thread does not throw.
     */
    private void initInternetRequiredStuff() {
        ExecutorService mExecutor = Executors.newSingleThreadExecutor();

        mExecutor.execute(() -> {
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }

            SharedPreferences sharedPref = getSharedPreferences(SharedPreferencesKey, Context.MODE_PRIVATE);

            // If the server never confirmed the stored token, the stored token is sent again
            // before a fresh token is fetched.
            Boolean tokenSent = sharedPref.getBoolean(FirebaseTokenSentToServerKey, false);

            if (!tokenSent) {
                String savedToken = sharedPref.getString(FirebaseTokenKey, "");

                if (!savedToken.isEmpty()) {
                    splashFragment.sendFirebaseToken(savedToken);
                }
            }

            getFirebaseToken();

            CustomKeySamples customKeySamples = new CustomKeySamples(getApplicationContext());

            customKeySamples.setSampleCustomKeys();

            customKeySamples.updateAndTrackNetworkState();

            // The listener receives one response code and handles OK, FEATURE_NOT_SUPPORTED and
            // SERVICE_UNAVAILABLE; any other code does nothing.
            referrerClient = InstallReferrerClient.newBuilder(this).build();

            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    switch (responseCode) {
                        case InstallReferrerResponse.OK:
                            try {
                                ReferrerDetails response = referrerClient.getInstallReferrer();

                                // The referrer fields are packed into a JSON object so they can be
                                // compared as a string with what was stored before.
                                JsonObject data = new JsonObject();

                                data.addProperty("referrerUrl", response.getInstallReferrer());
                                data.addProperty("googlePlayInstantParam", response.getGooglePlayInstantParam());
                                data.addProperty("installVersion", response.getInstallVersion());
                                data.addProperty("referrerClickTimestampSeconds", response.getReferrerClickTimestampSeconds());
                                data.addProperty("referrerClickTimestampServerSeconds", response.getReferrerClickTimestampServerSeconds());
                                data.addProperty("installBeginTimestampSeconds", response.getInstallBeginTimestampSeconds());
                                data.addProperty("installBeginTimestampServerSeconds", response.getInstallBeginTimestampServerSeconds());

                                String currentData = new Gson().toJson(data);

                                SharedPreferences sharedPref = getSharedPreferences(SharedPreferencesKey, Context.MODE_PRIVATE);
                                String previousData = sharedPref.getString(GoogleReferralDataKey, "");
                                Boolean dataSynced = sharedPref.getBoolean(GoogleReferralDataSyncedKey, false);

                                // For example, on first launch the stored data is empty and the
                                // synced flag is false, so the data is sent. After the server
                                // accepts it, the flag is true, and an identical JSON on a later
                                // launch leaves the switch here.
                                if (dataSynced && previousData.equals(currentData)) {
                                    break;
                                }

                                if (currentData == null || currentData.isEmpty()) {
                                    break;
                                }

                                // The new JSON is stored before it is sent;
                                // updateGoogleReferrerData then retries until the server accepts
                                // it.
                                SharedPreferences.Editor editor = sharedPref.edit();
                                editor.putString(GoogleReferralDataKey, currentData);
                                editor.apply();

                                UpdateGoogleReferrerDataRequestModel requestModel = new UpdateGoogleReferrerDataRequestModel();

                                // Both flags are true here because the referrer service answered
                                // with data.
                                requestModel.IsServiceAvailable = true;
                                requestModel.IsSupported = true;
                                requestModel.DeviceUniqueKey = getUniqueId();
                                requestModel.Data = currentData;

                                updateGoogleReferrerData(requestModel);
                            } catch (Exception e) {
                                // Any failure while reading or sending the referrer is recorded,
                                // and the switch ends.
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                            break;
                        // Reported only while no referrer JSON is stored. This branch writes
                        // nothing to that key, so the report is made again on each launch until
                        // some data is stored.
                        case InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            SharedPreferences sharedPref = getSharedPreferences(SharedPreferencesKey, Context.MODE_PRIVATE);
                            String previousData = sharedPref.getString(GoogleReferralDataKey, "");

                            if (previousData.isEmpty()) {
                                UpdateGoogleReferrerDataRequestModel requestModel = new UpdateGoogleReferrerDataRequestModel();

                                requestModel.IsServiceAvailable = true;
                                requestModel.IsSupported = false;
                                requestModel.DeviceUniqueKey = getUniqueId();
                                requestModel.Data = "";

                                updateGoogleReferrerData(requestModel);
                            }
                            break;
                        // Same rule as the unsupported branch, but reports the service as
                        // unavailable and supported.
                        case InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            SharedPreferences sharedPref2 = getSharedPreferences(SharedPreferencesKey, Context.MODE_PRIVATE);
                            String previousData2 = sharedPref2.getString(GoogleReferralDataKey, "");

                            if (previousData2.isEmpty()) {
                                UpdateGoogleReferrerDataRequestModel requestModel = new UpdateGoogleReferrerDataRequestModel();

                                requestModel.IsServiceAvailable = false;
                                requestModel.IsSupported = true;
                                requestModel.DeviceUniqueKey = getUniqueId();
                                requestModel.Data = "";

                                updateGoogleReferrerData(requestModel);
                            }
                            break;
                    }
                }

                // A disconnect is ignored, and the connection is not restarted.
                @Override
                public void onInstallReferrerServiceDisconnected() {
                }
            });
        });
        mExecutor.shutdown();
    }

    /**
     * Waits, re-posting on the main looper every 500 ms, until the network is up and the splash
     * fragment has sent its init data. It then enqueues the upload. A non-success response or a
     * failure retries after 500 ms with no limit. Success sets GoogleReferralDataSyncedKey so the
     * same data is not sent again.
     */
    private void updateGoogleReferrerData(UpdateGoogleReferrerDataRequestModel requestModel) {
        if (!isNetworkAvailable()) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> updateGoogleReferrerData(requestModel), 500);
            return;
        }

        if (!splashFragment.initDataSent) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> updateGoogleReferrerData(requestModel), 500);
            return;
        }

        // The first call can come from the executor thread, where a Looper has to exist before new
        // Handler() is used in the callbacks.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }

        // The device key is read again on each attempt, so a reset made by logout or
        // clearVersion14Bug during the retries is picked up.
        requestModel.DeviceUniqueKey = getUniqueId();

        IFincaApiService service = FincaApiService.getInstance();

        Call<Void> call = service.updateGoogleReferrerData(requestModel);

        try {
            call.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    if (!response.isSuccessful()) {
                        new Handler().postDelayed(() -> updateGoogleReferrerData(requestModel), 500);

                        return;
                    }

                    SharedPreferences sharedPref = getSharedPreferences(SharedPreferencesKey, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();

                    editor.putBoolean(GoogleReferralDataSyncedKey, true);
                    editor.apply();
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    new Handler().postDelayed(() -> updateGoogleReferrerData(requestModel), 500);
                }
            });
        } catch (Exception e) {
            getCrashlytics().recordException(e);
        }
    }

    private static String resolveDeepLinkUrl(Uri data) {
        if (data == null) {
            return null;
        }

        String scheme = data.getScheme();

        if (scheme == null || scheme.isEmpty()) {
            return null;
        }

        // The scheme is compared in lowercase, so HTTPS and https are treated the same.
        String normalizedScheme = scheme.toLowerCase();

        if (normalizedScheme.equals("http") || normalizedScheme.equals("https")) {
            return data.toString();
        }

        String callback = null;

        // getQueryParameter throws on opaque URIs such as a mailto link; the exception is
        // swallowed and the code falls through to the host check.
        try {
            callback = stripQuotes(data.getQueryParameter("callback"));
        } catch (Exception ignore) {
        }

        if (callback != null && !callback.isEmpty()) {
            return callback;
        }

        String host = data.getHost();

        if (host == null || host.isEmpty()) {
            return null;
        }

        // Only the scheme changes; the host, path, query and fragment are kept as they were.
        return data.buildUpon()
                .scheme("https")
                .build()
                .toString();
    }

    /**
     * Trims the value, then removes one matching pair of single or double quotes and trims again.
     * For example, the text  'abc'  with spaces becomes abc, while 'abc" keeps its quotes because
     * the two ends differ. Null stays null.
     */
    private static String stripQuotes(String value) {
        if (value == null) {
            return null;
        }

        value = value.trim();

        if (value.length() >= 2) {
            char first = value.charAt(0);
            char last = value.charAt(value.length() - 1);

            if ((first == '\'' || first == '"') && first == last) {
                value = value.substring(1, value.length() - 1).trim();
            }
        }

        return value;
    }

    /**
     * A URL is valid only when it parses to a host that isHostValid accepts; unparsable or
     * host-less input is rejected.
     */
    public static boolean isUrlValid(String url) {
        String host = getHost(url);

        return isHostValid(host);
    }

    /**
     * Accepts an exact match or a subdomain, so with allowed domain d.x the host m.d.x passes but
     * xd.x fails because the dot is required. The comparison is case-sensitive, so callers that
     * pass a host directly must lowercase it as getHost does.
     */
    public static boolean isHostValid(String host) {
        if (host == null || host.isEmpty()) {
            return false;
        }

        for (int i = 0; i < validDomains.size(); i++) {
            String validDomain = validDomains.get(i);

            if (host.equals(validDomain) || host.endsWith("." + validDomain)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the lowercased host, or null for empty input, a URI without a host, or a parse
     * exception.
     */
    private static String getHost(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }

        try {
            Uri uri = Uri.parse(url);

            String host = uri.getHost();

            if (host == null) {
                return null;
            }

            return host.toLowerCase();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The script result is ignored; the call does nothing before the web view exists.
     */
    public void evaluateJavaScript(String script) {
        if (webViewFragment == null || webViewFragment.webView == null) {
            return;
        }

        webViewFragment.webView.evaluateJavascript(script, value -> {
        });
    }

    public void clearCache() {
        webViewFragment.clearCache();
    }

    public void clearSoftCache() {
        webViewFragment.clearSoftCache(true);
    }

    /**
     * Opens the store page for this package through the market scheme; startActivity throws if no
     * app handles that scheme.
     */
    public void rateMe() {
        String packageName = getPackageName();

        String url = "market://details?id=" + packageName;

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));

        startActivity(i);
    }

    /**
     * Sends an intent with the given action and data. It is limited to one app only when a
     * non-empty package name is given; otherwise the system picks the handler.
     */
    public void sendIntent(String dataUrl, String action, String packageName) {
        Intent i = new Intent();

        i.setAction(action);

        i.setData(Uri.parse(dataUrl));

        if (packageName != null && !packageName.isEmpty()) {
            i.setPackage(packageName);
        }

        startActivity(i);
    }

    /**
     * Reports whether the active network is connected. With no manager or no active network, it
     * returns false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = null;

        if (connectivityManager != null) {
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        }

        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Routes each permission result by request code. The write, gallery and download requests each
     * ask for a single permission, so only the first result is checked, and they replay the stored
     * arguments on grant. Those three branches return before super is called.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        if (requestCode == RequestWritePermission) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openExcelFile(lastExcelBaseUrl, lastExcelFileUrl, lastExcelFileName);
            } else {
                Toast.makeText(
                        this,
                        "اپلیکیشن برای ذخیره کردن فایل اکسل به دسترسی کارت حافظه نیاز دارد.",
                        Toast.LENGTH_SHORT
                ).show();
            }

            return;
        }

        if (requestCode == RequestGalleryPermission) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveToGallery(
                        pendingGallerySource,
                        pendingGalleryFileName,
                        pendingGalleryIsVideo
                );
            } else {
                webViewFragment.saveToGalleryFailed("no_permission");
            }

            return;
        }

        if (requestCode == RequestDownloadPermission) {
            // The stored source and name are passed to downloadFile again; this time the
            // permission check passes and the download starts.
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                downloadFile(pendingDownloadSource, pendingDownloadFileName);
            } else {
                webViewFragment.fileDownloadFailed("no_permission");
            }

            return;
        }

        if (requestCode == notificationPermissionCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The channel is created only after the user grants the notification permission.
                createNotificationChannel();
            } else {
                if (notificationNotAllowMessage != null && !notificationNotAllowMessage.isEmpty()) {
                    Toast.makeText(
                            this,
                            notificationNotAllowMessage,
                            Toast.LENGTH_SHORT
                    ).show();
                }
            }
        } else if (requestCode == REQUEST_ID_MULTIPLE_PERMISSIONS) {
            Map<String, Integer> perms = new HashMap<>();
            // INTERNET is preset to 0, which equals PERMISSION_GRANTED, so a request that did not
            // include INTERNET is treated as granted and the page reloads.
            perms.put(Manifest.permission.INTERNET, 0);

            if (grantResults.length > 0) {
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);

                if (perms.get(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED) {
                    webViewFragment.reload();
                } else {
                    // When a rationale should be shown, the dialog's positive button asks again
                    // and its negative button closes the app and ends the process; otherwise a
                    // toast points the user to settings.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.INTERNET)) {
                        showDialogOK("اپلیکیشن برای ادامه کار، نیاز به دسترسی اینترنت دارد.",
                                (dialog, which) -> {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            checkAndRequestPermissions();
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            MainActivity.this.finish();
                                            System.exit(0);
                                            break;
                                    }
                                });
                    } else {
                        Toast.makeText(this, "به تنظیمات رفته و دسترسی های لازم فعال کنید.", Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
        }

        // Reached only by the notification and multiple-permission codes and by unknown codes.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Returns the cached id if there is one. Otherwise it uses ANDROID_ID, falls back to
     * manufacturer, model, product and board joined by dashes, and as a last resort a random UUID.
     * The result is cached, so even a random id stays stable until logout or clearVersion14Bug
     * removes it. The string --- only appears when all four build fields are empty.
     */
    public String getUniqueId() {
        SharedPreferences sharedPref = getSharedPreferences(SharedPreferencesKey, Context.MODE_PRIVATE);

        String cachedUniqueId = sharedPref.getString("device-unique-identifier-key", null);

        if (cachedUniqueId != null && !cachedUniqueId.isEmpty()) {
            return cachedUniqueId;
        }

        String uniqueId = Settings.Secure.getString(
                getContentResolver(),
                Settings.Secure.ANDROID_ID
        );

        if (uniqueId == null || uniqueId.isEmpty()) {
            uniqueId = Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.PRODUCT + "-" + Build.BOARD;

            if (uniqueId.equals("---")) {
                uniqueId = UUID.randomUUID().toString();
            }
        }

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("device-unique-identifier-key", uniqueId);
        editor.apply();

        return uniqueId;
    }

    /**
     * Same derivation without reading or writing the cache; in the random UUID case each call
     * returns a different value. clearVersion14Bug compares its result with the cached id.
     */
    public String getUniqueIdWithoutCache() {
        String uniqueId = Settings.Secure.getString(
                getContentResolver(),
                Settings.Secure.ANDROID_ID
        );

        if (uniqueId == null || uniqueId.isEmpty()) {
            uniqueId = Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.PRODUCT + "-" + Build.BOARD;

            if (uniqueId.equals("---")) {
                uniqueId = UUID.randomUUID().toString();
            }
        }

        return uniqueId;
    }

    /**
     * Returns the stored attribution JSON, or an empty string when none has been stored.
     */
    public String getCampaignData() {
        SharedPreferences sharedPref =
                getApplicationContext().getSharedPreferences(SharedPreferencesKey, Context.MODE_PRIVATE);

        String data = sharedPref.getString("campaign-data-key", null);

        if (data != null) {
            return data;
        }

        return "";
    }

    /**
     * Builds the attribution model from each attribution update, with version fixed to direct, and
     * serialises it. The model is stored and forwarded only when it differs from the stored copy
     * or that copy is not yet synced. Each new value clears the synced flag, so it stays pending
     * until confirmed. Exceptions at registration or inside the listener are recorded, not thrown.
     */
    private void subscribeToCampaignData() {
        try {
            Metrix.setOnAttributionChangedListener(attributionData -> {
                try {
                    CampaignDataModel campaignData = new CampaignDataModel();

                    campaignData.adsName = attributionData.getAcquisitionAd();
                    campaignData.adsGroup = attributionData.getAcquisitionAdSet();
                    campaignData.campaign = attributionData.getAcquisitionCampaign();
                    campaignData.adsNetwork = attributionData.getAcquisitionSource();
                    campaignData.adsSubGroup = attributionData.getAcquisitionSubId();
                    campaignData.trackerToken = attributionData.getTrackerToken();
                    campaignData.version = "direct";

                    AttributionStatus status = attributionData.getAttributionStatus();

                    if (status != null) {
                        // Both the ordinal and the name are stored; a null status leaves them at
                        // the model's defaults.
                        campaignData.attributionStatusOrdinal = status.ordinal();
                        campaignData.attributionStatusName = status.name();
                    }

                    // The device key is part of the JSON, so a change of device id also counts as
                    // new data.
                    campaignData.deviceUniqueKey = getUniqueId();

                    String data = new Gson().toJson(campaignData);

                    SharedPreferences sharedPref =
                            getSharedPreferences(SharedPreferencesKey, Context.MODE_PRIVATE);

                    String previousData = sharedPref.getString("campaign-data-key", "");

                    Boolean dataSynced = sharedPref.getBoolean("campaign-data-synced-key", false);

                    if (dataSynced && previousData.equals(data)) {
                        return;
                    }

                    if (data == null || data.isEmpty()) {
                        return;
                    }

                    SharedPreferences.Editor editor = sharedPref.edit();

                    editor.putString("campaign-data-key", data);
                    editor.putBoolean("campaign-data-synced-key", false);
                    editor.apply();

                    onNewCampaignData(campaignData);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Releases the listeners and connections started in onCreate. The network callback is
     * unregistered only if it was registered (API 26 and later), and the referrer connection is
     * ended only if it is ready.
     */
    @Override
    protected void onDestroy() {
        MetrixBridge.unregister();

        inAppPurchase.onDestroy();
        SmsRetrieverHelper.stop(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }

        if (referrerClient != null && referrerClient.isReady()) {
            referrerClient.endConnection();
        }

        super.onDestroy();
    }

    /**
     * Asks the page through window.canGoBack. Any result other than the JSON string true goes to
     * the double-press exit. If the page can go back, window.goBack is called, and only a false
     * result, which means goBack threw, falls through to the exit logic. Any exception on the
     * native side is recorded and also treated as an exit press.
     */
    private void checkBack() {
        if (webViewFragment == null || webViewFragment.webView == null) {
            handleDoubleBackExit();

            return;
        }

        try {
            webViewFragment.webView.evaluateJavascript(
                    "(function() { try{return window.canGoBack();}catch{return false;}})();",
                    canGoBack -> {
                        try {
                            // evaluateJavascript returns the script value as JSON, so a boolean
                            // true arrives as the string true; null or undefined never matches.
                            if (!String.valueOf(canGoBack).equalsIgnoreCase("true")) {
                                handleDoubleBackExit();

                                return;
                            }

                            webViewFragment.webView.evaluateJavascript(
                                    "(function() { try{window.goBack(); return true;}catch{return false;}})();",
                                    wentBack -> {
                                        try {
                                            if (String.valueOf(wentBack).equalsIgnoreCase("false")) {
                                                handleDoubleBackExit();
                                            }
                                        } catch (Exception e) {
                                            getCrashlytics().recordException(e);
                                            handleDoubleBackExit();
                                        }
                                    });
                        } catch (Exception e) {
                            getCrashlytics().recordException(e);
                            handleDoubleBackExit();
                        }
                    });
        } catch (Exception e) {
            getCrashlytics().recordException(e);
            handleDoubleBackExit();
        }
    }

    /**
     * Clears insetsUpdated and requests a new inset pass, so the placeholder is sized again after
     * a rotation or cutout change. The web view is resized in a post, after the new layout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        insetsUpdated = false;

        View root = findViewById(R.id.content_root);

        if (root != null) {
            ViewCompat.requestApplyInsets(root);
        }

        if (webViewFragment != null && webViewFragment.getView() != null) {
            webViewFragment.getView().post(() -> {
                if (webViewFragment != null && webViewFragment.webView != null) {
                    webViewFragment.adjustWebviewSize();
                }
            });
        }
    }

    /**
     * The first press shows a toast and arms a 2000 ms window. A second press inside that window
     * finishes the activity and ends the process. When the window expires, the flag goes back to
     * false.
     */
    private void handleDoubleBackExit() {
        if (firstBackPressed) {
            finish();
            System.exit(0);

            return;
        }

        firstBackPressed = true;

        Toast.makeText(this, "برای خروج دوباره دکمه بازگشت را بزنید.", Toast.LENGTH_SHORT).show();

        new Handler(getMainLooper()).postDelayed(() -> firstBackPressed = false, 2000);
    }

    /**
     * Save-location results go to onSaveLocationPicked. For the web file chooser, a result with no
     * data falls back to the camera photo path, and otherwise the single data URI is read. The
     * pending callback is then answered and cleared. A non-OK result answers with null, which
     * releases the page's file input so it can be used again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RequestSaveFileLocation) {
            onSaveLocationPicked(resultCode, data);

            return;
        }

        if (resultCode == Activity.RESULT_OK) {
            Uri[] results = null;

            // Result of the web view's file chooser
            if (requestCode == WebViewFragment.FileChooserRequestCode) {
                if (WebViewFragment.pendingFileChooserCallback == null) {
                    return;
                }

                if (data == null) {
                    if (WebViewFragment.cameraPhotoPath != null) {
                        results = new Uri[]{Uri.parse(WebViewFragment.cameraPhotoPath)};
                    }
                } else {
                    String dataString = data.getDataString();

                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }

            WebViewFragment.pendingFileChooserCallback.onReceiveValue(results);
            WebViewFragment.pendingFileChooserCallback = null;

            return;
        }

        try {
            WebViewFragment.pendingFileChooserCallback.onReceiveValue(null);
        } catch (Exception e) {
            getCrashlytics().recordException(e);
        }

        WebViewFragment.pendingFileChooserCallback = null;
    }

    /**
     * Handles links delivered to the running activity. A VIEW intent with data follows the same
     * resolve and check rules as in onCreate. Extras are checked only when that branch does not
     * apply. Unlike onCreate, a notification URL is checked for notReloadKeyword, and the click is
     * logged even when the URL is not loaded.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent == null) {
            return;
        }

        try {
            Uri data = intent.getData();

            if (data != null) {
                // The link is recorded for every intent with data, whatever its action.
                deepLinkClicked(data.toString());
            }

            if (data != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
                if (data != null) {
                    String resolvedDeepLink = resolveDeepLinkUrl(data);

                    if (resolvedDeepLink != null && !resolvedDeepLink.isEmpty() &&
                            isUrlValid(resolvedDeepLink) && !resolvedDeepLink.contains(notReloadKeyword)) {
                        webViewFragment.onNewUrl(resolvedDeepLink);
                    }
                }
            } else if (intent.getExtras() != null) {
                Bundle bundle = intent.getExtras();

                String fencaUrl = bundle.getString("url");

                if (fencaUrl != null && !fencaUrl.isEmpty()) {
                    new Handler().postDelayed(() -> logNotification(bundle, getApplicationContext()), 1);

                    if (isUrlValid(fencaUrl) && !fencaUrl.contains(notReloadKeyword)) {
                        webViewFragment.onNewUrl(fencaUrl);
                    }
                } else {
                    String webviewUrl = bundle.getString(shortcutWebviewUrl);

                    if (webviewUrl != null && !webviewUrl.isEmpty() && isUrlValid(webviewUrl)) {
                        webViewFragment.onNewUrl(webviewUrl);

                        mFirebaseAnalytics.logEvent("shortcut_opened", bundle);
                    }
                }
            }
        } catch (Exception e) {
            getCrashlytics().recordException(e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pause and resume are passed on to the purchase helper so it follows the activity
        // lifecycle.
        inAppPurchase.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        inAppPurchase.onResume();
    }

    private FirebaseCrashlytics getCrashlytics() {
        return FirebaseCrashlytics.getInstance();
    }

    /**
     * Fetches the push token, retrying every second on failure, and hands it to the Metrix bridge.
     * An unchanged token stops there. A new one is stored, marked unsent and sent through
     * splashFragment. The method also starts the topic subscription and caches the installation
     * auth token when it changes. Task listeners added without an executor run on the main thread,
     * so new Handler() binds to the main looper.
     */
    public void getFirebaseToken() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                new Handler().postDelayed(this::getFirebaseToken, 1000);

                return;
            }

            String token = task.getResult();

            MetrixBridge.getDefaultInstance().setPushToken(token);

            SharedPreferences sharedPref =
                    getApplicationContext().getSharedPreferences(SharedPreferencesKey, Context.MODE_PRIVATE);

            if (token.equals(sharedPref.getString(FirebaseTokenKey, null))) {
                return;
            }

            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putString(FirebaseTokenKey, token);
            editor.putBoolean(FirebaseTokenSentToServerKey, false);
            editor.apply();

            splashFragment.sendFirebaseToken(token);
        });

        subscribeToAll();

        FirebaseInstallations.getInstance().getToken(false).addOnCompleteListener(authTask -> {
            if (authTask.isSuccessful() && authTask.getResult() != null) {
                String authToken = authTask.getResult().getToken();

                SharedPreferences sharedPref =
                        getApplicationContext().getSharedPreferences(SharedPreferencesKey, Context.MODE_PRIVATE);

                if (!authToken.equals(sharedPref.getString(FirebaseAuthTokenKey, null))) {
                    SharedPreferences.Editor editor = sharedPref.edit();

                    editor.putString(FirebaseAuthTokenKey, authToken);
                    editor.apply();
                }
            }
        });
    }

    /**
     * Retries the subscription every second, with no limit, until the task succeeds.
     */
    public void subscribeToAll() {
        FirebaseMessaging.getInstance().subscribeToTopic(FirebaseAllTopicKey).addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                new Handler().postDelayed(this::subscribeToAll, 1000);
            }
        });
    }

    /**
     * Fire-and-forget; the subscription result is not checked.
     */
    public void registerToTopic(String topic) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic).addOnCompleteListener(task -> {
        });
    }

    /**
     * Fire-and-forget; the unsubscribe result is not checked.
     */
    public void unRegisterFromTopic(String topic) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic).addOnCompleteListener(task -> {
        });
    }

    /**
     * Stores the denial message and then, on the UI thread, does nothing below API 26. On API 33
     * and later without the permission, it requests POST_NOTIFICATIONS and leaves the channel to
     * the permission result; otherwise it creates the channel at once.
     */
    public void initNotificationChannel(String notificationNotAllowMessage) {
        MainActivity.notificationNotAllowMessage = notificationNotAllowMessage;

        runOnUiThread(() -> {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                            != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        notificationPermissionCode
                );

                return;
            }

            createNotificationChannel();
        });
    }

    /**
     * Creates the default channel from string resources with high importance, lights, vibration
     * and the default notification sound, using notification-usage audio attributes.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        String channelId = getString(R.string.default_notification_channel_id);
        String channelName = getString(R.string.default_notification_channel_name);

        NotificationManager notificationManager = getSystemService(NotificationManager.class);

        NotificationChannel channel = new NotificationChannel(
                channelId,
                channelName,
                NotificationManager.IMPORTANCE_HIGH
        );

        AudioAttributes attributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        channel.setDescription("sample channel");
        channel.enableLights(true);
        channel.enableVibration(true);
        channel.setSound(soundUri, attributes);

        notificationManager.createNotificationChannel(channel);
    }

    /**
     * On a worker thread, logs a notification_click event with the intent extras. It then loads
     * any stored session token into FincaApiService, so it is set before splashFragment logs the
     * click.
     */
    public void logNotification(Bundle bundle, Context context) {
        ExecutorService mExecutor = Executors.newSingleThreadExecutor();

        mExecutor.execute(() -> {
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }

            FirebaseAnalytics.getInstance(MainActivity.this).logEvent("notification_click", bundle);

            SharedPreferences sharedPref = getSharedPreferences(SharedPreferencesKey, Context.MODE_PRIVATE);

            String token = sharedPref.getString(JwtTokenKey, null);

            if (token != null && !token.isEmpty()) {
                FincaApiService.setToken(token);
            }

            splashFragment.logNotification(bundle, context);
        });
        mExecutor.shutdown();
    }

    /**
     * Returns true when nothing is missing. Otherwise it requests every missing permission in one
     * call and returns false; the answer arrives in onRequestPermissionsResult under
     * REQUEST_ID_MULTIPLE_PERMISSIONS.
     */
    private boolean checkAndRequestPermissions() {
        List<String> listPermissionsNeeded = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET)
                != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.INTERNET);
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_NETWORK_STATE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.POST_NOTIFICATIONS);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(
                    this,
                    listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
                    REQUEST_ID_MULTIPLE_PERMISSIONS
            );

            return false;
        }

        return true;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showDialogOK(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("تایید", okListener)
                .setNegativeButton("لغو", okListener)
                .create()
                .show();
    }

    /**
     * Does nothing when the token equals the stored one. Otherwise it sets the token on
     * FincaApiService and passes it to splashFragment with the user data.
     */
    public void setJwtToken(String jwtToken) {
        SharedPreferences sharedPref = getSharedPreferences(SharedPreferencesKey, Context.MODE_PRIVATE);

        String previousToken = sharedPref.getString(JwtTokenKey, "");

        if (jwtToken.equals(previousToken)) {
            return;
        }

        FincaApiService.setToken(jwtToken);
        splashFragment.sendUserData(jwtToken);
    }

    /**
     * Returns 0 when the package info cannot be found, after recording the exception.
     */
    protected int getVersionCode() {
        PackageManager manager = getPackageManager();
        PackageInfo info;

        try {
            info = manager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            getCrashlytics().recordException(e);

            return 0;
        }

        return info.versionCode;
    }

    // Clears the stored session when the cached device id no longer belongs to this device
    private void clearVersion14Bug() {
        SharedPreferences sharedPref = getSharedPreferences(SharedPreferencesKey, Context.MODE_PRIVATE);
        String savedUniqueId = sharedPref.getString("device-unique-identifier-key", "");

        // With no cached id there is no session to compare against, so nothing is cleared.
        if (savedUniqueId.isEmpty()) {
            return;
        }

        // startsWith keeps sessions whose cached id begins with the current id; any other id wipes
        // the stored session.
        if (savedUniqueId.startsWith(getUniqueIdWithoutCache())) {
            return;
        }

        // Clears the same keys as logout, so the device id, tokens, attribution and referrer data
        // are all derived and sent again.
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString(JwtTokenKey, "");
        editor.remove(InitDataSentKey);
        editor.remove("device-unique-identifier-key");
        editor.remove("application-install-data-key");
        editor.remove("campaign-data-synced-key");
        editor.remove("campaign-data-key");
        editor.remove(GoogleReferralDataSyncedKey);
        editor.remove(GoogleReferralDataKey);
        editor.remove(ReferrerReceiver.BroadCastReceiverSyncedKey);
        editor.apply();

        FincaApiService.setToken("");
    }

    /**
     * Blanks the session token, removes the init, device id, install, attribution and referrer
     * keys, and clears the API token. On a worker thread, it then deletes every stored deep link
     * click and notification row one by one.
     */
    public void logout() {
        SharedPreferences sharedPref = getSharedPreferences(SharedPreferencesKey, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString(JwtTokenKey, "");
        editor.remove(InitDataSentKey);
        editor.remove("device-unique-identifier-key");
        editor.remove("application-install-data-key");
        editor.remove("campaign-data-synced-key");
        editor.remove("campaign-data-key");
        editor.remove(GoogleReferralDataSyncedKey);
        editor.remove(GoogleReferralDataKey);
        editor.remove(ReferrerReceiver.BroadCastReceiverSyncedKey);
        editor.apply();

        FincaApiService.setToken("");

        ExecutorService mExecutor = Executors.newSingleThreadExecutor();

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }

                // Database access runs off the main thread through this single-use executor.
                AppDatabase db = AppDatabase.getDatabase(MainActivity.this);

                DeepLinkClickRepository deepLinkClickRepository = db.deepLinkClicks();

                List<DeepLinkClickModel> deepLinkClicks = deepLinkClickRepository.list();

                for (int i = 0; i < deepLinkClicks.size(); i++) {
                    DeepLinkClickModel obj = deepLinkClicks.get(i);

                    deepLinkClickRepository.remove(obj);
                }

                List<NotificationModel> notifications = db.notifications().listAll();

                for (int i = 0; i < notifications.size(); i++) {
                    NotificationModel obj = notifications.get(i);

                    db.notifications().remove(obj);
                }
            }
        });
        mExecutor.shutdown();
    }

    public String getJwtToken() {
        SharedPreferences sharedPref = getSharedPreferences(SharedPreferencesKey, Context.MODE_PRIVATE);

        String token = sharedPref.getString(JwtTokenKey, null);

        if (token != null) {
            return token;
        }

        return "";
    }

    /**
     * On a worker thread, inserts a row with the click time, a random client id and the raw link.
     * It then posts a sync to the main looper 100 ms later.
     */
    public void deepLinkClicked(String link) {
        ExecutorService mExecutor = Executors.newSingleThreadExecutor();

        mExecutor.execute(() -> {
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }

            AppDatabase db = AppDatabase.getDatabase(MainActivity.this);

            DeepLinkClickRepository deepLinkClickRepository = db.deepLinkClicks();

            DeepLinkClickModel deepLinkClick = new DeepLinkClickModel();

            deepLinkClick.ClickedAt = System.currentTimeMillis();
            deepLinkClick.ClientId = UUID.randomUUID().toString();
            deepLinkClick.Link = link;

            deepLinkClickRepository.insert(deepLinkClick);

            new Handler(Looper.getMainLooper()).postDelayed(() -> syncDeepLinkClicks(), 100);
        });
        mExecutor.shutdown();
    }

    /**
     * Re-posts itself every 500 ms until the splash fragment is added, then asks it to sync the
     * stored clicks.
     */
    private void syncDeepLinkClicks() {
        if (splashFragment == null || !splashFragment.isAdded()) {
            new Handler().postDelayed(() -> syncDeepLinkClicks(), 500);

            return;
        }

        splashFragment.syncDeepLinkClicks();
    }

    /**
     * Returns the stored install-referrer JSON, or an empty string.
     */
    public String getGoogleCampaignData() {
        SharedPreferences sharedPref = getSharedPreferences(SharedPreferencesKey, Context.MODE_PRIVATE);

        return sharedPref.getString(GoogleReferralDataKey, "");
    }

    /**
     * Returns the stored attribution JSON, or an empty string.
     */
    public String getMetrixCampaignData() {
        SharedPreferences sharedPref =
                getSharedPreferences(SharedPreferencesKey, Context.MODE_PRIVATE);

        return sharedPref.getString("campaign-data-key", "");
    }

    /**
     * Runs on a new thread because the icon is downloaded from iconUrl. It builds an intent back
     * to this activity whose extras carry the target URL under shortcutWebviewUrl, which onCreate
     * and onNewIntent read. It pins the shortcut when the launcher supports pinning; otherwise it
     * replaces the dynamic shortcut list with this one shortcut. A bitmap that fails to decode
     * means no shortcut, but shortcut_created is still logged. Below API 26 nothing happens.
     */
    public void createShortcut(String shortcutName, String labelName,
                               String shortcutId, String iconUrl,
                               String webviewUrl) {
        Thread thread = new Thread(() -> {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    InputStream stream = new URL(iconUrl).openStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(stream);
                    stream.close();

                    ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);

                    Intent intent = new Intent(Intent.ACTION_VIEW, null, this, MainActivity.class);

                    Bundle bundle = new Bundle();

                    bundle.putString(shortcutWebviewUrl, webviewUrl);
                    bundle.putString("shortcutName", shortcutName);
                    bundle.putString("labelName", labelName);
                    bundle.putString("shortcutId", shortcutId);
                    bundle.putString("iconUrl", iconUrl);

                    intent.putExtras(bundle);

                    if (shortcutManager != null && bitmap != null) {
                        ShortcutInfo shortcut = new ShortcutInfo.Builder(this, shortcutId)
                                .setShortLabel(shortcutName)
                                .setLongLabel(labelName)
                                .setIcon(Icon.createWithBitmap(bitmap))
                                .setIntent(intent)
                                .build();

                        if (shortcutManager.isRequestPinShortcutSupported()) {
                            shortcutManager.requestPinShortcut(shortcut, null);
                        } else {
                            List<ShortcutInfo> shortcuts = Collections.singletonList(shortcut);

                            shortcutManager.setDynamicShortcuts(shortcuts);
                        }
                    }

                    mFirebaseAnalytics.logEvent("shortcut_created", bundle);
                }
            } catch (Exception e) {
                mCrashlytics.recordException(e);
            }
        });

        thread.start();
    }

    /**
     * Extras key shared by createShortcut and the intent handlers, so a shortcut's URL is found
     * when it is launched.
     */
    private final String shortcutWebviewUrl = "webviewUrl";

    /**
     * Masks uiMode with the night bits and returns true only for UI_MODE_NIGHT_YES; undefined or
     * no-night modes give false.
     */
    public boolean isDarkMode() {
        boolean darkMode = false;

        try {
            switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_YES:
                    darkMode = true;

                    break;
            }
        } catch (Exception e) {
            mCrashlytics.recordException(e);
        }

        return darkMode;
    }

    /**
     * Opens the same private preferences file used throughout the class.
     */
    private SharedPreferences getDefaultSP() {
        return getSharedPreferences(SharedPreferencesKey, Context.MODE_PRIVATE);
    }

    private SharedPreferences.Editor getEditor() {
        return getDefaultSP().edit();
    }


    /**
     * Returns the first locale in the configuration's list as text, for example en_US, or an empty
     * string if there is none.
     */
    public String getLocale() {
        Locale locale = getResources()
                .getConfiguration()
                .getLocales()
                .get(0);

        if (locale == null) {
            return "";
        }

        return locale.toString();
    }

    /**
     * On API 28 and lower, writing needs WRITE_EXTERNAL_STORAGE. Without it, the arguments are
     * stored and the permission is requested, and the download resumes from
     * onRequestPermissionsResult. Otherwise DownloadHelper saves the file and the path or the
     * failure reason goes to webViewFragment.
     */
    public void downloadFile(String source, String fileName) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
                ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED) {
            pendingDownloadSource = source;
            pendingDownloadFileName = fileName;

            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    RequestDownloadPermission
            );

            return;
        }

        DownloadHelper.download(
                this,
                source,
                fileName,
                new DownloadHelper.OnDownloadResult() {
                    @Override
                    public void onSaved(String path) {
                        webViewFragment.fileDownloaded(path);
                    }

                    @Override
                    public void onFailed(String reason) {
                        webViewFragment.fileDownloadFailed(reason);
                    }
                }
        );
    }

    /**
     * The permission check here covers API 29 and lower, one level higher than the download and
     * gallery paths. It shows a confirm dialog first; accepting requests the permission, and
     * cancelling shows a toast. With the permission, FileDownloader fetches the file, the loading
     * state appears only when the file is not cached, and success opens it in the spreadsheet app.
     */
    public void openExcelFile(String baseUrl, String fileUrl, String documentFileName) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            lastExcelBaseUrl = baseUrl;
            lastExcelFileUrl = fileUrl;
            lastExcelFileName = documentFileName;

            View.OnClickListener acceptAction = view -> {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        RequestWritePermission
                );
            };

            View.OnClickListener cancelAction = view -> {
                Toast.makeText(
                        this,
                        "اپلیکیشن برای ذخیره کردن فایل اکسل به دسترسی کارت حافظه نیاز دارد.",
                        Toast.LENGTH_SHORT
                ).show();
            };

            CustomConfirmDialog customConfirmDialog = new CustomConfirmDialog(
                    "اپلیکیشن برای ذخیره کردن فایل اکسل به دسترسی کارت حافظه نیاز دارد.",
                    acceptAction,
                    cancelAction
            );

            customConfirmDialog.show(getSupportFragmentManager(), "نیاز به دسترسی");

            return;
        }

        FileDownloader.download(
                MainActivity.this,
                baseUrl,
                fileUrl,
                documentFileName,
                true,
                new FileDownloader.OnDownloadComplete() {
                    @Override
                    public void isCached(boolean state) {
                        if (!state) {
                            webViewFragment.showExcelLoading();
                        }
                    }

                    @Override
                    public void onSuccess(Uri uri, File finalFile) {
                        openInMicrosoftExcel(documentFileName, uri, finalFile);

                        webViewFragment.hideExcelLoading();
                    }

                    @Override
                    public void onError(Exception e) {
                        if (e != null) {
                            mCrashlytics.recordException(e);
                        }

                        webViewFragment.showExcelFailedToDownloadFile();
                    }
                }
        );
    }

    /**
     * Returns the cached file as Base64, an empty string when it is missing or outside the cache,
     * or null if reading fails.
     */
    public String getExcelFile(String fileName) {
        File file = getCacheFile(fileName);

        if (file != null && file.exists()) {
            return convertFileToBase64(file.getPath());
        }

        return "";
    }

    /**
     * Resolves the name against the canonical cache directory and rejects anything that resolves
     * outside it. For example, ../shared_prefs/MyPref.xml returns null, while a/b.xlsx is
     * accepted. A name that resolves to the cache directory itself also fails, because a separator
     * after it is required.
     */
    private File getCacheFile(String fileName) {
        if (fileName == null) {
            return null;
        }

        try {
            File cacheDir = getCacheDir().getCanonicalFile();
            File file = new File(cacheDir, fileName).getCanonicalFile();

            if (!file.getPath().startsWith(cacheDir.getPath() + File.separator)) {
                return null;
            }

            return file;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Deletes the file only if it resolves inside the cache and exists.
     */
    public void deleteFileFromCache(String fileName) {
        File file = getCacheFile(fileName);

        if (file != null && file.exists()) {
            try {
                file.delete();
            } catch (Exception e) {
                mCrashlytics.recordException(e);
            }
        }
    }

    /**
     * Deletes every file in the cache directory and each subdirectory recursively; the cache
     * directory itself is kept.
     */
    public void deleteAllFilesFromCache() {
        File cacheDir = getCacheDir();

        if (cacheDir == null) {
            return;
        }

        try {
            if (cacheDir.isDirectory()) {
                for (File file : cacheDir.listFiles()) {
                    if (file != null && file.isFile()) {
                        file.delete();
                    } else if (file != null && file.isDirectory()) {
                        deleteDirectory(file);
                    }
                }
            }
        } catch (Exception e) {
            mCrashlytics.recordException(e);
        }
    }

    /**
     * Deletes the contents depth first and then the directory. If listing returns null, the loop
     * throws, and the exception is caught and recorded.
     */
    private void deleteDirectory(File directoryToBeDeleted) {
        try {
            if (directoryToBeDeleted != null && directoryToBeDeleted.isDirectory()) {
                File[] allContents = directoryToBeDeleted.listFiles();

                for (File file : allContents) {
                    if (file.isFile()) {
                        file.delete();
                    } else if (file.isDirectory()) {
                        deleteDirectory(file);
                    }
                }
            }

            if (directoryToBeDeleted != null) {
                directoryToBeDeleted.delete();
            }
        } catch (Exception e) {
            mCrashlytics.recordException(e);
        }
    }

    /**
     * Each share method delegates to ShareHelper and reports a failure reason through
     * shareImageFailed.
     */
    public void shareImage(String imageUrl, String text, String packageName) {
        ShareHelper.shareImage(
                this,
                imageUrl,
                text,
                packageName,
                reason -> webViewFragment.shareImageFailed(reason)
        );
    }

    public void shareImageToInstagramStory(String imageUrl, String text) {
        ShareHelper.shareImageToInstagramStory(
                MainActivity.this,
                imageUrl,
                text,
                reason -> webViewFragment.shareImageFailed(reason)
        );
    }

    public void shareImageToInstagramPost(String imageUrl, String text) {
        ShareHelper.shareImageToInstagramPost(
                MainActivity.this,
                imageUrl,
                text,
                reason -> webViewFragment.shareImageFailed(reason)
        );
    }

    public void shareImageToTarget(String target, String imageUrl, String text) {
        ShareHelper.shareImageToTarget(
                MainActivity.this,
                target,
                imageUrl,
                text,
                reason -> webViewFragment.shareImageFailed(reason)
        );
    }

    /**
     * Joins the base and the path into a single URL and shares it with no package name.
     */
    public void shareImageWithUrl(String baseUrl, String filePath, String text) {
        shareImage(ShareHelper.joinUrl(baseUrl, filePath), text, null);
    }

    /**
     * Reads the whole file into an array sized by its length and encodes it with Base64.DEFAULT,
     * which inserts line breaks into the output. Returns null on an IO error.
     */
    private String convertFileToBase64(String path) {
        String base64 = null;

        try {
            File originalFile = new File(path);

            byte[] data = new byte[(int) originalFile.length()];

            try (FileInputStream in = new FileInputStream(originalFile)) {
                new DataInputStream(in).readFully(data);
            }

            base64 = Base64.encodeToString(data, Base64.DEFAULT);
        } catch (IOException e) {
            mCrashlytics.recordException(e);
        }

        return base64;
    }

    /**
     * File and link actions delegate to FileActionHelper; share failures go to shareFailed and
     * open failures to openWithAppFailed.
     */
    public void openShare(String text, String title) {
        FileActionHelper.openShare(
                MainActivity.this,
                text,
                title,
                reason -> webViewFragment.shareFailed(reason)
        );
    }

    public void shareFile(String source, String fileName, String text, String packageName) {
        FileActionHelper.shareFile(
                MainActivity.this,
                source,
                fileName,
                text,
                packageName,
                reason -> webViewFragment.shareFailed(reason)
        );
    }

    public void openWithApp(
            String source,
            String fileName,
            String mimeType,
            String packageName
    ) {
        FileActionHelper.openWithApp(
                MainActivity.this,
                source,
                fileName,
                mimeType,
                packageName,
                reason -> webViewFragment.openWithAppFailed(reason)
        );
    }

    public void openUrlWithApp(String url, String packageName) {
        FileActionHelper.openUrlWithApp(
                MainActivity.this,
                url,
                packageName,
                reason -> webViewFragment.openWithAppFailed(reason)
        );
    }

    public void openLinkInBrowser(String url) {
        FileActionHelper.openLinkInBrowser(
                MainActivity.this,
                url,
                reason -> webViewFragment.openWithAppFailed(reason)
        );
    }

    /**
     * Derives the suggested name through FileSource.getFileName, with file as its third argument,
     * and stores the source and name. It then opens the location picker, whose result returns
     * through onActivityResult under RequestSaveFileLocation.
     */
    public void saveFileAs(String source, String fileName, String mimeType) {
        String suggestedName = FileSource.getFileName(
                fileName,
                source,
                "file"
        );

        pendingSaveSource = source;
        pendingSaveFileName = suggestedName;

        FileActionHelper.pickSaveLocation(
                MainActivity.this,
                suggestedName,
                mimeType,
                RequestSaveFileLocation,
                reason -> webViewFragment.fileSaveFailed(reason)
        );
    }

    /**
     * The image and video entry points differ only in the isVideo flag passed to saveToGallery.
     */
    public void saveImageToGallery(String source, String fileName) {
        saveToGallery(source, fileName, false);
    }

    public void saveVideoToGallery(String source, String fileName) {
        saveToGallery(source, fileName, true);
    }

    /**
     * On API 28 and lower, the arguments are stored and the storage permission is requested before
     * anything is saved; the grant replays this call. Otherwise GalleryHelper saves the video or
     * image, and one shared callback reports the outcome.
     */
    private void saveToGallery(
            String source,
            String fileName,
            boolean isVideo
    ) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
                ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED) {
            pendingGallerySource = source;
            pendingGalleryFileName = fileName;
            pendingGalleryIsVideo = isVideo;

            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    RequestGalleryPermission
            );

            return;
        }

        GalleryHelper.OnSavedToGallery callback = new GalleryHelper.OnSavedToGallery() {
            @Override
            public void onSaved(String name) {
                webViewFragment.savedToGallery(name);
            }

            @Override
            public void onFailed(String reason) {
                webViewFragment.saveToGalleryFailed(reason);
            }
        };

        if (isVideo) {
            GalleryHelper.saveVideo(
                    MainActivity.this,
                    source,
                    fileName,
                    callback
            );
        } else {
            GalleryHelper.saveImage(
                    MainActivity.this,
                    source,
                    fileName,
                    callback
            );
        }
    }

    /**
     * One result callback shared by the three print entry points, forwarding the start and failure
     * events to webViewFragment.
     */
    private DocumentPrinter.OnPrintResult getPrintResult() {
        return new DocumentPrinter.OnPrintResult() {
            @Override
            public void onStarted(String jobName) {
                webViewFragment.printStarted(jobName);
            }

            @Override
            public void onFailed(String reason) {
                webViewFragment.printFailed(reason);
            }
        };
    }

    public void printFile(String source, String fileName, String jobName) {
        DocumentPrinter.printFile(
                MainActivity.this,
                source,
                fileName,
                jobName,
                getPrintResult()
        );
    }

    public void printHtml(String html, String jobName) {
        DocumentPrinter.printHtml(
                MainActivity.this,
                html,
                jobName,
                getPrintResult()
        );
    }

    /**
     * Does nothing until the web view exists; otherwise the current page is printed from the live
     * web view.
     */
    public void printCurrentPage(String jobName) {
        if (webViewFragment == null || webViewFragment.webView == null) {
            return;
        }

        DocumentPrinter.printWebView(
                MainActivity.this,
                webViewFragment.webView,
                jobName,
                getPrintResult()
        );
    }

    /**
     * Forwards each retriever event to webViewFragment; onDestroy also stops the retriever.
     */
    public void startSmsRetriever() {
        SmsRetrieverHelper.start(
                MainActivity.this,
                new SmsRetrieverHelper.OnSmsRetrieved() {
                    @Override
                    public void onStarted() {
                        webViewFragment.smsRetrieverStarted();
                    }

                    @Override
                    public void onReceived(String message, String code) {
                        webViewFragment.smsReceived(message, code);
                    }

                    @Override
                    public void onFailed(String reason) {
                        webViewFragment.smsRetrieverFailed(reason);
                    }
                }
        );
    }

    public void stopSmsRetriever() {
        SmsRetrieverHelper.stop(MainActivity.this);
    }

    public void showToast(String message, boolean longDuration) {
        DeviceHelper.showToast(
                MainActivity.this,
                message,
                longDuration
        );
    }

    /**
     * A cancel or missing URI clears the pending source and reports cancelled. Otherwise the
     * pending values are copied and the source is cleared before the write starts, so a later save
     * starts fresh. The file is then written to the chosen URI.
     */
    private void onSaveLocationPicked(int resultCode, Intent data) {
        Uri uri = data == null ? null : data.getData();

        if (resultCode != Activity.RESULT_OK || uri == null) {
            pendingSaveSource = "";
            webViewFragment.fileSaveFailed("cancelled");

            return;
        }

        String source = pendingSaveSource;
        String suggestedName = pendingSaveFileName;

        pendingSaveSource = "";

        FileActionHelper.writeToUri(
                MainActivity.this,
                uri,
                source,
                suggestedName,
                new FileActionHelper.OnFileSaved() {
                    @Override
                    public void onSaved(String fileName) {
                        webViewFragment.fileSaved(fileName);
                    }

                    @Override
                    public void onFailed(String reason) {
                        webViewFragment.fileSaveFailed(reason);
                    }
                }
        );
    }

    /**
     * Runs on the UI thread and uses the web view when it exists, otherwise the placeholder, so
     * there is always a view for the feedback.
     */
    public void hapticFeedback(String type) {
        runOnUiThread(() -> {
            View view = webViewFragment == null ? null : webViewFragment.webView;

            DeviceHelper.hapticFeedback(view == null ? placeHolder : view, type);
        });
    }
}
