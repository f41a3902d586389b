/*
 * Request body pairing a device unique key with broadcast referrer data text.
 */
package ir.welrenex.code.network.models;

public class UpdateBroadcastReferrerDataRequestModel {
    public String DeviceUniqueKey;
    public String Data;
}
