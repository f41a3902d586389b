/*
 * A WorkManager job that stores one record for the push message described in its input data, then
 * uploads all records still needing sync, following the same steps as the messaging service. The
 * constructor opens the repository. doWork runs logNotification and then syncNotifications on the
 * worker's thread. Input values are read as strings, so a missing or non-numeric id counts as 0.
 * The upload runs on its own thread with Retrofit callbacks and retries after 1000 ms,
 * independently of the worker's result.
 */
package ir.welrenex.code.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import ir.welrenex.code.AppDatabase;
import ir.welrenex.code.network.FincaApiService;
import ir.welrenex.code.network.models.SyncNotificationRequestModel;
import ir.welrenex.code.network.models.SyncNotificationResponseModel;
import ir.welrenex.code.persistence.NotificationModel;
import ir.welrenex.code.persistence.NotificationRepository;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotificationSyncWorkManager extends Worker {

    private static final String TAG = "NotificationSyncWorkManager";
    /**
     * Opened in the constructor, so it is ready before doWork runs.
     */
    private final NotificationRepository notificationRepository;

    public NotificationSyncWorkManager(@NonNull Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        notificationRepository = AppDatabase.getDatabase(this.getApplicationContext()).notifications();

    }

    /**
     * Success means the record was stored and the sync started. The sync runs on its own thread,
     * so its failures never change this result.
     */
    @Override
    public Result doWork() {
        try {
            logNotification();
            syncNotifications();
            return Result.success();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return Result.failure();
        }
    }


    /**
     * A record is stored only when a positive notificationId, headerId or notificationSummaryId,
     * or a non-empty topic, is present. The insert runs on the worker's thread, before the sync.
     */
    private void logNotification() {
        NotificationModel notificationModel = new NotificationModel();
        // getIntValue parses the input string; a missing key or "x" yields 0.
        notificationModel.NotificationId = getIntValue("notificationId");
        notificationModel.NotificationSummaryId = getIntValue("notificationSummaryId");
        notificationModel.HeaderId = getIntValue("headerId");
        // Data.getString returns null for an absent key, which the check below treats as no topic.
        notificationModel.Topic = getInputData().getString("topic");
        notificationModel.AnalyticsLabel = getInputData().getString("analyticsLabel");
        notificationModel.ReceivedAt = System.currentTimeMillis();
        if (
                // one of these values should exists
                notificationModel.NotificationId > 0
                        || (notificationModel.Topic != null && !notificationModel.Topic.isEmpty())
                        || notificationModel.HeaderId > 0
                        || notificationModel.NotificationSummaryId > 0
        ) {
            // Example: input with only headerId "7" is stored, while input with only
            // analyticsLabel is not.
            notificationRepository.insert(notificationModel);
        }
    }

    /**
     * Returns 0 for missing, empty or non-integer input and records parse errors. A value stored
     * under the key with a non-string type also reads as null here, and so yields 0.
     */
    private int getIntValue(String key) {
        String valueString = getInputData().getString(key);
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
     * No jwt token is set here before sending. A missing device key ends the sync, and the stored
     * records remain.
     */
    private void syncNotifications() {
        Log.d(TAG, "syncing all notifications");
        SharedPreferences sharedPreferences = this.getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        final String deviceKey = sharedPreferences.getString("device-unique-identifier-key", null);
        if (deviceKey == null) {
            return;
        }
        // The thread outlives doWork, which has already returned success before the request
        // completes.
        new Thread(() -> {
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
     * On a failure or a non-2xx response, the same request and list are sent again after 1000 ms.
     * On success, SyncedAt is stamped in memory, then a new thread removes records whose isSynced
     * is true and updates the others.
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
                    notifications.get(i).SyncedAt = System.currentTimeMillis();
                }
                new Thread(() -> {
                    for (int i = 0; i < notifications.size(); i++) {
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
                // The Handler binds to the callback thread's looper, which is the main thread for
                // Retrofit on Android.
                new android.os.Handler().postDelayed(() -> sendNotificationsToServer(syncNotificationRequestModel, notifications), 1000);
            }
        });
    }
}
