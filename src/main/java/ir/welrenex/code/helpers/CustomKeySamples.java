/*
 * setSampleCustomKeys writes five fixed values, read once from the locale, the display and Build.
 * updateAndTrackNetworkState seeds the "Network" key and leaves a default-network callback that
 * keeps it current. Both write to the same Crashlytics instance, so a later write to a key name
 * overwrites the earlier value.
 */
package ir.welrenex.code.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;

import androidx.annotation.NonNull;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Locale;

// Device facts and the network state as Crashlytics custom keys, so crash reports carry them.
public class CustomKeySamples {
    private final Context context;
    /**
     * Taken when the object is built, so FirebaseApp must already be initialised by then.
     */
    private final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    public CustomKeySamples(Context context) {
        this.context = context;
    }

    public void setSampleCustomKeys() {
        crashlytics.setCustomKey("Locale", Locale.getDefault().toString());
        crashlytics.setCustomKey("Screen Density", context.getResources().getDisplayMetrics().density);
        crashlytics.setCustomKey("Manufacturer", Build.MANUFACTURER);
        crashlytics.setCustomKey("Model", Build.MODEL);
        crashlytics.setCustomKey("Android Version", Build.VERSION.SDK_INT);
    }

    // Sets "Network" now and registers a callback that updates it whenever the default network changes.
    public void updateAndTrackNetworkState() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return;
        }
        crashlytics.setCustomKey("Network", connectivityManager.getActiveNetwork() != null ? "connected" : "disconnected");
        // Each call registers a further callback; all of them write the same key with the same two
        // values, so the key still follows the default network.
        connectivityManager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                crashlytics.setCustomKey("Network", "connected");
            }

            @Override
            public void onLost(@NonNull Network network) {
                crashlytics.setCustomKey("Network", "disconnected");
            }
        });
    }
}
