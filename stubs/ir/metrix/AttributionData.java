// Stand-in for the Metrix attribution SDK (not served): the attribution handed to the listener.
package ir.metrix;

public class AttributionData {
    private final String acquisitionAd;
    private final String acquisitionAdSet;
    private final String acquisitionCampaign;
    private final String acquisitionSource;
    private final String acquisitionSubId;
    private final String trackerToken;
    private final AttributionStatus attributionStatus;

    public AttributionData(String acquisitionAd, String acquisitionAdSet, String acquisitionCampaign,
                           String acquisitionSource, String acquisitionSubId, String trackerToken,
                           AttributionStatus attributionStatus) {
        this.acquisitionAd = acquisitionAd;
        this.acquisitionAdSet = acquisitionAdSet;
        this.acquisitionCampaign = acquisitionCampaign;
        this.acquisitionSource = acquisitionSource;
        this.acquisitionSubId = acquisitionSubId;
        this.trackerToken = trackerToken;
        this.attributionStatus = attributionStatus;
    }

    public String getAcquisitionAd() {
        return acquisitionAd;
    }

    public String getAcquisitionAdSet() {
        return acquisitionAdSet;
    }

    public String getAcquisitionCampaign() {
        return acquisitionCampaign;
    }

    public String getAcquisitionSource() {
        return acquisitionSource;
    }

    public String getAcquisitionSubId() {
        return acquisitionSubId;
    }

    public String getTrackerToken() {
        return trackerToken;
    }

    public AttributionStatus getAttributionStatus() {
        return attributionStatus;
    }
}
