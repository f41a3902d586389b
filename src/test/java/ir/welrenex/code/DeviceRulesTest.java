/*
 * Pins down how DeviceHelper turns the page's vibration patterns, durations, effect names and
 * haptic names into platform calls, how SmsRetrieverHelper pulls a code out of message text, and
 * how InAppPurchase keeps its list of purchase ids to consume. The vibration and haptic checks
 * reuse DeviceBridgeTest's vibrator, last-effect reader and Spy view. The purchase check needs the
 * activity that the base class's startApp creates, and it reads the persisted list straight from
 * shared preferences.
 */
package ir.welrenex.code;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.VibrationEffect;
import android.view.HapticFeedbackConstants;

import org.junit.Test;
import org.robolectric.shadows.ShadowVibrator;

import ir.welrenex.code.helpers.DeviceHelper;
import ir.welrenex.code.helpers.SmsRetrieverHelper;
import ir.welrenex.code.payment.InAppPurchase;

/** The rules that vibration, the SMS code and in-app purchase rest on. */
public class DeviceRulesTest extends AppTestBase {

    @Test
    public void vibrationPatternsEffectsAndHapticsMapAsWritten() {
        // The shadow keeps only the last pattern and duration that reached the vibrator, so each
        // later assertion sees the most recent accepted call.
        ShadowVibrator vibrator = shadowOf(DeviceBridgeTest.vibrator(context));
        // A non-numeric entry and a negative entry both come out as 0, so ["a",-5,100] becomes {0,
        // 0, 100}.
        DeviceHelper.vibratePattern(context, "[\"a\",-5,100]", -1);
        assertArrayEquals(new long[]{0, 0, 100}, vibrator.getPattern());
        // Unparseable text, an empty string, null, an empty array and an object must each be
        // ignored without throwing.
        for (String bad : new String[]{"oops", "", null, "[]", "{\"a\":1}"}) {
            DeviceHelper.vibratePattern(context, bad, -1);
        }
        // The pattern is still {0, 0, 100}, which shows that none of the bad inputs reached the
        // vibrator.
        assertArrayEquals(new long[]{0, 0, 100}, vibrator.getPattern());

        // Only a positive duration vibrates: 0 and -5 are dropped, so the last recorded length
        // stays 80 ms.
        DeviceHelper.vibrate(context, 80);
        DeviceHelper.vibrate(context, 0);
        DeviceHelper.vibrate(context, -5);
        assertEquals(80, vibrator.getMilliseconds());

        // An unknown name and null both fall back to EFFECT_CLICK, which is why the last two
        // expected ids repeat it.
        String[] effects = {"click", "double_click", "tick", "heavy_click", "zzz", null};
        int[] effectIds = {VibrationEffect.EFFECT_CLICK, VibrationEffect.EFFECT_DOUBLE_CLICK, VibrationEffect.EFFECT_TICK,
                VibrationEffect.EFFECT_HEAVY_CLICK, VibrationEffect.EFFECT_CLICK, VibrationEffect.EFFECT_CLICK};
        for (int i = 0; i < effects.length; i++) {
            DeviceHelper.vibrateEffect(context, effects[i]);
            // String.valueOf labels the null case as "null" in a failure message.
            assertEquals(String.valueOf(effects[i]), effectIds[i], DeviceBridgeTest.lastEffectId());
        }

        DeviceBridgeTest.Spy view = new DeviceBridgeTest.Spy(context);
        // An unknown name falls back to VIRTUAL_KEY; each name is checked right after its own
        // call, so view.haptic reflects only that call.
        String[] feedback = {"long_press", "keyboard", "reject", "confirm", "zzz"};
        int[] constants = {HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.KEYBOARD_TAP,
                HapticFeedbackConstants.REJECT, HapticFeedbackConstants.CONFIRM, HapticFeedbackConstants.VIRTUAL_KEY};
        for (int i = 0; i < feedback.length; i++) {
            DeviceHelper.hapticFeedback(view, feedback[i]);
            assertEquals(feedback[i], constants[i], view.haptic);
        }
    }

    @Test
    public void smsCodeIsTheFirstRunOfFourToEightDigits() {
        // 482913 is the first run of at least four digits, and nothing after it is taken.
        assertEquals("482913", SmsRetrieverHelper.extractCode("<#> Your code: 482913\nFA+9qCX9VSu"));
        // A run longer than eight is cut to its first eight digits rather than skipped, so
        // 1234567890 gives 12345678.
        assertEquals("12345678", SmsRetrieverHelper.extractCode("1234567890"));
        // Runs shorter than four (12, 345) are passed over and the first qualifying run wins, so
        // 5678 comes back before 99999.
        assertEquals("5678", SmsRetrieverHelper.extractCode("ref 12-345 code 5678 of 99999"));
        // With no qualifying run, with empty text and with null, the result is the empty string,
        // not null.
        assertEquals("", SmsRetrieverHelper.extractCode("call 123 now"));
        assertEquals("", SmsRetrieverHelper.extractCode(""));
        assertEquals("", SmsRetrieverHelper.extractCode(null));
    }

    @Test
    public void purchaseTokenListKeepsOrderAndRemovesOneAtATime() {
        // startApp creates the activity whose inAppPurchase persists the list read back by
        // tokens().
        startApp();
        InAppPurchase purchases = activity.inAppPurchase;
        // Adds keep insertion order and allow a duplicate, and the list is stored as one
        // comma-joined string.
        purchases.addShouldConsumePurchaseIds("a");
        purchases.addShouldConsumePurchaseIds("b");
        purchases.addShouldConsumePurchaseIds("a");
        assertEquals("a,b,a", tokens());
        // Removing an id that is not in the list changes nothing.
        purchases.removeShouldConsumePurchaseIds("zz");
        assertEquals("a,b,a", tokens());
        // Only the first matching "a" is removed, so the later duplicate survives.
        purchases.removeShouldConsumePurchaseIds("a");
        assertEquals("b,a", tokens());
        purchases.removeShouldConsumePurchaseIds("b");
        purchases.removeShouldConsumePurchaseIds("a");
        // Once the list is empty the stored value is the empty string, and the next add starts a
        // fresh list without a leading comma.
        assertEquals("", tokens());
        purchases.addShouldConsumePurchaseIds("c");
        assertEquals("c", tokens());
    }

    /**
     * Reads the raw stored value directly from the preferences file MainActivity names, so the
     * assertions check what is persisted rather than what InAppPurchase reports; it gives null if
     * nothing was ever written.
     */
    private String tokens() {
        return context.getSharedPreferences(MainActivity.SharedPreferencesKey, Context.MODE_PRIVATE)
                .getString(MainActivity.ShouldConsumePaymentsKey, null);
    }
}
