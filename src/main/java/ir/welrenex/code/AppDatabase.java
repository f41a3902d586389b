package ir.welrenex.code;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import ir.welrenex.code.persistence.DeepLinkClickModel;
import ir.welrenex.code.persistence.DeepLinkClickRepository;
import ir.welrenex.code.persistence.NotificationModel;
import ir.welrenex.code.persistence.NotificationRepository;

// The app's Room database; AppDatabase_Impl is its generated implementation.
@Database(entities = {NotificationModel.class, DeepLinkClickModel.class}, version = 2)
public abstract class AppDatabase extends RoomDatabase {
    private static volatile AppDatabase instance;

    public abstract NotificationRepository notifications();

    public abstract DeepLinkClickRepository deepLinkClicks();

    // One instance for the whole process: the activity, services and workers share it. The
    // network callbacks also read and write it on the main thread.
    public static synchronized AppDatabase getDatabase(Context context) {
        if (instance == null) {
            instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "app_database")
                    .allowMainThreadQueries()
                    .build();
        }
        return instance;
    }
}
