/*
 * Room DAO for DeepLinkClicks that inserts a click, deletes a click and reads every stored row,
 * each call blocking its caller.
 */
package ir.welrenex.code.persistence;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface DeepLinkClickRepository {
    @Insert
    void insert(DeepLinkClickModel deepLinkClick);

    /**
     * Matches the row by Id alone, so other field values do not matter.
     */
    @Delete
    void remove(DeepLinkClickModel deepLinkClick);

    @Query("SELECT * FROM DeepLinkClicks")
    List<DeepLinkClickModel> list();
}
