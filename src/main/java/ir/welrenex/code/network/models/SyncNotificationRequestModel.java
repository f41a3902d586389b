/*
 * Pairs a device key with stored notification entities, sending the persistence model as is.
 */
package ir.welrenex.code.network.models;

import ir.welrenex.code.persistence.NotificationModel;

import java.util.List;

public class SyncNotificationRequestModel {
    public String DeviceUniqueKey;
    public List<NotificationModel> Notifications;
}
