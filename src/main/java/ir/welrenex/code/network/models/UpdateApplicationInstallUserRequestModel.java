/*
 * Request body whose only content is the device unique key.
 */
package ir.welrenex.code.network.models;

public class UpdateApplicationInstallUserRequestModel {
    public String deviceUniqueKey;
}
