/*
 * Checks the notification rules against the app's own classes. It covers which row fields make a
 * stored notification due for sync or count as synced, how a message's createdAt becomes the
 * posted notification's time, which messages are dropped or stored, and how one sync run splits
 * the stored rows. Tests drive MyFirebaseMessagingService through the static helpers of
 * NotificationsTest. They read results from Robolectric's notification shadow and the Room rows,
 * and watch the backend through the server fixture of AppTestBase.
 */
package ir.welrenex.code;

import static ir.welrenex.code.NotificationsTest.background;
import static ir.welrenex.code.NotificationsTest.posted;
import static ir.welrenex.code.NotificationsTest.prefs;
import static ir.welrenex.code.NotificationsTest.receive;
import static ir.welrenex.code.NotificationsTest.rows;
import static ir.welrenex.code.NotificationsTest.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import ir.welrenex.code.persistence.NotificationModel;
import ir.welrenex.code.services.MyFirebaseMessagingService;

/** The rules the push notification jobs rest on: the sync window, the shown time, the hidden and id rules, the sync split. */
public class NotificationRulesTest extends AppTestBase {
    /**
     * Milliseconds in one day (24 × 60 × 60 × 1000), used to place timestamps relative to now.
     */
    static final long DAY = 86_400_000L;

    /**
     * Builds an unsaved row with the given click and sync times, where zero means never. The
     * NotificationId of 1 is overwritten by tests that store several rows together.
     */
    static NotificationModel row(long clickedAt, long syncedAt) {
        NotificationModel row = new NotificationModel();
        row.NotificationId = 1;
        row.ClickedAt = clickedAt;
        row.SyncedAt = syncedAt;
        return row;
    }

    @Test
    public void syncedAndDueAcrossTheFiveDayWindow() {
        // Both checks are judged against the current clock, so every timestamp here is an offset
        // from this one reading.
        long now = System.currentTimeMillis();
        NotificationModel fresh = row(0, 0);
        // A row that was never synced is due, and it does not count as synced.
        assertTrue(fresh.shouldSync());
        assertFalse(fresh.isSynced());
        // A row synced four days ago without a click is not due again, yet it is not counted as
        // synced either, so the window edge lies between four and six days.
        NotificationModel syncedFourDaysAgo = row(0, now - 4 * DAY);
        assertFalse(syncedFourDaysAgo.shouldSync());
        assertFalse(syncedFourDaysAgo.isSynced());
        NotificationModel syncedSixDaysAgo = row(0, now - 6 * DAY);
        assertFalse(syncedSixDaysAgo.shouldSync());
        assertTrue(syncedSixDaysAgo.isSynced());
        // A click later than the last sync makes the row due again so the click reaches the
        // server. A sync later than the click counts as synced at once, whatever its age.
        NotificationModel clickedAfterSync = row(now - 1000, now - 2000);
        assertTrue(clickedAfterSync.shouldSync());
        assertFalse(clickedAfterSync.isSynced());
        NotificationModel syncedAfterClick = row(now - 2000, now - 1000);
        assertFalse(syncedAfterClick.shouldSync());
        assertTrue(syncedAfterClick.isSynced());
    }

    @Test
    public void shownTimeIsCreatedAtOnlyWithinItsWindow() {
        MyFirebaseMessagingService service = service();
        long before = System.currentTimeMillis();
        // Five createdAt values are keyed by notification id: an old epoch value, a value padded
        // with spaces that must be trimmed, values one minute inside and one minute outside a day
        // ahead of now, and text that does not parse. The minute of margin keeps each case clear
        // of the exact one-day edge.
        Map<String, String> createdAts = Map.of("1", "1500000000000", "2", " 1700000000000 ",
                "3", String.valueOf(before + DAY - 60_000), "4", String.valueOf(before + DAY + 60_000),
                "5", "soon");
        createdAts.forEach((id, createdAt) -> receive(service,
                Map.of("notificationId", id, "title", "t", "createdAt", createdAt)));
        long after = System.currentTimeMillis();

        // Id 2 shows its trimmed value, and id 3 shows the value just under a day ahead.
        assertEquals(1700000000000L, posted(context, 2).when);
        assertEquals(before + DAY - 60_000, posted(context, 3).when);
        // Ids 1, 4 and 5 fall back to the receive time, which must lie between the clock readings
        // taken before and after the messages.
        for (int id : new int[]{1, 4, 5}) {
            long when = posted(context, id).when;
            assertTrue("notification " + id + " shows now", when >= before && when <= after);
        }
    }

