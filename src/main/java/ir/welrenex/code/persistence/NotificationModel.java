/*
 * Room entity for a received notification in table Notifications, whose sync state is derived from
 * its ClickedAt and SyncedAt timestamps.
 */
package ir.welrenex.code.persistence;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "Notifications")
public class NotificationModel {
    @PrimaryKey(autoGenerate = true)
    public int Id;
    public int NotificationId;
    public int NotificationSummaryId;
    public int HeaderId;
    public String Topic;
    public String AnalyticsLabel;
    public boolean IsSynced;
    public long ReceivedAt;
    public long ClickedAt;
    public long SyncedAt;

    /**
     * A clicked notification counts as synced only when SyncedAt is later than ClickedAt; for
     * example, ClickedAt 100 with SyncedAt 150 gives true. SyncedAt is compared with
     * System.currentTimeMillis, so it holds epoch milliseconds.
     */
    public boolean isSynced() {
        // unclicked notifications count as synced once 5 days have passed since their last sync
        return (ClickedAt > 0 && SyncedAt > ClickedAt) || (ClickedAt == 0 && SyncedAt > 0 && SyncedAt + 432000000L < System.currentTimeMillis());
    }

    /**
     * True if the notification was never synced or was clicked after its last sync; for example,
     * ClickedAt 200 with SyncedAt 150 gives true.
     */
    public boolean shouldSync() {
        return SyncedAt == 0 || ClickedAt > SyncedAt;
    }
}
