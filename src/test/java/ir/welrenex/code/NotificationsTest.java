/*
 * End-to-end tests of the push path. A message reaches MyFirebaseMessagingService, a notification
 * is posted on the default channel with a tap intent into MainActivity, and a row is stored in the
 * Room database and synced to the backend that AppTestBase's server records. Taps, token
 * refreshes, the sync worker run directly, topic subscriptions and the notification permission
 * flow are covered the same way. The static helpers are shared with NotificationRulesTest: they
 * run app entry points on a background thread and block until done, and they read the preferences
 * and rows the app writes.
 */
package ir.welrenex.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.testing.TestListenableWorkerBuilder;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import backend.ApiServer;
import ir.welrenex.code.jsInterfaces.JavaScriptInterface;
import ir.welrenex.code.persistence.NotificationModel;
import ir.welrenex.code.services.MyFirebaseMessagingService;
import ir.welrenex.code.services.NotificationSyncWorkManager;

/** Push messages, taps, tokens, the sync worker, topics and the channel. */
public class NotificationsTest extends AppTestBase {
    /**
     * The createdAt sent in DATA, which the tests expect back as the posted notification's when.
     */
    static final long CREATED = 1700000000000L;
    /**
     * Values are strings, as FCM data values are. notificationId 7 becomes the posted
     * notification's id, which posted() looks up.
     */
    static final Map<String, String> DATA = Map.of("notificationId", "7", "notificationSummaryId", "8",
            "headerId", "9", "topic", "news", "analyticsLabel", "label", "title", "Hello", "body", "World",
            "createdAt", String.valueOf(CREATED), "url", "https://app.sample.example/offer");

