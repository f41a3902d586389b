/*
 * Follows each backend sync job end to end against the fake server: install create and update, the
 * push token, the JWT and logout, the Metrix campaign, the Play referrer, the referrer broadcast
 * and deep-link clicks. Each test seeds preferences, the Room database or fake system state, then
 * launches the app. It waits for the request, checks its method and JSON body, and then waits for
 * the flag or table change that follows a success. The device key stored under
 * device-unique-identifier-key links the jobs, since the request bodies here carry it back.
 */
package ir.welrenex.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.time.Duration;
import java.util.List;

import backend.ApiServer;
import ir.metrix.AttributionData;
import ir.metrix.AttributionStatus;
import ir.metrix.Metrix;
import ir.metrix.webbridge.MetrixBridge;
import ir.welrenex.code.persistence.DeepLinkClickModel;
import ir.welrenex.code.persistence.NotificationModel;

/** The backend sync jobs, the deep-link click's sync among them, each from its own start. */
public class SyncTest extends SyncTestBase {

    @Test
    public void installIsCreatedThenUpdatedOnlyWhenItsDataChanged() {
        startApp();
        waitRegistered();
        ApiServer.Request create = server.requests(INSTALL + "Create").get(0);
        assertEquals("POST", create.method());
        JsonObject body = json(create);
        assertEquals(Build.VERSION.SDK_INT, body.get("AndroidVersion").getAsInt());
        // No install source is set up here, and the app reports it as "direct".
        assertEquals("direct", body.get("InstallSource").getAsString());
        String key = sp().getString("device-unique-identifier-key", null);
        // The fake server files the install under the device key the app stored.
        assertNotNull(server.install(key));
        // The stored snapshot is exactly the sent body, and later launches compare against it.
        assertEquals(body, JsonParser.parseString(sp().getString("application-install-data-key", "")));

        restart();
        // Eight seconds after a restart with unchanged data, neither a second Create nor an Update
        // has been sent.
        runFor(Duration.ofSeconds(8));
        assertEquals(1, server.requests(INSTALL + "Create").size());
        assertTrue(server.requests(INSTALL + "Update").isEmpty());

        // 1.9.0 differs from the app's own 2.0.10, so the next launch sees a change and sends
        // Update with the real value.
        body.addProperty("ApkVersionName", "1.9.0");
        sp().edit().putString("application-install-data-key", body.toString()).commit();
        restart();
        ApiServer.Request update = waitRequest(INSTALL + "Update");
        assertEquals("PUT", update.method());
        assertEquals("2.0.10", json(update).get("ApkVersionName").getAsString());
        assertEquals(key, json(update).get("DeviceUniqueKey").getAsString());
        // The quotes make this match the JSON string value "2.0.10" itself.
        waitFor("new snapshot", Duration.ofSeconds(5),
                () -> sp().getString("application-install-data-key", "").contains("\"2.0.10\""));
    }

    @Test
    public void storedUnsentPushTokenIsSentOnceInstallIsRegistered() {
        // The token is stored but flagged unsent, as if the app had not yet delivered it.
        sp().edit().putString("Token", "fcm-token-1").putBoolean("TokenSentToServer", false).commit();
        startApp();
        ApiServer.Request request = waitRequest(INSTALL + "UpdateFirebaseToken");
        // This is already true when the token request is seen, so the token waits for the install
        // to be registered.
        assertTrue(sp().getBoolean("init-data-sent-key", false));
        assertEquals("PUT", request.method());
        // Unlike the install bodies, the token body uses lower-case field names.
        assertEquals("fcm-token-1", json(request).get("token").getAsString());
        assertEquals(sp().getString("device-unique-identifier-key", null), json(request).get("deviceUniqueKey").getAsString());
        waitFor("TokenSentToServer", Duration.ofSeconds(5), () -> sp().getBoolean("TokenSentToServer", false));
    }

    @Test
    public void launchWithTokenAlreadyHeldByFirebaseSendsItToMetrixAndBackend() throws Exception {
        // Where Firebase Messaging keeps the token it got on an earlier launch.
        new File(context.getNoBackupFilesDir(), "com.google.android.gms.appid-no-backup").createNewFile();
        JSONObject held = new JSONObject().put("token", "fcm-held").put("appVersion", "30")
                .put("timestamp", System.currentTimeMillis());
        context.getSharedPreferences("com.google.android.gms.appid", 0).edit()
                .putString("|T|" + context.getString(R.string.gcm_defaultSenderId) + "|*", held.toString()).commit();
        startApp();
        // The token is checked only once the web page is up, after which the Metrix bridge must
        // hold a setPushToken call with it.
        waitFor("web page", Duration.ofSeconds(10), () -> activity.webViewFragment.isVisible());
        assertEquals(MainActivity.AppBaseUrl, shadowOf(activity.webViewFragment.webView).getLastLoadedUrl());
        assertTrue(MetrixBridge.getDefaultInstance().calls.contains("setPushToken(fcm-held)"));
        // The held token also reaches the backend, though no Token preference was seeded in this
        // test.
        assertEquals("fcm-held", json(waitRequest(INSTALL + "UpdateFirebaseToken")).get("token").getAsString());
    }

