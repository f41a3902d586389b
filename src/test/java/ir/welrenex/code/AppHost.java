package ir.welrenex.code;

import static org.robolectric.Shadows.shadowOf;

import androidx.fragment.app.Fragment;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.ApiServer;

/**
 * The README's start: runs MainActivity as the launcher starts it, with the backend stand-in
 * running, for -Dhost.seconds of app time (20 by default), and prints what the app did: the
 * screens shown, each URL the WebView loaded and each request the backend got.
 * Not part of the test run (surefire excludes it); start it with -Dtest=AppHost.
 */
public class AppHost extends AppTestBase {

    @Test
    public void run() {
        long seconds = Long.getLong("host.seconds", 20);
        System.out.println("[host] backend stand-in on " + server.baseUrl());
        startApp();
        String screens = "";
        String url = null;
        int requestsShown = 0;
        for (long tenths = 0; tenths < seconds * 10; tenths++) {
            runFor(Duration.ofMillis(100));
            List<String> visible = new ArrayList<>();
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (fragment.isVisible()) {
                    visible.add(fragment.getClass().getSimpleName());
                }
            }
            if (!visible.toString().equals(screens)) {
                screens = visible.toString();
                System.out.println("[host] " + tenths / 10.0 + " s: screen " + screens);
            }
            String loaded = activity.webViewFragment.webView == null ? null
                    : shadowOf(activity.webViewFragment.webView).getLastLoadedUrl();
            if (loaded != null && !loaded.equals(url)) {
                url = loaded;
                System.out.println("[host] " + tenths / 10.0 + " s: WebView loaded " + url);
            }
            List<ApiServer.Request> requests = server.requests();
            for (; requestsShown < requests.size(); requestsShown++) {
                ApiServer.Request request = requests.get(requestsShown);
                System.out.println("[host] " + tenths / 10.0 + " s: backend got " + request.method() + " "
                        + request.path() + " " + request.body());
            }
        }
        System.out.println("[host] stopped after " + seconds + " s");
    }
}
