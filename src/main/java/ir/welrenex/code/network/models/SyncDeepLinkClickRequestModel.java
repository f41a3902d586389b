/*
 * Request body for one deep-link click: device key, client id, link and click time.
 */
package ir.welrenex.code.network.models;

public class SyncDeepLinkClickRequestModel {
    public String DeviceUniqueKey;
    public String ClientId;
    public String Link;
    public long ClickedAt;
}
