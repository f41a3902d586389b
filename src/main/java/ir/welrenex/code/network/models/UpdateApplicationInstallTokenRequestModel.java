/*
 * Request body pairing a device unique key with a token string.
 */
package ir.welrenex.code.network.models;

public class UpdateApplicationInstallTokenRequestModel {
    public String deviceUniqueKey;
    public String token;
}
