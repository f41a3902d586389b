/*
 * Turns each received broadcast Intent into one JSON string and uploads it, caching it in
 * SharedPreferences so an identical payload that was already accepted is not sent again. onReceive
 * collects the action, data URI, type, categories and each extra, then compares the JSON with the
 * cached copy and the synced flag. If they differ, it stores the JSON and calls sendToServer.
 * sendToServer polls every 500 ms until init-data-sent-key is true and a device key exists. It
 * then posts the data, sets the synced flag on a 2xx response and retries after 500 ms otherwise.
 */
package ir.welrenex.code.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import ir.welrenex.code.network.FincaApiService;
import ir.welrenex.code.network.models.UpdateBroadcastReferrerDataRequestModel;

import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReferrerReceiver extends BroadcastReceiver {

    /**
     * Preference key for the last JSON payload; together with BroadCastReceiverSyncedKey, it lets
     * an identical payload be skipped.
     */
    public static String BroadCastReceiverKey = "BroadCastReceiverKey";
    /**
     * Becomes true only when the server returns a 2xx response for a payload.
     */
    public static String BroadCastReceiverSyncedKey = "BroadCastReceiverSyncedKey";
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        // Intent parts go under action, data, type and categories. An extra with one of these
        // names, added later, overwrites the entry.
        JsonObject object = new JsonObject();
        try {
            if (intent.getAction() != null) {
                object.addProperty("action", intent.getAction());
            }
            if (intent.getDataString() != null) {
                object.addProperty("data", intent.getDataString());
            }
            if (intent.getType() != null) {
                object.addProperty("type", intent.getType());
            }
            Set<String> categories = intent.getCategories();
            if (categories != null) {
                JsonArray array = new JsonArray();
                for (String category : categories) {
                    array.add(category);
                }
                object.add("categories", array);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // Each extra is stored through toString, so nested bundles or arrays become their string
        // form. A value that throws is recorded and skipped.
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                try {
                    Object value = bundle.get(key);
                    object.addProperty(key, value == null ? "" : value.toString());
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
        String str = new Gson().toJson(object);
        SharedPreferences sharedPreferences = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        boolean synced = sharedPreferences.getBoolean(BroadCastReceiverSyncedKey, false);
        String cachedData =  sharedPreferences.getString(BroadCastReceiverKey, "");
        // Example: the same broadcast delivered twice after a successful upload yields equal JSON
        // and stops here. If the first upload has not yet succeeded, the payload is sent again.
        if (synced && cachedData.equals(str)) {
            return;
        }
        if (str != null && !str.isEmpty()) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // The payload is stored, and the synced flag cleared, before sending, so the flag set
            // on success refers to this value.
            editor.putString(BroadCastReceiverKey, str);
            editor.putBoolean(BroadCastReceiverSyncedKey, false);
            editor.apply();
            sendToServer(context, str);
        }
    }

    /**
     * Runs on the looper of the calling thread and reschedules itself every 500 ms, with no
     * attempt limit, until the preferences show init-data-sent-key and a non-empty device key.
     */
    private void sendToServer(Context context, String data) {
        SharedPreferences sp = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        boolean isInitSynced = sp.getBoolean("init-data-sent-key", false);
        if (!isInitSynced) {
            new Handler().postDelayed(() -> {
                sendToServer(context, data);
            }, 500);
            return;
        }
        String deviceKey = sp.getString("device-unique-identifier-key", "");
        if (deviceKey.isEmpty()) {
            new Handler().postDelayed(() -> {
                sendToServer(context, data);
            }, 500);
            return;
        }
        UpdateBroadcastReferrerDataRequestModel model = new UpdateBroadcastReferrerDataRequestModel();
        model.DeviceUniqueKey = deviceKey;
        model.Data = data;

        FincaApiService.getInstance().updateBroadcastReferrerData(model).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                // A non-2xx response resends the same data after 500 ms. Only a success sets the
                // synced flag.
                if (!response.isSuccessful()) {
                    new Handler().postDelayed(() -> {
                        sendToServer(context, data);
                    }, 500);
                    return;
                }
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean(BroadCastReceiverSyncedKey, true);
                editor.apply();
            }

            @Override
            public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                new Handler().postDelayed(() -> {
                    sendToServer(context, data);
                }, 500);
            }
        });
    }
}
