package ir.welrenex.code.persistence;

import androidx.annotation.NonNull;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.processing.Generated;

@Generated("androidx.room.RoomProcessor")
@SuppressWarnings({"unchecked", "deprecation"})
public final class NotificationRepository_Impl implements NotificationRepository {
  private final RoomDatabase __db;

  private final EntityInsertAdapter<NotificationModel> __insertAdapterOfNotificationModel;

  private final EntityDeleteOrUpdateAdapter<NotificationModel> __deleteAdapterOfNotificationModel;

  private final EntityDeleteOrUpdateAdapter<NotificationModel> __updateAdapterOfNotificationModel;

  public NotificationRepository_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfNotificationModel = new EntityInsertAdapter<NotificationModel>() {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR ABORT INTO `Notifications` (`Id`,`NotificationId`,`NotificationSummaryId`,`HeaderId`,`Topic`,`AnalyticsLabel`,`IsSynced`,`ReceivedAt`,`ClickedAt`,`SyncedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final NotificationModel entity) {
        statement.bindLong(1, entity.Id);
        statement.bindLong(2, entity.NotificationId);
        statement.bindLong(3, entity.NotificationSummaryId);
        statement.bindLong(4, entity.HeaderId);
        if (entity.Topic == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.Topic);
        }
        if (entity.AnalyticsLabel == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.AnalyticsLabel);
        }
        final int _tmp = entity.IsSynced ? 1 : 0;
        statement.bindLong(7, _tmp);
        statement.bindLong(8, entity.ReceivedAt);
        statement.bindLong(9, entity.ClickedAt);
        statement.bindLong(10, entity.SyncedAt);
      }
    };
    this.__deleteAdapterOfNotificationModel = new EntityDeleteOrUpdateAdapter<NotificationModel>() {
      @Override
      @NonNull
      protected String createQuery() {
        return "DELETE FROM `Notifications` WHERE `Id` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final NotificationModel entity) {
        statement.bindLong(1, entity.Id);
      }
    };
    this.__updateAdapterOfNotificationModel = new EntityDeleteOrUpdateAdapter<NotificationModel>() {
      @Override
      @NonNull
      protected String createQuery() {
        return "UPDATE OR ABORT `Notifications` SET `Id` = ?,`NotificationId` = ?,`NotificationSummaryId` = ?,`HeaderId` = ?,`Topic` = ?,`AnalyticsLabel` = ?,`IsSynced` = ?,`ReceivedAt` = ?,`ClickedAt` = ?,`SyncedAt` = ? WHERE `Id` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final NotificationModel entity) {
        statement.bindLong(1, entity.Id);
        statement.bindLong(2, entity.NotificationId);
        statement.bindLong(3, entity.NotificationSummaryId);
        statement.bindLong(4, entity.HeaderId);
        if (entity.Topic == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.Topic);
        }
        if (entity.AnalyticsLabel == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.AnalyticsLabel);
        }
        final int _tmp = entity.IsSynced ? 1 : 0;
        statement.bindLong(7, _tmp);
        statement.bindLong(8, entity.ReceivedAt);
        statement.bindLong(9, entity.ClickedAt);
        statement.bindLong(10, entity.SyncedAt);
        statement.bindLong(11, entity.Id);
      }
    };
  }

  @Override
  public void insert(final NotificationModel notification) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfNotificationModel.insert(_connection, notification);
      return null;
    });
  }

  @Override
  public void remove(final NotificationModel notification) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __deleteAdapterOfNotificationModel.handle(_connection, notification);
      return null;
    });
  }

  @Override
  public void update(final NotificationModel notification) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __updateAdapterOfNotificationModel.handle(_connection, notification);
      return null;
    });
  }

  @Override
  public List<NotificationModel> listAll() {
    final String _sql = "SELECT * FROM Notifications";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfIdx = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "Id");
        final int _columnIndexOfNotificationIdx = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "NotificationId");
        final int _columnIndexOfNotificationSummaryIdx = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "NotificationSummaryId");
        final int _columnIndexOfHeaderIdx = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "HeaderId");
        final int _columnIndexOfTopicx = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "Topic");
        final int _columnIndexOfAnalyticsLabelx = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "AnalyticsLabel");
        final int _columnIndexOfIsSyncedx = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "IsSynced");
        final int _columnIndexOfReceivedAtx = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ReceivedAt");
        final int _columnIndexOfClickedAtx = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ClickedAt");
        final int _columnIndexOfSyncedAtx = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "SyncedAt");
        final List<NotificationModel> _result = new ArrayList<NotificationModel>();
        while (_stmt.step()) {
          final NotificationModel _item;
          _item = new NotificationModel();
          _item.Id = (int) (_stmt.getLong(_columnIndexOfIdx));
          _item.NotificationId = (int) (_stmt.getLong(_columnIndexOfNotificationIdx));
          _item.NotificationSummaryId = (int) (_stmt.getLong(_columnIndexOfNotificationSummaryIdx));
          _item.HeaderId = (int) (_stmt.getLong(_columnIndexOfHeaderIdx));
          if (_stmt.isNull(_columnIndexOfTopicx)) {
            _item.Topic = null;
          } else {
            _item.Topic = _stmt.getText(_columnIndexOfTopicx);
          }
          if (_stmt.isNull(_columnIndexOfAnalyticsLabelx)) {
            _item.AnalyticsLabel = null;
          } else {
            _item.AnalyticsLabel = _stmt.getText(_columnIndexOfAnalyticsLabelx);
          }
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfIsSyncedx));
          _item.IsSynced = _tmp != 0;
          _item.ReceivedAt = _stmt.getLong(_columnIndexOfReceivedAtx);
          _item.ClickedAt = _stmt.getLong(_columnIndexOfClickedAtx);
          _item.SyncedAt = _stmt.getLong(_columnIndexOfSyncedAtx);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public NotificationModel get(final int notificationId, final int notificationSummaryId,
      final int headerId) {
    final String _sql = "SELECT * FROM Notifications WHERE NotificationId = ? and NotificationSummaryId = ? and HeaderId = ?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, notificationId);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, notificationSummaryId);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, headerId);
        final int _columnIndexOfIdx = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "Id");
        final int _columnIndexOfNotificationIdx = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "NotificationId");
        final int _columnIndexOfNotificationSummaryIdx = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "NotificationSummaryId");
        final int _columnIndexOfHeaderIdx = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "HeaderId");
        final int _columnIndexOfTopicx = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "Topic");
        final int _columnIndexOfAnalyticsLabelx = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "AnalyticsLabel");
        final int _columnIndexOfIsSyncedx = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "IsSynced");
        final int _columnIndexOfReceivedAtx = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ReceivedAt");
        final int _columnIndexOfClickedAtx = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ClickedAt");
        final int _columnIndexOfSyncedAtx = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "SyncedAt");
        final NotificationModel _result;
        if (_stmt.step()) {
          _result = new NotificationModel();
          _result.Id = (int) (_stmt.getLong(_columnIndexOfIdx));
          _result.NotificationId = (int) (_stmt.getLong(_columnIndexOfNotificationIdx));
          _result.NotificationSummaryId = (int) (_stmt.getLong(_columnIndexOfNotificationSummaryIdx));
          _result.HeaderId = (int) (_stmt.getLong(_columnIndexOfHeaderIdx));
          if (_stmt.isNull(_columnIndexOfTopicx)) {
            _result.Topic = null;
          } else {
            _result.Topic = _stmt.getText(_columnIndexOfTopicx);
          }
          if (_stmt.isNull(_columnIndexOfAnalyticsLabelx)) {
            _result.AnalyticsLabel = null;
          } else {
            _result.AnalyticsLabel = _stmt.getText(_columnIndexOfAnalyticsLabelx);
          }
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfIsSyncedx));
          _result.IsSynced = _tmp != 0;
          _result.ReceivedAt = _stmt.getLong(_columnIndexOfReceivedAtx);
          _result.ClickedAt = _stmt.getLong(_columnIndexOfClickedAtx);
          _result.SyncedAt = _stmt.getLong(_columnIndexOfSyncedAtx);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