    @Test
    public void jwtIsSentAsBearerAndStoredThenLogoutClearsKeysAndTables() {
        sp().edit().putString("Token", "fcm-token-2").putString("AuthToken", "fis-auth").commit();
        // One click and one already-synced notification, so logout has rows to clear in both
        // tables.
        db(d -> {
            DeepLinkClickModel click = new DeepLinkClickModel();
            click.Link = "https://link.sample.example/x";
            d.deepLinkClicks().insert(click);
            NotificationModel notification = new NotificationModel();
            notification.NotificationId = 7;
            notification.SyncedAt = System.currentTimeMillis();
            d.notifications().insert(notification);
            return null;
        });
        startApp();
        waitRegistered();
        // Setting the JWT from the page is what triggers UpdateUser.
        js().setJwtToken("jwt-abc");
        ApiServer.Request request = waitRequest(INSTALL + "UpdateUser");
        assertEquals("PUT", request.method());
        // The JWT goes in the Authorization header as a Bearer token.
        assertEquals("Bearer jwt-abc", request.authorization());
        waitFor("jwt stored", Duration.ofSeconds(5), () -> "jwt-abc".equals(sp().getString("jwt-token-key", null)));
        assertEquals(sp().getString("device-unique-identifier-key", null), js().getUniqueId());
        assertEquals("fcm-token-2", js().getToken());
        assertEquals("fis-auth", js().getAuthToken());
        // The notification row is still there after launch and registration.
        assertEquals(1, (int) db(d -> d.notifications().listAll().size()));

        js().logout();
        // With a default of null, the empty string proves the JWT key was overwritten, not
        // removed, unlike the three keys below.
        assertEquals("", sp().getString("jwt-token-key", null));
        for (String key : List.of("init-data-sent-key", "device-unique-identifier-key", "application-install-data-key")) {
            assertFalse(key, sp().contains(key));
        }
        // Clearing the tables finishes after logout returns, so the test waits for it.
        waitFor("tables cleared", Duration.ofSeconds(5),
                () -> db(d -> d.deepLinkClicks().list().isEmpty() && d.notifications().listAll().isEmpty()));
    }

    @Test
    public void metrixAttributionIsStoredAndSentToUpdateCampaign() {
        startApp();
        // AttributionStatus.values()[0] only supplies some status; no test checks it.
        Metrix.deliverAttribution(new AttributionData("ad-1", "set-1", "spring", "network-1", "sub-1",
                "tracker-1", AttributionStatus.values()[0]));
        // Read at once without waiting, so the attribution is stored while deliverAttribution
        // runs.
        JsonObject stored = JsonParser.parseString(sp().getString("campaign-data-key", "")).getAsJsonObject();
        assertEquals("spring", stored.get("campaign").getAsString());
        assertEquals(stored.toString(), js().getCampaignData());
        // Both interface getters return the same stored JSON.
        assertEquals(stored.toString(), js().getMetrixCampaignData());

        ApiServer.Request request = waitRequest(INSTALL + "UpdateCampaign");
        assertEquals("PUT", request.method());
        JsonObject body = json(request);
        // The body renames the attribution fields; the tracker and the network become trackerToken
        // and adsNetwork.
        assertEquals("tracker-1", body.get("trackerToken").getAsString());
        assertEquals("network-1", body.get("adsNetwork").getAsString());
        assertEquals(sp().getString("device-unique-identifier-key", null), body.get("deviceUniqueKey").getAsString());
        waitFor("campaign synced", Duration.ofSeconds(5), () -> sp().getBoolean("campaign-data-synced-key", false));
    }

    @Test
    public void playInstallReferrerIsStoredAndSentToUpdateGoogleReferrerData() {
        // Bindable service: its stub answers with a referrer built from the package name the app
        // sends.
        installPlayStore(context, true);
        startApp();
        ApiServer.Request request = waitRequest(INSTALL + "UpdateGoogleReferrerData");
        JsonObject body = json(request);
        assertTrue(body.get("IsServiceAvailable").getAsBoolean());
        assertTrue(body.get("IsSupported").getAsBoolean());
        // Data is a JSON string inside the body, so it is parsed a second time.
        JsonObject data = JsonParser.parseString(body.get("Data").getAsString()).getAsJsonObject();
        // The campaign part equals the app's package name, which the stub copies from the request,
        // so the app asked with its own package name.
        assertEquals("utm_source=play&utm_campaign=ir.welrenex.code", data.get("referrerUrl").getAsString());
        assertEquals(1700000000L, data.get("referrerClickTimestampSeconds").getAsLong());
        // The page gets the same stored string through getGoogleCampaignData.
        assertEquals(body.get("Data").getAsString(), js().getGoogleCampaignData());
        waitFor("referrer synced", Duration.ofSeconds(5), () -> sp().getBoolean("GoogleReferralDataSyncedKey", false));
    }

