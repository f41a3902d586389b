/*
 * Checks edge rules of the backend sync against the fake server held in server. It covers what
 * counts as a changed install snapshot, how long a failed call waits before its retry, which Play
 * referrer outcomes are reported, and when a referrer broadcast is sent again. Each test seeds or
 * edits the "MyPref" preferences and starts or restarts the app. It then waits on recorded
 * requests and on the flags the app writes after a success.
 */
package ir.welrenex.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.time.Duration;

/** The rules the sync jobs rest on: the install change check, retries, referrer branches and repeats. */
public class SyncRulesTest extends SyncTestBase {

    @Test
    public void installUpdateIgnoresStoredNullStringsButNotChangedNumbers() {
        startApp();
        waitRegistered();
        // The snapshot stored by the first successful registration; both halves edit a fresh copy
        // of it, and it is also the body the later Update must carry.
        String current = sp().getString("application-install-data-key", "");
        JsonObject snapshot = JsonParser.parseString(current).getAsJsonObject();
        snapshot.remove("ApkVersionName");
        sp().edit().putString("application-install-data-key", snapshot.toString()).commit();
        restart();
        runFor(Duration.ofSeconds(8));
        // Eight seconds with no Update show that a field missing from the stored snapshot does not
        // count as a change.
        assertTrue(server.requests(INSTALL + "Update").isEmpty());

        snapshot = JsonParser.parseString(current).getAsJsonObject();
        // Only this number differs from what the app computes, for example a stored 5 becoming 6,
        // so any Update must come from the number alone.
        snapshot.addProperty("WebviewVersionCode", snapshot.get("WebviewVersionCode").getAsLong() + 1);
        sp().edit().putString("application-install-data-key", snapshot.toString()).commit();
        restart();
        // The body equals the unedited snapshot, so the app sends the data it gathers itself, not
        // the edited copy it compared against.
        assertEquals(JsonParser.parseString(current), json(waitRequest(INSTALL + "Update")));
        waitFor("snapshot replaced", Duration.ofSeconds(5),
                () -> current.equals(sp().getString("application-install-data-key", "")));
    }

    @Test
    public void failedCallsRetryAfterAMinuteOn401AndFiveSecondsOtherwiseMarkingNothing() {
        server.failWith("ApplicationInstall/Create", 401);
        startApp();
        waitRequest(INSTALL + "Create");
        runFor(Duration.ofSeconds(40));
        // Forty seconds with a single request show that the wait after a 401 is longer than that.
        assertEquals(1, server.requests(INSTALL + "Create").size());
        // Switched while the 401 retry is still pending, so that retry fails with 500 and the next
        // wait is the short one; 40 s plus up to 30 s brackets the minute.
        server.failWith("ApplicationInstall/Create", 500);
        waitFor("retry after 401", Duration.ofSeconds(30), () -> server.requests(INSTALL + "Create").size() == 2);
        waitFor("retry after 500", Duration.ofSeconds(10), () -> server.requests(INSTALL + "Create").size() == 3);
        assertFalse(sp().getBoolean("init-data-sent-key", false));
        assertFalse(sp().contains("application-install-data-key"));
        // Status 0 ends the forced failure, and the next retry then registers the install.
        server.failWith("ApplicationInstall/Create", 0);
        waitRegistered();
    }

    @Test
    public void playReferrerUnsupportedAndUnavailableAreReportedOnlyWithoutStoredData() {
        startApp();
        JsonObject body = json(waitRequest(INSTALL + "UpdateGoogleReferrerData"));
        // With no Play Store package set up, the report still says the service is available but
        // not supported, and it carries empty data.
        assertTrue(body.get("IsServiceAvailable").getAsBoolean());
        assertFalse(body.get("IsSupported").getAsBoolean());
        assertEquals("", body.get("Data").getAsString());
        waitFor("referrer synced", Duration.ofSeconds(5), () -> sp().getBoolean("GoogleReferralDataSyncedKey", false));

        // Play Store is now present but cannot be bound, so the second report flips both flags.
        installPlayStore(context, false);
        restart();
        // This second report comes although GoogleReferralDataSyncedKey was already true, so the
        // synced flag alone does not stop a report.
        waitFor("second report", Duration.ofSeconds(20), () -> server.requests("UpdateGoogleReferrerData").size() == 2);
        body = json(server.requests("UpdateGoogleReferrerData").get(1));
        assertFalse(body.get("IsServiceAvailable").getAsBoolean());
        assertTrue(body.get("IsSupported").getAsBoolean());

        // Once referrer data is stored, the app skips the report entirely, even though the service
        // is still unbindable.
        sp().edit().putString("GoogleReferralDataKey", "{\"referrerUrl\":\"x\"}").commit();
        restart();
        runFor(Duration.ofSeconds(8));
        assertEquals(2, server.requests("UpdateGoogleReferrerData").size());
    }

    @Test
    public void referrerBroadcastStoredUnsentIsResentAndAnAcknowledgedRepeatIsNot() {
        // As ReferrerReceiver's Gson writes it, '=' escaped.
        String payload = "{\"action\":\"com.android.vending.INSTALL_REFERRER\",\"referrer\":\"utm_source\\u003da\"}";
        sp().edit().putString("BroadCastReceiverKey", payload).commit();
        startApp();
        assertEquals(payload, json(waitRequest("UpdateBroadcastReferrerData")).get("Data").getAsString());
        waitFor("broadcast synced", Duration.ofSeconds(5), () -> sp().getBoolean("BroadCastReceiverSyncedKey", false));
        runFor(Duration.ofSeconds(6));
        int sent = server.requests("UpdateBroadcastReferrerData").size();

        Intent broadcast = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(context.getPackageName());
        context.sendBroadcast(new Intent(broadcast).putExtra("referrer", "utm_source=a"));
        runFor(Duration.ofSeconds(3));
        // The same referrer builds the same payload as the acknowledged one, so nothing is sent.
        assertEquals(sent, server.requests("UpdateBroadcastReferrerData").size());

        server.failWith("UpdateBroadcastReferrerData", 500);
        context.sendBroadcast(new Intent(broadcast).putExtra("referrer", "utm_source=b"));
        waitFor("new payload sent", Duration.ofSeconds(5),
                () -> server.requests("UpdateBroadcastReferrerData").size() == sent + 1);
        // A default of true makes this pass only if the key is present and false, that is, the
        // failed send left it cleared.
        assertFalse(sp().getBoolean("BroadCastReceiverSyncedKey", true));
        server.failWith("UpdateBroadcastReferrerData", 0);
        waitFor("new payload synced", Duration.ofSeconds(5), () -> sp().getBoolean("BroadCastReceiverSyncedKey", false));
        // Index sent is the request that failed; it already carried the new payload, which is the
        // one now stored.
        String data = json(server.requests("UpdateBroadcastReferrerData").get(sent)).get("Data").getAsString();
        assertEquals(sp().getString("BroadCastReceiverKey", ""), data);
        assertTrue(data.contains("utm_source\\u003db"));
    }
}
