// Stand-in for the Metrix attribution SDK (not served by any registry): it keeps the listener the
// app sets, and a run or a test hands it an attribution through deliverAttribution.
package ir.metrix;

public final class Metrix {

    public interface OnAttributionChangeListener {
        void onAttributionChanged(AttributionData attributionData);
    }

    private static OnAttributionChangeListener attributionListener;

    private Metrix() {
    }

    public static void setOnAttributionChangedListener(OnAttributionChangeListener listener) {
        attributionListener = listener;
    }

    /** Plays the SDK's part: the attribution its server would report reaches the app's listener. */
    public static void deliverAttribution(AttributionData attributionData) {
        if (attributionListener != null) {
            attributionListener.onAttributionChanged(attributionData);
        }
    }
}
