/*
 * Plain data holder for an install's attribution details. IFincaApiService sends it as the JSON
 * body of the campaign update request, with the attribution status carried both as an ordinal and
 * as a name.
 */
package ir.welrenex.code.helpers.models;

public class CampaignDataModel{
    public String adsName;
    public String adsGroup;
    public String adsSubGroup;
    public String adsNetwork;
    public String version;
    public int attributionStatusOrdinal;
    public String attributionStatusName;
    public String campaign;
    public String trackerToken;
    public String deviceUniqueKey;
}
