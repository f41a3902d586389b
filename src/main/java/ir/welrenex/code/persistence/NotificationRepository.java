/*
 * Room DAO for the Notifications table; each call runs a blocking database operation, and rows are
 * found by Id or by three notification ids together.
 */
package ir.welrenex.code.persistence;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface NotificationRepository {
    @Insert
    void insert(NotificationModel notification);

    @Delete
    void remove(NotificationModel notification);

    /**
     * Overwrites every column of the row whose Id equals the entity's Id.
     */
    @Update
    void update(NotificationModel notification);

    @Query("SELECT * FROM Notifications")
    List<NotificationModel> listAll();

    /**
     * Returns null when no row matches all three ids; if several match, only the first row read is
     * returned.
     */
    @Query("SELECT * FROM Notifications WHERE NotificationId = :notificationId and NotificationSummaryId = :notificationSummaryId and HeaderId = :headerId")
    NotificationModel get(int notificationId, int notificationSummaryId, int headerId);
}
