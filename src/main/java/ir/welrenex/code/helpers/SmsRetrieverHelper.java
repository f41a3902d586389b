/*
 * Listens for one verification SMS through the Play Services SMS Retriever API, pulls a 4 to 8
 * digit code out of it, and computes the 11-character app hash used with that API. start() checks
 * availability and replaces any earlier receiver. It then registers a broadcast receiver on the
 * application context and only afterwards asks the retriever to begin. The static receiver field
 * is the state that start, stop and the receiver share. Results reach OnSmsRetrieved on the UI
 * thread, and a delivered result or a timeout unregisters the receiver.
 */
package ir.welrenex.code.helpers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsRetrieverHelper {
    public static final String ReasonNotAvailable = "not_available";
    public static final String ReasonTimeout = "timeout";
    public static final String ReasonFailed = "start_failed";

    /**
     * find() takes the first run of at least four digits and stops after eight. For example, "Code
     * 12, use 345678901" yields "34567890": "12" is too short, and the long run is cut at eight
     * digits.
     */
    private static final Pattern CodePattern = Pattern.compile("(\\d{4,8})");

    /**
     * Non-null only while a receiver is registered, and cleared through stop(). Because it is
     * static, only one retrieval is tracked across all activities.
     */
    private static BroadcastReceiver receiver = null;

    /**
     * Catching Throwable covers the class-loading error raised when the Play Services auth library
     * is absent. The class alone is not enough; the Play Services package must also be installed.
     */
    public static boolean isAvailable(Context context) {
        // Needs the SMS Retriever classes and an installed Google Play Services.
        try {
            Class.forName("com.google.android.gms.auth.api.phone.SmsRetriever");
            return isPlayServicesInstalled(context);
        }
        catch (Throwable ex) {
            return false;
        }
    }

    /**
     * The old receiver is removed first so two receivers never answer one broadcast. The new one
     * is registered before startSmsRetriever so it is in place when the result arrives. Task
     * listeners run on the main thread by default, so onStarted and onFailed there need no
     * runOnUiThread.
     */
    public static void start(Activity activity, OnSmsRetrieved onSmsRetrieved) {
        if (!isAvailable(activity)) {
            fail(activity, onSmsRetrieved, ReasonNotAvailable);
            return;
        }

        try {
            // Keep a single receiver: stop the previous one before registering a new one.
            stop(activity);
            registerReceiver(activity, onSmsRetrieved);

            SmsRetriever.getClient(activity).startSmsRetriever().addOnSuccessListener(aVoid -> {
                if (onSmsRetrieved != null) {
                    onSmsRetrieved.onStarted();
                }
            }).addOnFailureListener(ex -> {
                FirebaseCrashlytics.getInstance().recordException(ex);
                stop(activity);
                if (onSmsRetrieved != null) {
                    onSmsRetrieved.onFailed(ReasonFailed);
                }
            });
        }
        catch (Throwable ex) {
            // Any exception thrown synchronously, including from registration, removes the
            // receiver and reports ReasonFailed.
            FirebaseCrashlytics.getInstance().recordException(new Exception(ex));
            stop(activity);
            fail(activity, onSmsRetrieved, ReasonFailed);
        }
    }

    /**
     * Does nothing when no receiver is registered. Unregistering uses the application context,
     * matching registerReceiver.
     */
    public static void stop(Context context) {
        if (receiver == null) {
            return;
        }

        try {
            context.getApplicationContext().unregisterReceiver(receiver);
        }
        catch (Exception ignored) {
            // The receiver field is reset anyway
        }
        receiver = null;
    }

    /**
     * The receiver captures the activity and callback of this start() call; a later start()
     * removes it through stop() before registering a new one.
     */
    private static void registerReceiver(Activity activity, OnSmsRetrieved onSmsRetrieved) {
        // Register on the application context, the same one stop() unregisters from.
        Context context = activity.getApplicationContext();

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                // Other actions are ignored and leave the receiver registered, and so is a result
                // missing its extras or its status.
                if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                    Bundle extras = intent.getExtras();
                    if (extras == null) {
                        return;
                    }

                    Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
                    if (status == null) {
                        return;
                    }

                    // Any result ends this retrieval, so stop the receiver.
                    SmsRetrieverHelper.stop(context);
                    // A timeout ends in onFailed with ReasonTimeout, and any other non-success
                    // status ends in onFailed with ReasonFailed.
                    if (status.getStatusCode() == CommonStatusCodes.TIMEOUT) {
                        activity.runOnUiThread(() -> {
                            if (onSmsRetrieved != null) {
                                onSmsRetrieved.onFailed(ReasonTimeout);
                            }
                        });
                    }
                    else if (status.getStatusCode() != CommonStatusCodes.SUCCESS) {
                        activity.runOnUiThread(() -> {
                            if (onSmsRetrieved != null) {
                                onSmsRetrieved.onFailed(ReasonFailed);
                            }
                        });
                    }
                    else {
                        // A missing message defaults to "", so extractCode returns "" and
                        // onReceived still fires with an empty code.
                        String message = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE, "");
                        String code = extractCode(message);
                        activity.runOnUiThread(() -> {
                            if (onSmsRetrieved != null) {
                                onSmsRetrieved.onReceived(message, code);
                            }
                        });
                    }
                }
            }
        };

        // Only broadcasters holding SmsRetriever.SEND_PERMISSION can reach this receiver. It must
        // be exported because the broadcast comes from another app, and the null handler runs
        // onReceive on the main thread.
        ContextCompat.registerReceiver(
            context,
            receiver,
            new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
            SmsRetriever.SEND_PERMISSION,
            null,
            ContextCompat.RECEIVER_EXPORTED
        );
    }

    /**
     * Returns "" for a null or empty message, or when the message has no run of four or more
     * digits.
     */
    public static String extractCode(String message) {
        if (TextUtils.isEmpty(message)) {
            return "";
        }
        Matcher matcher = CodePattern.matcher(message);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }

    /**
     * The first computed hash, or "" when none could be computed.
     */
    public static String getAppSignature(Context context) {
        List<String> signatures = getAppSignatures(context);
        if (signatures.isEmpty()) {
            return "";
        }
        return signatures.get(0);
    }

    /**
     * Produces one hash per returned certificate. An exception is logged and the hashes collected
     * so far are returned, possibly none.
     */
    public static List<String> getAppSignatures(Context context) {
        List<String> result = new ArrayList<>();

        try {
            String packageName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();

            Signature[] signatures = getSignatures(packageManager, packageName);
            for (Signature signature : signatures) {
                String hash = hash(packageName, signature.toCharsString());
                if (!TextUtils.isEmpty(hash)) {
                    result.add(hash);
                }
            }
        }
        catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

        return result;
    }

    /**
     * On API 28 and later, multiple signers return the current APK signers. A single signer
     * returns its certificate history, which may hold earlier rotated certificates and so yield
     * several hashes. Older versions use GET_SIGNATURES.
     */
    private static Signature[] getSignatures(PackageManager packageManager, String packageName) throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
            if (packageInfo.signingInfo == null) {
                return new Signature[0];
            }
            if (packageInfo.signingInfo.hasMultipleSigners()) {
                return packageInfo.signingInfo.getApkContentsSigners();
            }
            return packageInfo.signingInfo.getSigningCertificateHistory();
        }

        return packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
    }

    /**
     * Hashes "<package> <signature chars>" in UTF-8 with SHA-256 and keeps the first 9 bytes.
     * Those 72 bits encode as exactly 12 base64 characters with no padding, and the first 11 are
     * kept. Any failure is logged and returns "", which getAppSignatures skips.
     */
    private static String hash(String packageName, String signature) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update((packageName + " " + signature).getBytes(StandardCharsets.UTF_8));
            byte[] hash = messageDigest.digest();

            byte[] shortenedHash = new byte[9];
            System.arraycopy(hash, 0, shortenedHash, 0, shortenedHash.length);

            return Base64.encodeToString(shortenedHash, Base64.NO_PADDING | Base64.NO_WRAP).substring(0, 11);
        }
        catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            return "";
        }
    }

    /**
     * Checks only that the Play Services package exists, not its version.
     */
    private static boolean isPlayServicesInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return true;
        }
        catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Skipped when the callback is null; otherwise the reason is posted to the UI thread.
     */
    private static void fail(Activity activity, OnSmsRetrieved onSmsRetrieved, String reason) {
        if (onSmsRetrieved == null) {
            return;
        }
        activity.runOnUiThread(() -> onSmsRetrieved.onFailed(reason));
    }

    /**
     * Callbacks arrive on the UI thread. After onStarted, a timeout or failure status calls
     * onFailed, and a delivered message calls onReceived.
     */
    public interface OnSmsRetrieved {
        void onStarted();

        void onFailed(String reason);

        void onReceived(String message, String code);
    }
}
