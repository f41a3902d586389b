/*
 * Declares no fields, so it carries no data from a response.
 */
package ir.welrenex.code.network.models;

public class SyncNotificationResponseModel {
}
