/*
 * Carries referrer data text plus flags for whether the referrer service was available and
 * supported.
 */
package ir.welrenex.code.network.models;

public class UpdateGoogleReferrerDataRequestModel {
    public String DeviceUniqueKey;
    public boolean IsServiceAvailable;
    public boolean IsSupported;
    public String Data;
}