    /**
     * Wraps the data in a Bundle-built RemoteMessage the way FCM delivers it. The "from" key names
     * the news topic as sender, and a data key of the same name would replace it.
     */
    static RemoteMessage message(Map<String, String> data) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "/topics/news");
        data.forEach(bundle::putString);
        return new RemoteMessage(bundle);
    }

    /**
     * create() runs the service's onCreate, so it is ready before onMessageReceived or onNewToken
     * is called.
     */
    static MyFirebaseMessagingService service() {
        return Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    /**
     * This is the preference file the app keeps its keys in, such as
     * "device-unique-identifier-key", "Token" and "jwt-token-key", so tests can seed and read
     * them.
     */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
    }

    /** Runs on a background thread and waits, as FCM and WorkManager call the app. */
    static <T> T background(Callable<T> call) {
        try {
            // A fresh single-thread executor runs each call, and get() blocks until it finishes.
            // Any exception becomes an AssertionError, so the test fails with its cause.
            return Executors.newSingleThreadExecutor().submit(call).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns once onMessageReceived returns. Work it starts asynchronously, such as the sync, may
     * still be running, so tests poll the server.
     */
    static void receive(MyFirebaseMessagingService service, Map<String, String> data) {
        background(() -> {
            service.onMessageReceived(message(data));
            return null;
        });
    }

    /**
     * Reads every row through the app's own DAO, off the main thread like the other database calls
     * here.
     */
    static List<NotificationModel> rows(Context context) {
        return background(() -> AppDatabase.getDatabase(context).notifications().listAll());
    }

    /**
     * Looks up a posted notification by its id in Robolectric's shadow of NotificationManager.
     */
    static Notification posted(Context context, int id) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        return shadowOf(manager).getNotification(id);
    }

    /**
     * Starts the app and waits until it marks the install as sent, then returns the device key it
     * stored, which the server uses to find the install record.
     */
    private String registerInstall() {
        startApp();
        waitFor("install registered", Duration.ofSeconds(20),
                () -> prefs(context).getBoolean("init-data-sent-key", false));
        return prefs(context).getString("device-unique-identifier-key", null);
    }

    @Test
    public void messagePostsNotificationStoresRowAndSyncsIt() {
        // Seeds the device key that the sync body sends as DeviceUniqueKey.
        prefs(context).edit().putString("device-unique-identifier-key", "device-1").commit();
        receive(service(), DATA);

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // After the message is received, the default channel exists.
        assertNotNull(manager.getNotificationChannel("default_channel"));
        Notification notification = posted(context, 7);
        assertEquals("default_channel", notification.getChannelId());
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("World", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(CREATED, notification.when);
        // The saved Intent behind the PendingIntent is what a tap delivers to MainActivity.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://app.sample.example/offer", tap.getStringExtra("url"));
        // The id rides along as a string extra, which the tap test below relies on to stamp
        // ClickedAt.
        assertEquals("7", tap.getStringExtra("notificationId"));

        // The sync runs asynchronously, so the test polls the server rather than asserting at
        // once.
        waitFor("Notification/Sync", Duration.ofSeconds(20), () -> !server.notifications().isEmpty());
        JsonObject synced = server.notifications().get(0);
        assertEquals("device-1", synced.get("DeviceUniqueKey").getAsString());
        assertEquals(7, synced.get("NotificationId").getAsInt());
        assertEquals(8, synced.get("NotificationSummaryId").getAsInt());
        assertEquals(9, synced.get("HeaderId").getAsInt());
        assertEquals("news", synced.get("Topic").getAsString());
        assertEquals("label", synced.get("AnalyticsLabel").getAsString());
        // Unclicked rows stay, stamped as synced, until five days have passed.
        waitFor("row stamped", Duration.ofSeconds(5), () -> rows(context).get(0).SyncedAt > 0);
        assertEquals(1, rows(context).size());
    }

    @Test
    public void tapStampsClickedAtSyncsAndOpensUrl() {
        receive(service(), DATA);
        Intent tap = shadowOf(posted(context, 7).contentIntent).getSavedIntent();

        // Launching MainActivity with the tap intent stamps ClickedAt on row 7, syncs it and loads
        // the url in the WebView.
        startApp(tap);
        waitFor("clicked row synced", Duration.ofSeconds(20), () -> !server.notifications().isEmpty());
        JsonObject synced = server.notifications().get(0);
        assertEquals(7, synced.get("NotificationId").getAsInt());
        assertTrue(synced.get("ClickedAt").getAsLong() > 0);
        // Clicked and then synced: the row is removed.
        waitFor("row removed", Duration.ofSeconds(5), () -> rows(context).isEmpty());
        // The WebView is created later by its fragment, so the url check waits for it.
        waitFor("WebView", Duration.ofSeconds(10), () -> activity.webViewFragment.webView != null);
        assertEquals("https://app.sample.example/offer",
                shadowOf(activity.webViewFragment.webView).getLastLoadedUrl());

        // A tap while the app runs arrives through onNewIntent.
        receive(service(), Map.of("notificationId", "11", "title", "Next", "url", "https://app.sample.example/next"));
        // The new row must first be synced unclicked, so that the tap afterwards counts as a click
        // after the sync and makes the row due again.
        waitFor("row synced unclicked", Duration.ofSeconds(10),
                () -> rows(context).size() == 1 && rows(context).get(0).SyncedAt > 0);
        // newIntent delivers the tap to the already running activity.
        controller.newIntent(shadowOf(posted(context, 11).contentIntent).getSavedIntent());
        waitFor("clicked row resynced", Duration.ofSeconds(20), () -> server.notifications().stream()
                .anyMatch(n -> n.get("NotificationId").getAsInt() == 11 && n.get("ClickedAt").getAsLong() > 0));
        waitFor("row removed", Duration.ofSeconds(5), () -> rows(context).isEmpty());
        assertEquals("https://app.sample.example/next",
                shadowOf(activity.webViewFragment.webView).getLastLoadedUrl());
    }

    @Test
    public void newTokenIsStoredAndSentOnce() {
        // registerInstall provides an install record on the server for the token to be saved
        // against.
        String deviceKey = registerInstall();
        // The JWT that the token update must send as a Bearer header.
        prefs(context).edit().putString("jwt-token-key", "jwt-1").commit();
        MyFirebaseMessagingService service = service();
        service.onNewToken("token-1");
        assertEquals("token-1", prefs(context).getString("Token", null));
        // Read right after onNewToken: the token is stored at once and marked unsent while the
        // update runs in the background.
        assertFalse(prefs(context).getBoolean("TokenSentToServer", true));
        waitFor("token stored", Duration.ofSeconds(5), () -> server.install(deviceKey).has("token"));
        ApiServer.Request request = server.requests("UpdateFirebaseToken").get(0);
        assertEquals("Bearer jwt-1", request.authorization());
        assertEquals("token-1", server.install(deviceKey).get("token").getAsString());

        // The same token again is not resent.
        service.onNewToken("token-1");
        // A repeat of the stored token sends nothing; the short run gives any stray request time
        // to appear before counting.
        runFor(Duration.ofSeconds(2));
        assertEquals(1, server.requests("UpdateFirebaseToken").size());
    }

    @Test
    public void workerStoresRowAndSyncs() throws Exception {
        // Seeds the device key for the sync body.
        prefs(context).edit().putString("device-unique-identifier-key", "device-2").commit();
        Data.Builder input = new Data.Builder();
        // The worker reads the same keys from its input Data as the service reads from a message.
        DATA.forEach(input::putString);
        NotificationSyncWorkManager worker = TestListenableWorkerBuilder
                .from(context, NotificationSyncWorkManager.class).setInputData(input.build()).build();

        // doWork runs on a background thread, as WorkManager calls it, and must return success.
        assertEquals(ListenableWorker.Result.success(), background(worker::doWork));
        waitFor("Notification/Sync", Duration.ofSeconds(20), () -> !server.notifications().isEmpty());
        JsonObject synced = server.notifications().get(0);
        assertEquals("device-2", synced.get("DeviceUniqueKey").getAsString());
        assertEquals(7, synced.get("NotificationId").getAsInt());
        assertEquals("news", synced.get("Topic").getAsString());
        waitFor("row stamped", Duration.ofSeconds(5), () -> rows(context).get(0).SyncedAt > 0);
    }

    @Test
    public void topicsAndNotificationChannel() {
        startApp();
        JavaScriptInterface js = pageInterface();
        js.registerToTopic("sports");
        js.unRegisterFromTopic("weather");
        SharedPreferences topics = context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
        // Topic changes are queued by the Firebase messaging library in its own preferences, so
        // the test waits until the queue names both topics.
        waitFor("topic operations queued", Duration.ofSeconds(5), () -> {
            String queue = topics.getString("topic_operation_queue", "");
            return queue.contains("S!sports") && queue.contains("U!weather");
        });

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Asks for POST_NOTIFICATIONS; the short run lets the request reach the activity.
        js.initNotificationChannel("Notifications are off");
        runFor(Duration.ofMillis(200));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // A denial shows the message passed in from the page as a toast and leaves no channel.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Notifications are off", ShadowToast.getTextOfLatestToast());
        assertEquals(null, manager.getNotificationChannel("default_channel"));

        // Granting the same request creates the default channel.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(manager.getNotificationChannel("default_channel"));
    }
}
