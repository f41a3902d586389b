/*
 * Receives push messages, shows a notification for each one not marked hidden, stores an
 * identifying record of it, and then uploads all stored records that still need syncing.
 * onMessageReceived copies the data payload into a Bundle and checks IsHidden. It then calls
 * sendNotification, logNotification and syncNotifications in that order. The repository field is
 * set at the start of onMessageReceived and is later read by the sync thread and the Retrofit
 * callbacks. Separately, onNewToken saves a changed push token in SharedPreferences and uploads
 * it. Both uploads are skipped when no device key is stored.
 */
package ir.welrenex.code.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ir.welrenex.code.AppDatabase;
import ir.welrenex.code.MainActivity;
import ir.welrenex.code.R;
import ir.welrenex.code.network.FincaApiService;
import ir.welrenex.code.network.models.SyncNotificationRequestModel;
import ir.welrenex.code.network.models.SyncNotificationResponseModel;
import ir.welrenex.code.network.models.UpdateApplicationInstallTokenRequestModel;
import ir.welrenex.code.persistence.NotificationModel;
import ir.welrenex.code.persistence.NotificationRepository;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "NOTIFICATION_TAG222";
    /**
     * This is the source of IDs for messages with no positive notificationId. incrementAndGet
     * makes the first generated ID 1001.
     */
    private static final AtomicInteger notificationIdSequence = new AtomicInteger(1000);
    /**
     * Data key whose value, when parsed as a positive integer, stops the message before it is
     * shown, stored or synced. Zero, an absent key or an unparseable value let the message
     * through.
     */
    private static final String IsHiddenKey = "IsHidden";
    /**
     * Bound to the looper of the thread that constructs the service, which for Android services is
     * the main thread. Token retries are posted here.
     */
    private final android.os.Handler sendToServerHandler = new android.os.Handler();
    /**
     * Assigned at the start of each onMessageReceived, so it is null until the first message
     * arrives. logNotification and the sync code depend on that assignment having happened.
     */
    private NotificationRepository notificationRepository;

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        notificationRepository = AppDatabase.getDatabase(this.getApplicationContext()).notifications();
        // creating Bundle for intent processing
        Bundle intentBundle = new Bundle();
        // Every data entry is copied as a string. An empty payload leaves the Bundle empty, so
        // every id reads as 0 and logNotification stores nothing.
        Map<String, String> data = remoteMessage.getData();
        if (data != null) {
            Object[] keys = data.keySet().toArray();
            for (int i = 0; i < data.size(); i++) {
                String key = keys[i].toString();
                String value = data.get(key);
                intentBundle.putString(key, value);
            }
        }
        // checking hidden property
        try {
            if (intentBundle.containsKey(IsHiddenKey)) {
                int isHidden = getIntValue(intentBundle, IsHiddenKey);
                if (isHidden > 0) {
                    return;
                }
            }
        } catch (Exception e) {
            // getIntValue already catches parse errors, so reaching here is unexpected. The
            // message is then treated as not hidden.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // The notification is posted before anything else. logNotification stores the row on this
        // thread; syncNotifications only starts a background thread.
        sendNotification(remoteMessage);
        logNotification(intentBundle);
        syncNotifications();
    }

    /**
     * A record is stored only if at least one identifier is present: a positive notificationId,
     * headerId or notificationSummaryId, or a non-empty topic. The insert runs on the calling thread
     * (FCM's background thread), so the sync that follows finds the row.
     */
    private void logNotification(Bundle intentBundle) {
        NotificationModel notificationModel = new NotificationModel();
        // A missing or non-numeric id becomes 0, which the check below treats as absent.
        notificationModel.NotificationId = getIntValue(intentBundle,"notificationId");
        notificationModel.NotificationSummaryId = getIntValue(intentBundle, "notificationSummaryId");
        notificationModel.HeaderId = getIntValue(intentBundle, "headerId");
        // An absent topic stays null; a null topic and an empty one both count as no topic below.
        notificationModel.Topic = intentBundle.getString("topic", null);
        notificationModel.AnalyticsLabel = intentBundle.getString("analyticsLabel", null);
        // Uses the device clock at arrival, not the payload's createdAt, which only getWhenValue
        // reads.
        notificationModel.ReceivedAt = System.currentTimeMillis();
        if (
                // one of these values should exists
                notificationModel.NotificationId > 0
                        || (notificationModel.Topic != null && !notificationModel.Topic.isEmpty())
                        || notificationModel.HeaderId > 0
                        || notificationModel.NotificationSummaryId > 0
        ) {
            // Example: a payload with only topic "news" is stored with all ids 0, while a payload
            // with only analyticsLabel is dropped.
            notificationRepository.insert(notificationModel);
        }
    }

    /**
     * Returns 0 for an absent, empty or non-integer value, so callers cannot tell a missing key
     * from an explicit "0". Values are not trimmed: " 5" fails to parse and yields 0, as does any
     * number beyond int range, and each such failure is recorded in Crashlytics.
     */
    private int getIntValue(Bundle intentBundle, String key) {
        String valueString = intentBundle.getString(key, null);
        if (valueString == null || valueString.isEmpty()) {
            return 0;
        }
        try {
            return Integer.parseInt(valueString);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return 0;
        }
    }

    /**
     * Chooses the time shown on the notification. createdAt is used when it parses as a long and
     * lies between DateInMillis2020 and one day past now; otherwise the current time is used.
     * Surrounding spaces are trimmed before parsing.
     */
    private long getWhenValue(Bundle intentBundle) {
        long now = System.currentTimeMillis();
        String createdAtString = intentBundle.getString("createdAt", null);
        if (createdAtString == null || createdAtString.isEmpty()) {
            return now;
        }
        try {
            long createdAt = Long.parseLong(createdAtString.trim());
            long DateInMillis2020 = 1577836800000L;
            // 86,400,000 ms, which fits in int arithmetic before it is widened to long.
            long DayInMillis = 24 * 60 * 60 * 1000;
            long maxAllowed = now + DayInMillis;
            // Example: with now = 1,700,000,000,000 the upper limit is 1,700,086,400,000.
            // createdAt 1,700,050,000,000 is kept, while 1,800,000,000,000 falls back to now.
            if (createdAt < DateInMillis2020 || createdAt > maxAllowed) {
                return now;
            }
            return createdAt;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return now;
    }
    /**
     * Reads the device key and the token from preferences on the calling thread. It then loads and
     * uploads pending records on a new thread, keeping the database read off this one. Without a
     * stored device key nothing is sent, and the records remain in the database.
     */
    private void syncNotifications() {
        Log.d(TAG, "syncing all notifications");
        SharedPreferences sharedPreferences = this.getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        final String deviceKey = sharedPreferences.getString("device-unique-identifier-key", null);
        String jwtToken = sharedPreferences.getString("jwt-token-key", null);

        if (deviceKey == null) {
            return;
        }
        if (jwtToken != null && !jwtToken.isEmpty()) {
            FincaApiService.setToken(jwtToken);
        }
        new Thread(() -> {
            // Loads every stored record, not only the one just inserted, and keeps those whose
            // shouldSync is true.
            List<NotificationModel> notifications = notificationRepository.listAll();
            notifications.removeIf(notification -> !notification.shouldSync());
            Log.d(TAG, "count: " + notifications.size());
            if (notifications.isEmpty()) {
                return;
            }
            SyncNotificationRequestModel syncNotificationRequestModel = new SyncNotificationRequestModel();
            syncNotificationRequestModel.Notifications = notifications;
            syncNotificationRequestModel.DeviceUniqueKey = deviceKey;
            sendNotificationsToServer(syncNotificationRequestModel, notifications);
        }).start();
    }
    /**
     * Sends the batch with Retrofit enqueue. A failure or a non-2xx response resends the same
     * request and list after 1000 ms, with no retry limit. On success each record gets SyncedAt. A
     * new thread then removes records whose isSynced is true and writes the rest back, keeping
     * database work off the main thread, where Retrofit delivers Android callbacks.
     */
    private void sendNotificationsToServer(SyncNotificationRequestModel syncNotificationRequestModel, List<NotificationModel> notifications) {
        FincaApiService.getInstance().syncNotifications(syncNotificationRequestModel).enqueue(new Callback<SyncNotificationResponseModel>() {
            @Override
            public void onResponse(@NonNull Call<SyncNotificationResponseModel> call, @NonNull Response<SyncNotificationResponseModel> response) {
                Log.d(TAG, "response is: " + response.isSuccessful());
                if (!response.isSuccessful()) {
                    inLoop();
                    return;
                }
                for (int i = 0; i < notifications.size(); i++) {
                    // SyncedAt is set only in memory here; the database sees it through the remove
                    // or update below.
                    notifications.get(i).SyncedAt = System.currentTimeMillis();
                }
                new Thread(() -> {
                    for (int i = 0; i < notifications.size(); i++) {
                        // isSynced is evaluated after SyncedAt is set. Records for which it is
                        // false are kept and saved with the new SyncedAt.
                        if (notifications.get(i).isSynced()) {
                            notificationRepository.remove(notifications.get(i));
                        } else {
                            notificationRepository.update(notifications.get(i));
                        }
                    }
                }).start();
            }
            @Override
            public void onFailure(@NonNull Call<SyncNotificationResponseModel> call, @NonNull Throwable t) {
                Log.d(TAG, "failed");
                inLoop();
            }

            private void inLoop() {
                // new Handler() binds to the current thread's looper. Retrofit calls back on the
                // main thread, so the retry is scheduled there.
                new android.os.Handler().postDelayed(() -> sendNotificationsToServer(syncNotificationRequestModel, notifications), 1000);
            }
        });
    }
    /**
     * Returns early when the token equals the stored one. Otherwise it saves the token and sets
     * TokenSentToServer to false before any upload is attempted. Without a stored device key, the
     * token is kept locally only. Any exception is recorded in Crashlytics rather than thrown.
     */
    @Override
    public void onNewToken(@NonNull String token) {
        try {
            SharedPreferences sharedPreferences = this.getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
            // When nothing is stored, equals(null) is false, so the first token is always saved.
            if (token.equals(sharedPreferences.getString("Token", null))) {
                return;
            }
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("Token", token);
            editor.putBoolean("TokenSentToServer", false);
            // apply updates the in-memory preferences at once and writes to disk later, so the
            // reads below see the new values.
            editor.apply();
            UpdateApplicationInstallTokenRequestModel updateApplicationInstallTokenRequestModel = new UpdateApplicationInstallTokenRequestModel();
            updateApplicationInstallTokenRequestModel.deviceUniqueKey = sharedPreferences.getString("device-unique-identifier-key", "");
            // The default is "", so a missing key and an empty stored key both stop here.
            if (updateApplicationInstallTokenRequestModel.deviceUniqueKey.isEmpty()) {
                return;
            }
            String jwtToken = sharedPreferences.getString("jwt-token-key", "");
            if (!jwtToken.isEmpty()) {
                FincaApiService.setToken(jwtToken);
            }
            updateApplicationInstallTokenRequestModel.token = token;
            sendTokenToServer(updateApplicationInstallTokenRequestModel);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
    /**
     * On a failure or a non-2xx response, resends the same model after 1000 ms through
     * sendToServerHandler, with no limit. A success ends the loop and changes no preference.
     */
    private void sendTokenToServer(UpdateApplicationInstallTokenRequestModel updateApplicationInstallTokenRequestModel) {
        FincaApiService.getInstance().updateApplicationInstallToken(updateApplicationInstallTokenRequestModel).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                if (!response.isSuccessful()) {
                    inLoop();
                }
            }

            @Override
            public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                inLoop();
            }

            private void inLoop() {
                sendToServerHandler.postDelayed(() -> sendTokenToServer(updateApplicationInstallTokenRequestModel), 1000);
            }
        });
    }
    /**
     * Title and body come from the notification block when one is present, otherwise from the data
     * keys title and body. An image URL is taken only from the notification block. A positive
     * notificationId serves as both the notification id and the PendingIntent request code, so a
     * repeated id replaces the earlier notification and its extras. Other messages get the next
     * value from notificationIdSequence.
     */
    private void sendNotification(RemoteMessage message) {
        String title;
        String body;
        String imageUrl = "";
        RemoteMessage.Notification notification = message.getNotification();
        if (notification != null) {
            title = notification.getTitle();
            body = notification.getBody();
            if (notification.getImageUrl() != null) {
                imageUrl = notification.getImageUrl().toString();
            }
        } else {
            try {
                title = message.getData().get("title");
                // An absent key leaves title or body null, and the notification is still posted.
                body = message.getData().get("body");
            }catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                return;
            }
        }
        // creating Intent for notification action
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // If MainActivity is already on top, it receives this intent through onNewIntent instead
        // of a new instance being started.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // creating Bundle for intent processing
        Bundle intentBundle = new Bundle();
        Map<String, String> data = message.getData();
        if (data != null) {
            Object[] keys = data.keySet().toArray();
            for (int i = 0; i < data.size(); i++) {
                String key = keys[i].toString();
                String value = data.get(key);
                intentBundle.putString(key, value);
            }
        }
        // Every data value, including notificationId and createdAt, reaches MainActivity as a
        // string extra.
        notificationIntent.putExtras(intentBundle);
        int notificationId = getIntValue(intentBundle, "notificationId");
        if (notificationId <= 0) {
            notificationId = notificationIdSequence.incrementAndGet();
        }
        // Android 12 and later require a mutability flag. FLAG_UPDATE_CURRENT replaces the extras
        // of an existing PendingIntent that has the same request code.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.notif_icon)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setColor(getColor(R.color.notif_color))
                        .setAutoCancel(true)
                        .setSound(defaultSound)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setWhen(getWhenValue(intentBundle))
                        .setShowWhen(true)
                        .setContentIntent(pendingIntent);

        // getBitmap downloads on this thread and blocks until the image loads or fails. A null
        // result leaves a plain text notification.
        Bitmap imageBitmap = getBitmap(imageUrl);
        if (imageBitmap != null) {
            notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(imageBitmap))/*Notification with Image*/.setLargeIcon(imageBitmap);
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        createNotificationChannel(notificationManager, channelId);
        try {
            // A failed post is logged and recorded, and onMessageReceived still goes on to log and
            // sync the record.
            notificationManager.notify(notificationId, notificationBuilder.build());
        }catch (Exception e) {
            Log.e(TAG, "failed to post notification", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
    /**
     * Android keeps a channel's importance, sound and vibration once created, so this builds a
     * channel only when none exists. Changes to these values take effect only where the channel is
     * new.
     */
    private void createNotificationChannel(NotificationManager notificationManager, String channelId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        if (notificationManager.getNotificationChannel(channelId) != null) {
            return;
        }
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.default_notification_channel_name),
                NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("finca channel");
        channel.enableLights(true);
        channel.enableVibration(true);
        channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), attributes);
        notificationManager.createNotificationChannel(channel);
    }
    /**
     * Opens the URL and decodes the whole stream, closing it through try-with-resources. Returns
     * null for an empty URL, for an IOException, or when BitmapFactory cannot decode the data.
     */
    private Bitmap getBitmap(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        try (java.io.InputStream stream = new java.net.URL(url).openConnection().getInputStream()) {
            return BitmapFactory.decodeStream(stream);
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return null;
    }
}