    @Test
    public void installReferrerBroadcastIsStoredAndSentAndCampaignReceiverKeepsExtras() throws Exception {
        // The system's record of who installed the app, which a device always has.
        shadowOf(context.getPackageManager()).setInstallSourceInfo(context.getPackageName(), null, "com.android.vending");
        startApp();
        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(context.getPackageName()).putExtra("referrer", "utm_source=broadcast"));
        // 200 ms of clock lets the receiver store the payload before it is read.
        runFor(Duration.ofMillis(200));
        JsonObject stored = JsonParser.parseString(sp().getString("BroadCastReceiverKey", "")).getAsJsonObject();
        assertEquals("com.android.vending.INSTALL_REFERRER", stored.get("action").getAsString());
        assertEquals("utm_source=broadcast", stored.get("referrer").getAsString());
        JSONObject extras = new JSONObject(sp().getString("Campaign_Receiver_Extras", "{}"));
        assertEquals("utm_source=broadcast", extras.getString("referrer"));
        assertEquals("com.android.vending", extras.getString("installingPackageName"));
        // This is the value SyncTestBase puts in ANDROID_ID, so deviceId comes from there.
        assertEquals("a1b2c3d4e5f60708", extras.getString("deviceId"));
        // installDate has the form year/month/day hour:minute:second, each part zero-padded
        // digits.
        assertTrue(extras.getString("installDate").matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(extras.has("updateDate"));

        ApiServer.Request request = waitRequest(INSTALL + "UpdateBroadcastReferrerData");
        // Data is sent as the stored string itself, unparsed.
        assertEquals(sp().getString("BroadCastReceiverKey", ""), json(request).get("Data").getAsString());
        assertEquals(sp().getString("device-unique-identifier-key", null), json(request).get("DeviceUniqueKey").getAsString());
        waitFor("broadcast synced", Duration.ofSeconds(5), () -> sp().getBoolean("BroadCastReceiverSyncedKey", false));
    }

    @Test
    public void deepLinkClickIsStoredSyncedThenDeleted() {
        String link = "https://link.sample.example/offer?id=7";
        long before = System.currentTimeMillis();
        // Launching with a VIEW intent for a link records a click.
        startApp(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        // The row exists before the sync request and is deleted once the server accepts it.
        waitFor("click stored", Duration.ofSeconds(2), () -> db(d -> d.deepLinkClicks().list().size()) == 1);
        ApiServer.Request request = waitRequest("/DeepLinkClick/Sync");
        assertEquals("POST", request.method());
        JsonObject body = json(request);
        assertEquals(link, body.get("Link").getAsString());
        // ClientId is generated by the app, so only its presence is checked.
        assertFalse(body.get("ClientId").getAsString().isEmpty());
        // ClickedAt is in milliseconds on the same clock as before.
        assertTrue(body.get("ClickedAt").getAsLong() >= before);
        assertEquals(sp().getString("device-unique-identifier-key", null), body.get("DeviceUniqueKey").getAsString());
        waitFor("click deleted", Duration.ofSeconds(5), () -> db(d -> d.deepLinkClicks().list().isEmpty()));

        // A link that reaches the running activity follows the same store, sync and delete path.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link + "&again")));
        waitFor("second click synced", Duration.ofSeconds(5), () -> server.deepLinkClicks().size() == 2);
        assertEquals(link + "&again", server.deepLinkClicks().get(1).get("Link").getAsString());
        waitFor("second click deleted", Duration.ofSeconds(5), () -> db(d -> d.deepLinkClicks().list().isEmpty()));

        // Three stored clicks fail: the next pass resends the three once.
        server.failWith("/DeepLinkClick/Sync", 500);
        int sent = server.requests("/DeepLinkClick/Sync").size();
        // Only two rows are inserted directly; the third comes from the intent below.
        for (int i = 0; i < 2; i++) {
            DeepLinkClickModel click = new DeepLinkClickModel();
            click.Link = link + "&stored=" + i;
            db(d -> { d.deepLinkClicks().insert(click); return null; });
        }
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link + "&third")));
        // The intent's sync also picks up the two stored rows, so one pass sends all three.
        waitFor("three failed clicks", Duration.ofSeconds(5), () -> server.requests("/DeepLinkClick/Sync").size() == sent + 3);
        waitFor("a retry pass", Duration.ofSeconds(8), () -> server.requests("/DeepLinkClick/Sync").size() >= sent + 6);
        runFor(Duration.ofSeconds(1));
        // Exactly six after one more second means each failed click was sent once more and no
        // further pass has followed yet.
        assertEquals(sent + 6, server.requests("/DeepLinkClick/Sync").size());
    }
}