    @Test
    public void hiddenMessagesAreDroppedAndOnlyIdentifiedOnesStored() {
        // With a device key set, a shown message would be synced, so the empty request list below
        // shows that the hidden message went nowhere.
        prefs(context).edit().putString("device-unique-identifier-key", "device-3").commit();
        MyFirebaseMessagingService service = service();
        NotificationManager manager = context.getSystemService(NotificationManager.class);

        // IsHidden set to "1" drops the message: nothing is posted, stored or sent.
        receive(service, Map.of("notificationId", "21", "IsHidden", "1", "title", "hidden"));
        runFor(Duration.ofSeconds(2));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        assertTrue(rows(context).isEmpty());
        assertTrue(server.requests().isEmpty());
        // The remaining messages run without a device key, and the checks below cover only what is
        // posted and stored.
        prefs(context).edit().remove("device-unique-identifier-key").commit();

        // Only the value "1" hides a message: "0" and "yes" are both posted.
        receive(service, Map.of("notificationId", "22", "IsHidden", "0", "title", "shown"));
        receive(service, Map.of("notificationId", "23", "IsHidden", "yes", "title", "shown too"));
        // A message with neither id nor topic is still posted but, as the count of four rows
        // shows, not stored. A topic alone is enough to store a row, with NotificationId 0.
        receive(service, Map.of("title", "no id, no topic"));
        receive(service, Map.of("topic", "news", "title", "topic only"));
        // A notification payload gives the title and body instead of the data keys.
        Bundle payload = new Bundle();
        // With "gcm.n.e" set, the test expects the posted title and body from the gcm.n. keys over
        // the data title, while headerId alone identifies the stored row.
        payload.putString("gcm.n.e", "1");
        payload.putString("gcm.n.title", "From notification");
        payload.putString("gcm.n.body", "Payload body");
        payload.putString("headerId", "24");
        payload.putString("title", "From data");
        background(() -> {
            service.onMessageReceived(new RemoteMessage(payload));
            return null;
        });

        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Five notifications are posted: ids 22 and 23, the unidentified message, the topic
        // message and the payload message. The hidden one is absent.
        assertEquals(5, shown.size());
        Notification last = shown.stream()
                .filter(n -> "Payload body".equals(n.extras.getString(Notification.EXTRA_TEXT))).findFirst().get();
        assertEquals("From notification", last.extras.getString(Notification.EXTRA_TITLE));
        List<NotificationModel> stored = rows(context);
        // Four rows are stored: 22, 23, the topic row and the row with HeaderId 24.
        assertEquals(4, stored.size());
        assertTrue(stored.stream().anyMatch(r -> r.NotificationId == 22));
        assertTrue(stored.stream().anyMatch(r -> r.NotificationId == 23));
        assertTrue(stored.stream().anyMatch(r -> "news".equals(r.Topic) && r.NotificationId == 0));
        assertTrue(stored.stream().anyMatch(r -> r.HeaderId == 24));
    }

    @Test
    public void syncSendsDueRowsThenRemovesClickedAndKeepsUnclicked() {
        // The sync request needs a device key, which it carries as DeviceUniqueKey.
        prefs(context).edit().putString("device-unique-identifier-key", "device-4").commit();
        long now = System.currentTimeMillis();
        // Three rows are stored: one clicked and never synced, one untouched, and one synced a day
        // ago without a click, which the window rule leaves not due.
        NotificationModel clicked = row(now - 1000, 0);
        clicked.NotificationId = 31;
        NotificationModel unclicked = row(0, 0);
        unclicked.NotificationId = 32;
        NotificationModel notDue = row(0, now - DAY);
        notDue.NotificationId = 33;
        background(() -> {
            for (NotificationModel model : List.of(clicked, unclicked, notDue)) {
                AppDatabase.getDatabase(context).notifications().insert(model);
            }
            return null;
        });

        // A message with no identifier stores nothing but still syncs the stored rows.
        receive(service(), Map.of("title", "sync"));
        waitFor("the sync", Duration.ofSeconds(5), () -> !server.notifications().isEmpty());
        List<Integer> sent = server.notifications().stream().map(n -> n.get("NotificationId").getAsInt()).toList();
        // Exactly rows 31 and 32 are sent; row 33 is skipped.
        assertEquals(2, sent.size());
        assertTrue(sent.containsAll(List.of(31, 32)));

        // After the sync, the clicked row is deleted while the unclicked one stays.
        waitFor("clicked row removed", Duration.ofSeconds(5), () -> rows(context).size() == 2);
        for (NotificationModel row : rows(context)) {
            // Row 32 gets a fresh SyncedAt stamp, and row 33 keeps its old one because it was not
            // sent.
            assertTrue(row.NotificationId == 32 ? row.SyncedAt > 0 : row.SyncedAt == now - DAY);
        }
        JsonObject first = server.notifications().get(0);
        assertEquals("device-4", first.get("DeviceUniqueKey").getAsString());
    }

    @Test
    public void newTokenWithoutDeviceKeyIsOnlyStored() {
        // No device key is set here, so the token is kept locally with TokenSentToServer false and
        // no request goes out.
        service().onNewToken("token-2");
        runFor(Duration.ofSeconds(2));
        assertEquals("token-2", prefs(context).getString("Token", null));
        assertFalse(prefs(context).getBoolean("TokenSentToServer", true));
        assertTrue(server.requests().isEmpty());
    }
}
