/*
 * Wraps Android toast, clipboard, vibration and haptic calls in static helpers that choose the API
 * available on the running SDK level. The helpers catch exceptions internally. Most failures are
 * reported to Crashlytics and become an empty string, false or a no-op. Each method looks up its
 * system service on every call through getClipboard or getVibrator, so no service handle is
 * cached. The only shared state is the last toast, which lets a new toast replace one still on
 * screen. Vibration effects and haptic types are picked by short string names, and unknown names
 * fall back to a plain click.
 */
package ir.welrenex.code.helpers;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONArray;

public class DeviceHelper {

    /**
     * Effect names accepted by vibrateEffect; any other string, null included, is treated as a
     * click.
     */
    public static final String EffectClick = "click";

    public static final String EffectDoubleClick = "double_click";

    public static final String EffectTick = "tick";

    public static final String EffectHeavyClick = "heavy_click";

    /**
     * Cancelled before the next toast is made, so rapid calls replace each other instead of
     * queueing; it is only read and written on the UI thread.
     */
    private static Toast lastToast;

    /**
     * Null or empty text shows nothing. The toast is built on the UI thread with the application
     * context rather than the activity itself.
     */
    public static void showToast(Activity activity, String text, boolean isLongDuration) {
        if (TextUtils.isEmpty(text)) return;

        activity.runOnUiThread(() -> {
            try {
                if (lastToast != null) lastToast.cancel();
                lastToast = Toast.makeText(activity.getApplicationContext(), text, isLongDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
                lastToast.show();

            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        });
    }

    /**
     * Returns the first clip item as text. It returns an empty string when there is no clip, when
     * the clip has no items, or when reading fails. coerceToText gives a string form even for
     * items that are URIs or intents.
     */
    public static String readClipboard(Context context) {
        try {
            ClipboardManager clipboard = getClipboard(context);
            if (clipboard == null || !clipboard.hasPrimaryClip()) return "";

            ClipData clip = clipboard.getPrimaryClip();
            if (clip == null || clip.getItemCount() == 0) return "";

            CharSequence text = clip.getItemAt(0).coerceToText(context);
            return text == null ? "" : text.toString();

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return "";
        }
    }

    /**
     * Decides from the clip description alone, without reading clip content. The result is true
     * only for plain text or HTML MIME types, and false when the clipboard is missing or an error
     * occurs.
     */
    public static boolean hasClipboardText(Context context) {
        try {
            ClipboardManager clipboard = getClipboard(context);
            if (clipboard == null || !clipboard.hasPrimaryClip()) return false;

            ClipDescription description = clipboard.getPrimaryClipDescription();
            if (description == null) return false;

            return description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) || description.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML);

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }
    }

