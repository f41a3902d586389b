/*
 * Request body pairing a device unique key with a long duration.
 */
package ir.welrenex.code.network.models;

public class UpdateApplicationInstallIntroductionDataRequestModel {
    public String deviceUniqueKey;
    public long duration;
}
