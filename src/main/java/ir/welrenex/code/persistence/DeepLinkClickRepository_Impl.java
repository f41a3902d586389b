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
public final class DeepLinkClickRepository_Impl implements DeepLinkClickRepository {
  private final RoomDatabase __db;

  private final EntityInsertAdapter<DeepLinkClickModel> __insertAdapterOfDeepLinkClickModel;

  private final EntityDeleteOrUpdateAdapter<DeepLinkClickModel> __deleteAdapterOfDeepLinkClickModel;

  public DeepLinkClickRepository_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfDeepLinkClickModel = new EntityInsertAdapter<DeepLinkClickModel>() {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR ABORT INTO `DeepLinkClicks` (`Id`,`ClientId`,`Link`,`ClickedAt`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final DeepLinkClickModel entity) {
        statement.bindLong(1, entity.Id);
        if (entity.ClientId == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.ClientId);
        }
        if (entity.Link == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.Link);
        }
        statement.bindLong(4, entity.ClickedAt);
      }
    };
    this.__deleteAdapterOfDeepLinkClickModel = new EntityDeleteOrUpdateAdapter<DeepLinkClickModel>() {
      @Override
      @NonNull
      protected String createQuery() {
        return "DELETE FROM `DeepLinkClicks` WHERE `Id` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final DeepLinkClickModel entity) {
        statement.bindLong(1, entity.Id);
      }
    };
  }

  @Override
  public void insert(final DeepLinkClickModel deepLinkClick) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfDeepLinkClickModel.insert(_connection, deepLinkClick);
      return null;
    });
  }

  @Override
  public void remove(final DeepLinkClickModel deepLinkClick) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __deleteAdapterOfDeepLinkClickModel.handle(_connection, deepLinkClick);
      return null;
    });
  }

  @Override
  public List<DeepLinkClickModel> list() {
    final String _sql = "SELECT * FROM DeepLinkClicks";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfIdx = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "Id");
        final int _columnIndexOfClientIdx = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ClientId");
        final int _columnIndexOfLinkx = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "Link");
        final int _columnIndexOfClickedAtx = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ClickedAt");
        final List<DeepLinkClickModel> _result = new ArrayList<DeepLinkClickModel>();
        while (_stmt.step()) {
          final DeepLinkClickModel _item;
          _item = new DeepLinkClickModel();
          _item.Id = (int) (_stmt.getLong(_columnIndexOfIdx));
          if (_stmt.isNull(_columnIndexOfClientIdx)) {
            _item.ClientId = null;
          } else {
            _item.ClientId = _stmt.getText(_columnIndexOfClientIdx);
          }
          if (_stmt.isNull(_columnIndexOfLinkx)) {
            _item.Link = null;
          } else {
            _item.Link = _stmt.getText(_columnIndexOfLinkx);
          }
          _item.ClickedAt = _stmt.getLong(_columnIndexOfClickedAtx);
          _result.add(_item);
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
