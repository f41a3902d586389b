/*
 * Gives the app's fragments one way to reach activity-level state: preferences, the token, the
 * unique id, dark mode and network availability come from the attached MainActivity, and version,
 * device and package facts from a JavaScriptInterface built on that activity. Both helpers are set
 * in onAttach, so any getter called before the first attach throws a NullPointerException. The VPN
 * check is the one method that asks the system's ConnectivityManager itself.
 */
package ir.welrenex.code.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import ir.welrenex.code.MainActivity;
import ir.welrenex.code.jsInterfaces.JavaScriptInterface;

/**
 * What the app's fragments share: the "MyPref" preferences and the device facts, handed on to
 * MainActivity and JavaScriptInterface. The activity is kept from onAttach, so network callbacks
 * that arrive after the fragment is detached can still read and write the preferences.
 */
public class BaseFragment extends Fragment {
    /**
     * Cast from the attach context, so attaching to any host that is not a MainActivity fails with
     * a ClassCastException.
     */
    protected MainActivity mainActivity;
    private JavaScriptInterface deviceInfo;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mainActivity = (MainActivity) context;
        // Built again on each attach, so a reattach binds it to the new activity.
        deviceInfo = new JavaScriptInterface(mainActivity);
    }

    public SharedPreferences getSp() {
        return mainActivity.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
    }

    /**
     * Each call returns a new editor; nothing is written until the caller applies or commits it.
     */
    public SharedPreferences.Editor getSpEditor() {
        return getSp().edit();
    }

    public String getJwtToken() {
        return mainActivity.getJwtToken();
    }

    public String getUniqueId() {
        return mainActivity.getUniqueId();
    }

    public boolean isDarkMode() {
        return mainActivity.isDarkMode();
    }

    public boolean isNetworkAvailable() {
        return mainActivity.isNetworkAvailable();
    }

    public int getVersionCode() {
        return deviceInfo.getVersionCode();
    }

    public String getVersionName() {
        return deviceInfo.getVersionName();
    }

    public String getDeviceName() {
        return deviceInfo.getDeviceName();
    }

    public long getSystemWebViewVersionCode() {
        return deviceInfo.getSystemWebViewVersionCode();
    }

    public String getSystemWebViewVersionName() {
        return deviceInfo.getSystemWebViewVersionName();
    }

    public long getCustomPackageVersionCode(String packageName) {
        return deviceInfo.getCustomPackageVersionCode(packageName);
    }

    public String getCustomPackageVersionName(String packageName) {
        return deviceInfo.getCustomPackageVersionName(packageName);
    }

    /**
     * Checks only the active network: true when it carries the VPN transport. A missing manager,
     * no active network or no capabilities all give false.
     */
    public boolean isUsingVpn() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = connectivityManager == null ? null : connectivityManager.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null : connectivityManager.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }

    public FirebaseCrashlytics getCrashlytics() {
        return FirebaseCrashlytics.getInstance();
    }
}