    public static void clearClipboard(Context context) {
        try {
            ClipboardManager clipboard = getClipboard(context);
            if (clipboard == null) return;

            // clearPrimaryClip needs API 28, so older versions overwrite the clip with an empty
            // plain-text one instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                clipboard.clearPrimaryClip();
            } else {
                clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private static ClipboardManager getClipboard(Context context) {
        return (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /**
     * Unlike the other helpers, a failure here returns false without being reported.
     */
    public static boolean hasVibrator(Context context) {
        try {
            Vibrator vibrator = getVibrator(context);
            return vibrator != null && vibrator.hasVibrator();

        } catch (Exception e) {
            return false;
        }
    }

    public static void vibrate(Context context, long duration) {
        // Zero or negative durations return before any service lookup.
        if (duration <= 0) return;

        try {
            Vibrator vibrator = getVibrator(context);
            if (vibrator == null || !vibrator.hasVibrator()) return;

            // VibrationEffect needs API 26; DEFAULT_AMPLITUDE leaves the strength to the device.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(duration);
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * pattern is a JSON array of millisecond timings for the waveform API, alternating off and on
     * and starting with an off delay. For example, "[0,100,50,200]" vibrates 100 ms, pauses 50 ms,
     * then vibrates 200 ms. repeat is the index to loop from, with -1 meaning play once, as the
     * platform defines it.
     */
    public static void vibratePattern(Context context, String pattern, int repeat) {
        try {
            long[] timings = parsePattern(pattern);
            // A null, empty or unparsable pattern, or an empty array, does nothing.
            if (timings == null || timings.length == 0) return;

            Vibrator vibrator = getVibrator(context);
            if (vibrator == null || !vibrator.hasVibrator()) return;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(timings, repeat));
            } else {
                vibrator.vibrate(timings, repeat);
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Plays a named effect, either the platform's predefined effect or, below API 29, a one-shot
     * pulse; for example, "tick" becomes 15 ms.
     */
    public static void vibrateEffect(Context context, String effect) {
        try {
            Vibrator vibrator = getVibrator(context);
            if (vibrator == null || !vibrator.hasVibrator()) return;

            // Predefined effects need API 29; older devices get a one-shot of similar length
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                vibrate(context, getFallbackDuration(effect));
                return;
            }

            // getPredefinedEffect maps unknown names to EFFECT_CLICK, so any string yields a valid
            // effect.
            vibrator.vibrate(VibrationEffect.createPredefined(getPredefinedEffect(effect)));

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * A null view does nothing. FLAG_IGNORE_GLOBAL_SETTING makes the view give feedback even when
     * touch feedback is off in system settings.
     */
    public static void hapticFeedback(View view, String feedback) {
        if (view == null) return;

        try {
            view.performHapticFeedback(getHapticConstant(feedback), HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Stops any current vibration, including a repeating pattern from vibratePattern.
     */
    public static void cancelVibration(Context context) {
        try {
            Vibrator vibrator = getVibrator(context);
            if (vibrator != null) vibrator.cancel();

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * From API 31 the default vibrator comes from VibratorManager; older versions use the
     * deprecated vibrator service. The result may be null, and every caller checks for that.
     */
    private static Vibrator getVibrator(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager manager = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            return manager == null ? null : manager.getDefaultVibrator();
        }

        //noinspection deprecation
        return (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Negative numbers are clamped to 0, and entries that are not numbers read as 0 through
     * optLong, so "[100,-20,true]" becomes {100, 0, 0}. Invalid JSON is recorded and returns null.
     */
    private static long[] parsePattern(String pattern) {
        if (TextUtils.isEmpty(pattern)) return null;

        try {
            JSONArray array = new JSONArray(pattern);
            long[] timings = new long[array.length()];

            for (int i = 0; i < array.length(); i++) {
                timings[i] = Math.max(0, array.optLong(i));
            }

            return timings;

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

    private static int getPredefinedEffect(String effect) {
        if (EffectDoubleClick.equals(effect)) return VibrationEffect.EFFECT_DOUBLE_CLICK;
        if (EffectHeavyClick.equals(effect)) return VibrationEffect.EFFECT_HEAVY_CLICK;
        if (EffectTick.equals(effect)) return VibrationEffect.EFFECT_TICK;
        return VibrationEffect.EFFECT_CLICK;
    }

    /**
     * Millisecond lengths used below API 29; unknown names get the 25 ms click length.
     */
    private static long getFallbackDuration(String effect) {
        if (EffectDoubleClick.equals(effect)) return 60;
        if (EffectHeavyClick.equals(effect)) return 50;
        if (EffectTick.equals(effect)) return 15;
        return 25;
    }

    /**
     * REJECT and CONFIRM exist from API 30, so on older versions those names, like any unknown
     * name, fall back to VIRTUAL_KEY.
     */
    private static int getHapticConstant(String feedback) {
        if ("long_press".equals(feedback)) return HapticFeedbackConstants.LONG_PRESS;
        if ("keyboard".equals(feedback)) return HapticFeedbackConstants.KEYBOARD_TAP;
        if ("reject".equals(feedback) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return HapticFeedbackConstants.REJECT;
        if ("confirm".equals(feedback) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return HapticFeedbackConstants.CONFIRM;
        return HapticFeedbackConstants.VIRTUAL_KEY;
    }

}
