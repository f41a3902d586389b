/*
 * Room entity for one recorded deep-link click, stored in table DeepLinkClicks.
 */
package ir.welrenex.code.persistence;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "DeepLinkClicks")
public class DeepLinkClickModel {
    /**
     * Leave at 0 on insert so the database assigns the next key.
     */
    @PrimaryKey(autoGenerate = true)
    public int Id;
    public String ClientId;
    public String Link;
    public long ClickedAt;
}
