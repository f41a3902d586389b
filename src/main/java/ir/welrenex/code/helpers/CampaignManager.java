/*
 * Two public string constants name keys for campaign data and its synced flag.
 */
package ir.welrenex.code.helpers;

public class CampaignManager {

    public static final String CampaignDataKey = "campaign-data-key";

    public static final String CampaignDataSyncedKey = "campaign-data-synced-key";

}
