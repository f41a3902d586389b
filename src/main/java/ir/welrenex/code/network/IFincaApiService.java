/*
 * Retrofit declaration of the backend's install, notification and deep-link endpoints.
 * FincaApiService builds the implementation with a Gson converter, so each @Body model is sent as
 * JSON and typed responses are parsed back into models. Every path begins with a slash, so
 * Retrofit resolves it from the host root and drops any path in the base URL. The Call<Void>
 * endpoints report only the HTTP status, and their response body is discarded.
 */
package ir.welrenex.code.network;

import ir.welrenex.code.helpers.models.CampaignDataModel;
import ir.welrenex.code.network.models.CreateApplicationInstallRequestModel;
import ir.welrenex.code.network.models.CreateApplicationInstallResponseModel;
import ir.welrenex.code.network.models.SyncDeepLinkClickRequestModel;
import ir.welrenex.code.network.models.SyncNotificationRequestModel;
import ir.welrenex.code.network.models.SyncNotificationResponseModel;
import ir.welrenex.code.network.models.UpdateApplicationInstallIntroductionDataRequestModel;
import ir.welrenex.code.network.models.UpdateApplicationInstallTokenRequestModel;
import ir.welrenex.code.network.models.UpdateApplicationInstallUserRequestModel;
import ir.welrenex.code.network.models.UpdateBroadcastReferrerDataRequestModel;
import ir.welrenex.code.network.models.UpdateGoogleReferrerDataRequestModel;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.PUT;

public interface IFincaApiService {
    /**
     * Only this sync call returns data, which is parsed into SyncNotificationResponseModel.
     */
    @POST("/api/v1/Children/Notification/Sync")
    Call<SyncNotificationResponseModel> syncNotifications(@Body SyncNotificationRequestModel notifications);

    @POST("/api/v1/Children/DeepLinkClick/Sync")
    Call<Void> syncDeepLinkClicks(@Body SyncDeepLinkClickRequestModel deepLinkClicks);

    /**
     * Create is a POST with its own response model. The later install updates are PUTs that return
     * nothing.
     */
    @POST("/api/v1/Children/ApplicationInstall/Create")
    Call<CreateApplicationInstallResponseModel> createApplicationInstall(@Body CreateApplicationInstallRequestModel applicationInstall);

    /**
     * This update reuses the create request model instead of having a separate update model.
     */
    @PUT("/api/v1/Children/ApplicationInstall/Update")
    Call<Void> updateApplicationInstall(@Body CreateApplicationInstallRequestModel request);

    @PUT("/api/v1/Children/ApplicationInstall/UpdateFirebaseToken")
    Call<Void> updateApplicationInstallToken(@Body UpdateApplicationInstallTokenRequestModel applicationInstall);


    /**
     * The campaign model from helpers is sent directly as the body. Gson takes the JSON keys from
     * its public field names, so renaming a field changes what the server receives.
     */
    @PUT("/api/v1/Children/ApplicationInstall/UpdateCampaign")
    Call<Void> updateCampaignData(@Body CampaignDataModel campaignData);

    @PUT("/api/v1/Children/ApplicationInstall/UpdateBroadcastReferrerData")
    Call<Void> updateBroadcastReferrerData(@Body UpdateBroadcastReferrerDataRequestModel request);

    @PUT("/api/v1/Children/ApplicationInstall/UpdateGoogleReferrerData")
    Call<Void> updateGoogleReferrerData(@Body UpdateGoogleReferrerDataRequestModel request);

    @PUT("/api/v1/Children/ApplicationInstall/UpdateIntroductionData")
    Call<Void> updateApplicationInstallIntroductionData(@Body UpdateApplicationInstallIntroductionDataRequestModel request);

    @PUT("/api/v1/Children/ApplicationInstall/UpdateUser")
    Call<Void> updateApplicationInstallUser(@Body UpdateApplicationInstallUserRequestModel request);
}
