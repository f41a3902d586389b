/*
 * Merges install-referrer broadcast extras with install metadata and saves them as one JSON string
 * in the "MyPref" preferences under Campaign_Key. The broadcast is first handed to the Tag Manager
 * InstallReferrerReceiver. Every extra, the installer package (on newer Android only), the
 * first-install and last-update times, and the ANDROID_ID are then written to a JSONObject. Each
 * stored value replaces the one from any earlier broadcast.
 */
package ir.welrenex.code;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;

import com.google.android.gms.tagmanager.InstallReferrerReceiver;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CampaignReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            new InstallReferrerReceiver().onReceive(context,intent);
        } catch (Exception e) {
            try {
                FirebaseCrashlytics.getInstance().recordException(e);
            } catch (Exception Ex) {
                FirebaseCrashlytics.getInstance().recordException(Ex);
                return;
            }
        }
        try {
            // When the intent has no extras, getExtras returns null and keySet throws. The outer
            // catch then reports it, and nothing is saved.
            final Bundle bundle = intent.getExtras();
            JSONObject json = new JSONObject();

            for (String s : bundle.keySet()) {
                try {
                    // JSONObject.wrap turns arrays, collections and maps from the bundle into JSON
                    // types. A key that fails is reported and skipped, and the loop goes on with
                    // the remaining keys.
                    json.put(s, JSONObject.wrap(bundle.get(s)));
                } catch (JSONException ex) { FirebaseCrashlytics.getInstance().recordException(ex); }
            }
            try {
                PackageManager pm = context.getPackageManager();
                // getInstallSourceInfo exists only from API 30, so on older devices the JSON has
                // no installingPackageName key.
                if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.R) {
                    InstallSourceInfo installer = pm.getInstallSourceInfo(context.getApplicationContext().getPackageName());
                    String installingPackageName = installer.getInstallingPackageName();
                    json.put("installingPackageName",installingPackageName);
                }
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
                // The pattern puts year first, then day, then month, so consumers of installDate
                // and updateDate must parse it in that order.
                DateFormat formatter = new SimpleDateFormat("yyyy/dd/MM HH:mm:ss");
                String installationDate = formatter.format(new Date(pi.firstInstallTime));
                String updateDate = formatter.format(new Date(pi.lastUpdateTime));
                json.put("installDate",installationDate);
                json.put("updateDate",updateDate);
                json.put("deviceId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // apply writes asynchronously, and each call overwrites the previous campaign JSON
            // instead of merging with it.
            SharedPreferences.Editor editor= context.getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit();
            editor.putString(Campaign_Key,json.toString());
            editor.apply();
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * This preference key is public, so other code can read the saved JSON from "MyPref".
     */
    public static final String Campaign_Key = "Campaign_Receiver_Extras";
}
