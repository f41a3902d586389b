/*
 * Response body holding a single field, a device unique key string.
 */
package ir.welrenex.code.network.models;

public class CreateApplicationInstallResponseModel {
    public String deviceUniqueKey;
}
