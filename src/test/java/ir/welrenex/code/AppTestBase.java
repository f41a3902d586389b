package ir.welrenex.code;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;


import com.google.firebase.FirebaseApp;
import com.google.firebase.sessions.SessionLifecycleService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.ApiServer;
import ir.metrix.webbridge.MetrixBridge;
import ir.welrenex.code.jsInterfaces.JavaScriptInterface;
import ir.welrenex.code.network.FincaApiService;

/**
 * The host's part for tests: the backend stand-in on loopback with the API setting pointed at it,
 * Firebase started as FirebaseInitProvider would, and MainActivity started as the launcher does.
 * Time on the main looper advances only through runFor/waitFor, which also let the network threads run.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {
    // Firebase work left running by an earlier test throws after Robolectric's reset; Crashlytics' handler then System.exits.
    static {
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> error.printStackTrace());
    }

    protected ApiServer server;
    protected Context context;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    private static final List<Object> earlierDatabases = new ArrayList<>();

    @Before
    public void startHost() throws ClassNotFoundException {
        // Retrofit answers on Android's main thread only when it sees Android's VM name.
        String vmName = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        Class.forName("retrofit2.Platform");
        System.setProperty("java.vm.name", vmName);
        server = ApiServer.start();
        System.setProperty("welrenex.api.url", server.baseUrl());
        FincaApiService.clearToken();
        context = RuntimeEnvironment.getApplication();
        // Android binds Firebase Sessions' client to its manifest service; Robolectric would hand it a null binder.
        IBinder sessions = Robolectric.buildService(SessionLifecycleService.class).create().get().onBind(new Intent());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, SessionLifecycleService.class), sessions);
        FirebaseApp.initializeApp(context);
        MetrixBridge.getDefaultInstance().calls.clear();
    }

    @After
    public void stopHost() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // The next test is a new process: its app starts its own database and Firebase. The
        // database is left open (and kept), as the threads this test's app started may still use it.
        Field field = AppDatabase.class.getDeclaredField("instance");
        field.setAccessible(true);
        earlierDatabases.add(field.get(null));
        field.set(null, null);
        FirebaseApp.clearInstancesForTest();
        for (String[] reset : new String[][]{{"com.google.firebase.messaging.TopicsStore", "clearCaches"},
                {"com.google.firebase.messaging.FirebaseMessaging", "clearStoreForTest"}}) {
            Method method = Class.forName(reset[0]).getDeclaredMethod(reset[1]);
            method.setAccessible(true);
            method.invoke(null);
        }
        server.stop();
    }

    protected MainActivity startApp() {
        return startApp(new Intent(context, MainActivity.class));
    }

    protected MainActivity startApp(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    /** The bridge the WebView registered for the page, as the page calls it. */
    protected JavaScriptInterface pageInterface() {
        return (JavaScriptInterface) shadowOf(activity.webViewFragment.webView).getJavascriptInterface("JSInterface");
    }

    /** Advances the main looper by the given time in small steps while the other threads run. */
    protected void runFor(Duration duration) {
        for (long done = 0; done < duration.toMillis(); done += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep(5);
        }
    }

    /** Runs the app until the condition holds; fails after the given app time. */
    protected void waitFor(String what, Duration limit, BooleanSupplier condition) {
        for (long done = 0; !condition.getAsBoolean(); done += 100) {
            if (done > limit.toMillis()) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep(20);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
