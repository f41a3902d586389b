/*
 * Gives the sync tests their shared access on top of AppTestBase: the app's "MyPref" preferences
 * and Room queries run off the main thread. It also provides waits for the install registration or
 * for a request path, a full restart, the page's JavaScript interface and a fake Play Store
 * referrer service. Before each test ANDROID_ID gets a fixed value, which SyncTest later finds as
 * the broadcast extras' deviceId.
 */
package ir.welrenex.code;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.provider.Settings;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import backend.ApiServer;
import ir.welrenex.code.jsInterfaces.JavaScriptInterface;

/** What the sync tests share: the app's preferences, its database, requests and restarts. */
public abstract class SyncTestBase extends AppTestBase {

    /**
     * Path prefix shared by the install endpoints; tests append the action, such as "Create" or
     * "UpdateUser".
     */
    static final String INSTALL = "/api/v1/Children/ApplicationInstall/";

    /** A device always has an ANDROID_ID; Robolectric's has none until set. */
    @Before
    public void setAndroidId() {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60708");
    }

    SharedPreferences sp() {
        // Mode 0 is MODE_PRIVATE; every key the tests seed or read lives in this file.
        return context.getSharedPreferences("MyPref", 0);
    }

    void waitRegistered() {
        // The flag turns true after a successful Create; SyncRulesTest shows it stays false while
        // Create fails.
        waitFor("install registered", Duration.ofSeconds(15), () -> sp().getBoolean("init-data-sent-key", false));
    }

    ApiServer.Request waitRequest(String path) {
        waitFor(path, Duration.ofSeconds(20), () -> !server.requests(path).isEmpty());
        // Returns the first request on the path, not the latest; tests that expect several read
        // server.requests directly.
        return server.requests(path).get(0);
    }

    static JsonObject json(ApiServer.Request request) {
        // Gson's getAsJsonObject throws if the body is not a JSON object.
        return JsonParser.parseString(request.body()).getAsJsonObject();
    }

    /** Room refuses the main thread, which is the test's: runs the query on its own thread. */
    <T> T db(Function<AppDatabase, T> query) {
        AtomicReference<T> result = new AtomicReference<>();
        Thread thread = new Thread(() -> result.set(query.apply(AppDatabase.getDatabase(context))));
        thread.start();
        try {
            // join blocks until the query thread ends, so the result is set before it is read.
            thread.join();
        } catch (InterruptedException e) {
            // An interrupt while waiting fails the test instead of returning a missing result.
            throw new AssertionError(e);
        }
        return result.get();
    }

    /** Starts the app again; SplashFragment needs its context 5 s after it starts, so not sooner. */
    void restart() {
        runFor(Duration.ofSeconds(5));
        controller.pause().stop().destroy();
        startApp();
    }

    JavaScriptInterface js() {
        return activity.webViewFragment.jsInterface;
    }

    /** Play Store's referrer service, as the real InstallReferrerClient binds it. */
    static void installPlayStore(android.content.Context context, boolean bindable) {
        ComponentName service = new ComponentName("com.android.vending",
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        PackageInfo play = new PackageInfo();
        play.packageName = service.getPackageName();
        play.versionCode = 90000000;
        // The package, the service and its intent filter together let the bind action resolve to
        // Play Store.
        shadowOf(context.getPackageManager()).installPackage(play);
        shadowOf(context.getPackageManager()).addServiceIfNotPresent(service);
        String action = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";
        shadowOf(context.getPackageManager()).addIntentFilterForService(service, new IntentFilter(action));
        if (!bindable) {
            // When unbindable, the service resolves but binding fails, which SyncRulesTest sees as
            // the service being unavailable.
            shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(action);
            return;
        }
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(service,
                new IGetInstallReferrerService.Stub() {
                    @Override
                    public Bundle c(Bundle request) {
                        Bundle answer = new Bundle();
                        // The referrer echoes the package_name the caller sent, so tests can check
                        // that the app asked with its own package.
                        answer.putString("install_referrer", "utm_source=play&utm_campaign=" + request.getString("package_name"));
                        answer.putLong("referrer_click_timestamp_seconds", 1700000000L);
                        answer.putString("install_version", "2.0.10");
                        return answer;
                    }
                });
    }
}
