/*
 * Checks the cold start: MainActivity shows the splash fragment first, then swaps it for the
 * WebView fragment loading AppBaseUrl, and registers the install with the backend. The
 * registration is a POST whose JSON body carries the build's version code and name, an install
 * source of "direct", the activity's unique id as DeviceUniqueKey and a non-empty device name.
 */
package ir.welrenex.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.time.Duration;

import backend.ApiServer;

public class StartTest extends AppTestBase {

    @Test
    public void showsSplashThenWebViewOnAppUrlAndRegistersInstall() {
        startApp();
        assertTrue(activity.splashFragment.isVisible());

        waitFor("the WebView fragment", Duration.ofSeconds(10),
                () -> activity.webViewFragment.isVisible() && activity.splashFragment.isHidden());
        assertEquals(MainActivity.AppBaseUrl, shadowOf(activity.webViewFragment.webView).getLastLoadedUrl());

        // Registration runs in the background after startup, so the test polls the server for up
        // to fifteen seconds.
        waitFor("ApplicationInstall/Create", Duration.ofSeconds(15),
                () -> !server.requests("ApplicationInstall/Create").isEmpty());
        ApiServer.Request create = server.requests("ApplicationInstall/Create").get(0);
        assertEquals("POST", create.method());
        JsonObject body = JsonParser.parseString(create.body()).getAsJsonObject();
        assertEquals(30, body.get("ApkVersionCode").getAsInt());
        assertEquals("2.0.10", body.get("ApkVersionName").getAsString());
        assertEquals("direct", body.get("InstallSource").getAsString());
        assertEquals(activity.getUniqueId(), body.get("DeviceUniqueKey").getAsString());
        assertFalse(body.get("DeviceName").getAsString().isEmpty());
    }
}
