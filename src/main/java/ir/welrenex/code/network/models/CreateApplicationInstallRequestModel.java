/*
 * Carries install registration details: a device key and name, install source, dark mode and VPN
 * flags, and Android, APK, Chrome and WebView version codes and names.
 */
package ir.welrenex.code.network.models;

public class CreateApplicationInstallRequestModel {
    public String DeviceUniqueKey;
    public String DeviceName;
    public String InstallSource;
    public boolean IsDarkMode;
    public boolean IsUsingVpn;
    public int AndroidVersion;
    public int ApkVersionCode;
    public String ApkVersionName;
    public long ChromeVersionCode;
    public String ChromeVersionName;
    public long WebviewVersionCode;
    public String WebviewVersionName;
}
