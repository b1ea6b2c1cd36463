/*
 * Reads and writes rows of the SQLite table titres, and one statement on the table extraits,
 * through Room. Writes go through an insert adapter or through reusable compiled statements set up
 * in the constructor, and each write runs in its own transaction. Reads bind their arguments into
 * pooled RoomSQLiteQuery objects, walk a Cursor and map columns into TitreLocal or summary
 * objects. The search methods page, pageEntendu and compteEntendu share one filter pattern: an
 * empty station matches all stations, motif is a LIKE pattern, and aimes switches a key list on or
 * off. The compiled statements and the db handle passed in are shared across calls.
 */
package fr.talraria.aceradios.donnees;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.paging.PagingSource;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.paging.LimitOffsetPagingSource;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import fr.talraria.aceradios.coeur.RequetesEntendu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"unchecked", "deprecation"})
public final class TitresDao_Impl implements TitresDao {
  // Room database used by every statement and query here; all transactions begin and end on it.
  private final RoomDatabase db;

  // Inserts TitreLocal rows with INSERT OR IGNORE, so a row that breaks a table constraint is
  // skipped instead of raising an error.
  private final EntityInsertionAdapter<TitreLocal> __insertionAdapterOfTitreLocal;

  // Holds one fixed UPDATE statement, as each of the four holders below holds one fixed UPDATE or
  // DELETE; each call borrows the compiled statement with acquire and must hand it back with
  // release.
  private final SharedSQLiteStatement __preparedStmtOfMajPochette;

  private final SharedSQLiteStatement __preparedStmtOfRetirer;

  private final SharedSQLiteStatement __preparedStmtOfRenommerStation;

  private final SharedSQLiteStatement __preparedStmtOfRetirerStation;

  private final SharedSQLiteStatement __preparedStmtOfRenommerStationExtraits;

  // Only supplies query texts; no SQL runs here, and each statement is compiled when its holder is
  // first used.
  public TitresDao_Impl(@NonNull final RoomDatabase __db) {
    this.db = __db;
    this.__insertionAdapterOfTitreLocal = new EntityInsertionAdapter<TitreLocal>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) turns a num of 0 into NULL, so a TitreLocal built with num 0 never stores 0
        // in that column; the column list fixes the bind indexes, num 1 through pochette 10.
        return "INSERT OR IGNORE INTO `titres` (`num`,`station`,`artiste`,`titre`,`cle`,`debut`,`fin`,`methode`,`origine`,`pochette`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final TitreLocal entity) {
        statement.bindLong(1, entity.getNum());
        statement.bindString(2, entity.getStation());
        statement.bindString(3, entity.getArtiste());
        statement.bindString(4, entity.getTitre());
        statement.bindString(5, entity.getCle());
        statement.bindLong(6, entity.getDebut());
        // fin, methode and pochette are nullable in TitreLocal and are bound as SQL NULL when
        // absent; the other fields are bound directly.
        if (entity.getFin() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getFin());
        }
        if (entity.getMethode() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getMethode());
        }
        statement.bindString(9, entity.getOrigine());
        if (entity.getPochette() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getPochette());
        }
      }
    };
    // pochette is parameter 1 and num is parameter 2, matching the bind order in majPochette.
    this.__preparedStmtOfMajPochette = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE titres SET pochette = ? WHERE num = ?";
        return _query;
      }
    };
    this.__preparedStmtOfRetirer = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM titres WHERE station = ? AND debut = ?";
        return _query;
      }
    };
    this.__preparedStmtOfRenommerStation = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // OR IGNORE makes SQLite skip any row whose new station would cause a constraint conflict,
        // leaving that row under the old name, instead of aborting the whole update.
        final String _query = "UPDATE OR IGNORE titres SET station = ? WHERE station = ?";
        return _query;
      }
    };
    this.__preparedStmtOfRetirerStation = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM titres WHERE station = ?";
        return _query;
      }
    };
    this.__preparedStmtOfRenommerStationExtraits = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Works on extraits rather than titres, so renaming a station in titres leaves extraits
        // unchanged unless renommerStationExtraits is also called.
        final String _query = "UPDATE extraits SET station = ? WHERE station = ?";
        return _query;
      }
    };
  }

  // Inserts one row in its own transaction and returns the new row id; a row skipped by OR IGNORE
  // yields -1 rather than an exception.
  @Override
  public long ajouter(@NonNull final TitreLocal titre) {
    // Room check that rejects this blocking call while a coroutine transaction is open on the
    // database; most methods here run it before touching the database.
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      // setTransactionSuccessful is reached only if the insert returns normally; if it throws,
      // endTransaction in the finally rolls the transaction back.
      final long _result = __insertionAdapterOfTitreLocal.insertAndReturnId(titre);
      db.setTransactionSuccessful();
      return _result;
    } finally {
      db.endTransaction();
    }
  }

  // All rows go in under one transaction, so they commit together and a failure part way through
  // rolls back the earlier inserts; rows skipped by OR IGNORE do not stop the batch.
  @Override
  public void ajouterTous(@NonNull final List<TitreLocal> titres) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      __insertionAdapterOfTitreLocal.insert(titres);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  // Runs the interface's default migrerAlias body against this instance inside one transaction;
  // calls it makes to methods here open nested transactions that join this outer one, so
  // everything commits or rolls back as a unit.
  @Override
  public void migrerAlias(@NonNull final Map<String, String> alias) {
    db.beginTransaction();
    try {
      TitresDao.DefaultImpls.migrerAlias(this, alias);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  // Sets pochette on the row whose num matches; when no row matches nothing changes and no error
  // is reported, because the affected-row count from executeUpdateDelete is discarded.
  @Override
  public void majPochette(final long num, @NonNull final String pochette) {
    db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMajPochette.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, pochette);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, num);
    // The outer finally returns the compiled statement to its holder even when the transaction
    // fails, so the next call can reuse it.
    try {
      db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    } finally {
      __preparedStmtOfMajPochette.release(_stmt);
    }
  }

  // Deletes every row with exactly this station and debut, whether that is none, one or several,
  // in one transaction.
  @Override
  public void retirer(@NonNull final String station, final long debut) {
    db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRetirer.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, station);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, debut);
    try {
      db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    } finally {
      __preparedStmtOfRetirer.release(_stmt);
    }
  }

  // nouveau binds to parameter 1, the SET value, and ancien binds to parameter 2, the WHERE value;
  // because of OR IGNORE, rows that would conflict can remain under ancien afterwards.
  @Override
  public void renommerStation(@NonNull final String ancien, @NonNull final String nouveau) {
    db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRenommerStation.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, nouveau);
    _argIndex = 2;
    _stmt.bindString(_argIndex, ancien);
    try {
      db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    } finally {
      __preparedStmtOfRenommerStation.release(_stmt);
    }
  }

  // Deletes every titres row of the given station in one statement; extraits is not touched.
  @Override
  public void retirerStation(@NonNull final String ancien) {
    db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRetirerStation.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, ancien);
    try {
      db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    } finally {
      __preparedStmtOfRetirerStation.release(_stmt);
    }
  }

  // Binds its arguments the same way as renommerStation but runs on extraits without OR IGNORE, so
  // a constraint conflict aborts the update and the transaction rolls back.
  @Override
  public void renommerStationExtraits(@NonNull final String ancien, @NonNull final String nouveau) {
    db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRenommerStationExtraits.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, nouveau);
    _argIndex = 2;
    _stmt.bindString(_argIndex, ancien);
    try {
      db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    } finally {
      __preparedStmtOfRenommerStationExtraits.release(_stmt);
    }
  }

  // Returns at most limite rows of one station, newest debut first; limite 20 on a station with 50
  // rows yields the 20 with the highest debut, and a negative limite removes the cap in SQLite.
  @Override
  @NonNull
  public List<TitreLocal> station(@NonNull final String station, final int limite) {
    final String _sql = "SELECT * FROM titres WHERE station = ? ORDER BY debut DESC LIMIT ?";
    // Borrowed from Room's shared pool with room for two arguments; the finally releases it, so it
    // must not be used after the method returns.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, station);
    _argIndex = 2;
    _statement.bindLong(_argIndex, limite);
    db.assertNotSuspendingTransaction();
    // false skips copying the cursor into memory and null passes no cancellation signal, so rows
    // are read from the live cursor before it is closed.
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop, because SELECT * gives no
      // fixed order; a missing column throws IllegalArgumentException.
      final int _cursorIndexOfNum = CursorUtil.getColumnIndexOrThrow(_cursor, "num");
      final int _cursorIndexOfStation = CursorUtil.getColumnIndexOrThrow(_cursor, "station");
      final int _cursorIndexOfArtiste = CursorUtil.getColumnIndexOrThrow(_cursor, "artiste");
      final int _cursorIndexOfTitre = CursorUtil.getColumnIndexOrThrow(_cursor, "titre");
      final int _cursorIndexOfCle = CursorUtil.getColumnIndexOrThrow(_cursor, "cle");
      final int _cursorIndexOfDebut = CursorUtil.getColumnIndexOrThrow(_cursor, "debut");
      final int _cursorIndexOfFin = CursorUtil.getColumnIndexOrThrow(_cursor, "fin");
      final int _cursorIndexOfMethode = CursorUtil.getColumnIndexOrThrow(_cursor, "methode");
      final int _cursorIndexOfOrigine = CursorUtil.getColumnIndexOrThrow(_cursor, "origine");
      final int _cursorIndexOfPochette = CursorUtil.getColumnIndexOrThrow(_cursor, "pochette");
      // getCount only sizes the list; rows are still consumed one by one with moveToNext.
      final List<TitreLocal> _result = new ArrayList<TitreLocal>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final TitreLocal _item;
        final long _tmpNum;
        _tmpNum = _cursor.getLong(_cursorIndexOfNum);
        final String _tmpStation;
        _tmpStation = _cursor.getString(_cursorIndexOfStation);
        final String _tmpArtiste;
        _tmpArtiste = _cursor.getString(_cursorIndexOfArtiste);
        final String _tmpTitre;
        _tmpTitre = _cursor.getString(_cursorIndexOfTitre);
        final String _tmpCle;
        _tmpCle = _cursor.getString(_cursorIndexOfCle);
        final long _tmpDebut;
        _tmpDebut = _cursor.getLong(_cursorIndexOfDebut);
        final Long _tmpFin;
        // Nullable columns are tested with isNull first, because getLong or getString on a NULL
        // column cannot be relied on to give null.
        if (_cursor.isNull(_cursorIndexOfFin)) {
          _tmpFin = null;
        } else {
          _tmpFin = _cursor.getLong(_cursorIndexOfFin);
        }
        final String _tmpMethode;
        if (_cursor.isNull(_cursorIndexOfMethode)) {
          _tmpMethode = null;
        } else {
          _tmpMethode = _cursor.getString(_cursorIndexOfMethode);
        }
        final String _tmpOrigine;
        _tmpOrigine = _cursor.getString(_cursorIndexOfOrigine);
        final String _tmpPochette;
        if (_cursor.isNull(_cursorIndexOfPochette)) {
          _tmpPochette = null;
        } else {
          _tmpPochette = _cursor.getString(_cursorIndexOfPochette);
        }
        // Arguments follow the TitreLocal constructor order, which matches the insert's column
        // order.
        _item = new TitreLocal(_tmpNum,_tmpStation,_tmpArtiste,_tmpTitre,_tmpCle,_tmpDebut,_tmpFin,_tmpMethode,_tmpOrigine,_tmpPochette);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the largest debut among rows with a non-empty titre, either for one station or, when
  // station is the empty string, across all stations.
  @Override
  @Nullable
  public Long dernierDebut(@NonNull final String station) {
    // station is bound twice, once for the empty-string test and once for the equality, because
    // each ? takes its own argument.
    final String _sql = "SELECT MAX(debut) FROM titres WHERE (? = '' OR station = ?) AND titre != ''";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, station);
    _argIndex = 2;
    _statement.bindString(_argIndex, station);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final Long _result;
      // MAX over no matching rows still returns one row holding NULL, so the isNull branch covers
      // an empty table or an unknown station; the moveToFirst branch is only a fallback.
      if (_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getLong(0);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Rows whose debut is at or after depuis, newest first, at most limite of them; the bound is
  // inclusive, so depuis 1000 keeps a row with debut 1000.
  @Override
  @NonNull
  public List<TitreLocal> depuis(final long depuis, final int limite) {
    final String _sql = "SELECT * FROM titres WHERE debut >= ? ORDER BY debut DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, depuis);
    _argIndex = 2;
    _statement.bindLong(_argIndex, limite);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _cursorIndexOfNum = CursorUtil.getColumnIndexOrThrow(_cursor, "num");
      final int _cursorIndexOfStation = CursorUtil.getColumnIndexOrThrow(_cursor, "station");
      final int _cursorIndexOfArtiste = CursorUtil.getColumnIndexOrThrow(_cursor, "artiste");
      final int _cursorIndexOfTitre = CursorUtil.getColumnIndexOrThrow(_cursor, "titre");
      final int _cursorIndexOfCle = CursorUtil.getColumnIndexOrThrow(_cursor, "cle");
      final int _cursorIndexOfDebut = CursorUtil.getColumnIndexOrThrow(_cursor, "debut");
      final int _cursorIndexOfFin = CursorUtil.getColumnIndexOrThrow(_cursor, "fin");
      final int _cursorIndexOfMethode = CursorUtil.getColumnIndexOrThrow(_cursor, "methode");
      final int _cursorIndexOfOrigine = CursorUtil.getColumnIndexOrThrow(_cursor, "origine");
      final int _cursorIndexOfPochette = CursorUtil.getColumnIndexOrThrow(_cursor, "pochette");
      final List<TitreLocal> _result = new ArrayList<TitreLocal>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final TitreLocal _item;
        final long _tmpNum;
        _tmpNum = _cursor.getLong(_cursorIndexOfNum);
        final String _tmpStation;
        _tmpStation = _cursor.getString(_cursorIndexOfStation);
        final String _tmpArtiste;
        _tmpArtiste = _cursor.getString(_cursorIndexOfArtiste);
        final String _tmpTitre;
        _tmpTitre = _cursor.getString(_cursorIndexOfTitre);
        final String _tmpCle;
        _tmpCle = _cursor.getString(_cursorIndexOfCle);
        final long _tmpDebut;
        _tmpDebut = _cursor.getLong(_cursorIndexOfDebut);
        final Long _tmpFin;
        if (_cursor.isNull(_cursorIndexOfFin)) {
          _tmpFin = null;
        } else {
          _tmpFin = _cursor.getLong(_cursorIndexOfFin);
        }
        final String _tmpMethode;
        if (_cursor.isNull(_cursorIndexOfMethode)) {
          _tmpMethode = null;
        } else {
          _tmpMethode = _cursor.getString(_cursorIndexOfMethode);
        }
        final String _tmpOrigine;
        _tmpOrigine = _cursor.getString(_cursorIndexOfOrigine);
        final String _tmpPochette;
        if (_cursor.isNull(_cursorIndexOfPochette)) {
          _tmpPochette = null;
        } else {
          _tmpPochette = _cursor.getString(_cursorIndexOfPochette);
        }
        _item = new TitreLocal(_tmpNum,_tmpStation,_tmpArtiste,_tmpTitre,_tmpCle,_tmpDebut,_tmpFin,_tmpMethode,_tmpOrigine,_tmpPochette);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Binds the filter once and hands it to LimitOffsetPagingSource, which adds its own LIMIT and
  // OFFSET for each page load. Argument order is station, station, depuis, motif, aimes, then the
  // keys, which differs from pageEntendu where depuis comes first.
  @Override
  @NonNull
  public PagingSource<Integer, TitreLocal> page(@NonNull final String station, final long depuis,
      @NonNull final String motif, final int aimes, @NonNull final List<String> cles) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM titres WHERE (");
    _stringBuilder.append("?");
    _stringBuilder.append(" = '' OR station = ");
    _stringBuilder.append("?");
    _stringBuilder.append(") AND debut >= ");
    _stringBuilder.append("?");
    // motif is a LIKE pattern that uses a backslash as its escape character: a literal % or _ must
    // be preceded by a backslash, and a motif of % matches every non-null cle.
    _stringBuilder.append(" AND cle LIKE ");
    _stringBuilder.append("?");
    _stringBuilder.append(" ESCAPE '\\' AND (");
    // aimes 0 turns the key filter off; any other value keeps only rows whose cle is in cles. With
    // an empty cles no placeholders are appended and SQLite reads IN () as false, so a nonzero
    // aimes then matches nothing.
    _stringBuilder.append("?");
    _stringBuilder.append(" = 0 OR cle IN (");
    final int _inputSize = cles.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    // num DESC gives rows with equal debut a defined order, which keeps OFFSET-based pages
    // consistent between loads.
    _stringBuilder.append(")) ORDER BY debut DESC, num DESC");
    final String _sql = _stringBuilder.toString();
    // Five fixed arguments plus one per key; with three keys the count is 8 and the keys take
    // indexes 6 to 8.
    final int _argCount = 5 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindString(_argIndex, station);
    _argIndex = 2;
    _statement.bindString(_argIndex, station);
    _argIndex = 3;
    _statement.bindLong(_argIndex, depuis);
    _argIndex = 4;
    _statement.bindString(_argIndex, motif);
    _argIndex = 5;
    _statement.bindLong(_argIndex, aimes);
    _argIndex = 6;
    for (String _item : cles) {
      _statement.bindString(_argIndex, _item);
      _argIndex++;
    }
    // The table name lets the source watch for writes to titres and invalidate itself, so
    // consumers reload after inserts, deletes or renames.
    return new LimitOffsetPagingSource<TitreLocal>(_statement, db, "titres") {
      @Override
      @NonNull
      protected List<TitreLocal> convertRows(@NonNull final Cursor cursor) {
        final int _cursorIndexOfNum = CursorUtil.getColumnIndexOrThrow(cursor, "num");
        final int _cursorIndexOfStation = CursorUtil.getColumnIndexOrThrow(cursor, "station");
        final int _cursorIndexOfArtiste = CursorUtil.getColumnIndexOrThrow(cursor, "artiste");
        final int _cursorIndexOfTitre = CursorUtil.getColumnIndexOrThrow(cursor, "titre");
        final int _cursorIndexOfCle = CursorUtil.getColumnIndexOrThrow(cursor, "cle");
        final int _cursorIndexOfDebut = CursorUtil.getColumnIndexOrThrow(cursor, "debut");
        final int _cursorIndexOfFin = CursorUtil.getColumnIndexOrThrow(cursor, "fin");
        final int _cursorIndexOfMethode = CursorUtil.getColumnIndexOrThrow(cursor, "methode");
        final int _cursorIndexOfOrigine = CursorUtil.getColumnIndexOrThrow(cursor, "origine");
        final int _cursorIndexOfPochette = CursorUtil.getColumnIndexOrThrow(cursor, "pochette");
        final List<TitreLocal> _result = new ArrayList<TitreLocal>(cursor.getCount());
        while (cursor.moveToNext()) {
          final TitreLocal _item_1;
          final long _tmpNum;
          _tmpNum = cursor.getLong(_cursorIndexOfNum);
          final String _tmpStation;
          _tmpStation = cursor.getString(_cursorIndexOfStation);
          final String _tmpArtiste;
          _tmpArtiste = cursor.getString(_cursorIndexOfArtiste);
          final String _tmpTitre;
          _tmpTitre = cursor.getString(_cursorIndexOfTitre);
          final String _tmpCle;
          _tmpCle = cursor.getString(_cursorIndexOfCle);
          final long _tmpDebut;
          _tmpDebut = cursor.getLong(_cursorIndexOfDebut);
          final Long _tmpFin;
          if (cursor.isNull(_cursorIndexOfFin)) {
            _tmpFin = null;
          } else {
            _tmpFin = cursor.getLong(_cursorIndexOfFin);
          }
          final String _tmpMethode;
          if (cursor.isNull(_cursorIndexOfMethode)) {
            _tmpMethode = null;
          } else {
            _tmpMethode = cursor.getString(_cursorIndexOfMethode);
          }
          final String _tmpOrigine;
          _tmpOrigine = cursor.getString(_cursorIndexOfOrigine);
          final String _tmpPochette;
          if (cursor.isNull(_cursorIndexOfPochette)) {
            _tmpPochette = null;
          } else {
            _tmpPochette = cursor.getString(_cursorIndexOfPochette);
          }
          _item_1 = new TitreLocal(_tmpNum,_tmpStation,_tmpArtiste,_tmpTitre,_tmpCle,_tmpDebut,_tmpFin,_tmpMethode,_tmpOrigine,_tmpPochette);
          _result.add(_item_1);
        }
        return _result;
      }
    };
  }

  // Groups the matching rows by cle and returns one summary per key, with its latest debut, its
  // row count and its concatenated stations; limite and decalage select one page of these groups.
  @Override
  @NonNull
  public List<RequetesEntendu.Ligne> pageEntendu(final long depuis, @NonNull final String station,
      @NonNull final String motif, final int aimes, @NonNull final List<String> cles,
      @NonNull final String tri, final int limite, final int decalage) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // artiste, titre and pochette are bare columns; with a single MAX aggregate, SQLite takes them
    // from a row holding the group's largest debut. GROUP_CONCAT adds one station per row,
    // comma-separated, so a station with three rows appears three times.
    _stringBuilder.append("SELECT cle, artiste, titre, pochette, MAX(debut) AS dernier, COUNT(*) AS passages, GROUP_CONCAT(station) AS stations FROM titres WHERE debut >= ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND (");
    _stringBuilder.append("?");
    _stringBuilder.append(" = '' OR station = ");
    _stringBuilder.append("?");
    // titre != '' also drops rows whose titre is NULL, because that comparison yields NULL, which
    // does not pass the WHERE.
    _stringBuilder.append(") AND titre != '' AND cle LIKE ");
    _stringBuilder.append("?");
    _stringBuilder.append(" ESCAPE '\\' AND (");
    _stringBuilder.append("?");
    _stringBuilder.append(" = 0 OR cle IN (");
    final int _inputSize = cles.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    // tri is bound three times, and each CASE yields NULL for every row unless tri matches it:
    // PASSAGES sorts by count descending, ARTISTE by the whole cle, TITRE by the part of cle after
    // the first pipe. Any other value falls through to dernier DESC, then cle.
    _stringBuilder.append(")) GROUP BY cle ORDER BY CASE WHEN ");
    _stringBuilder.append("?");
    _stringBuilder.append(" = 'PASSAGES' THEN COUNT(*) END DESC, CASE WHEN ");
    _stringBuilder.append("?");
    _stringBuilder.append(" = 'ARTISTE' THEN cle END, CASE WHEN ");
    _stringBuilder.append("?");
    // For cle x|y, instr gives 2 and substr from position 3 yields y; a cle with no pipe gives
    // instr 0, so substr from 1 keeps the whole cle.
    _stringBuilder.append(" = 'TITRE' THEN substr(cle, instr(cle, '|') + 1) END, dernier DESC, cle LIMIT ");
    _stringBuilder.append("?");
    _stringBuilder.append(" OFFSET ");
    _stringBuilder.append("?");
    final String _sql = _stringBuilder.toString();
    // Ten fixed arguments plus one per key; with two keys, the keys sit at 6 and 7, tri at 8, 9
    // and 10, limite at 11 and decalage at 12, for a total of 12.
    final int _argCount = 10 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, depuis);
    _argIndex = 2;
    _statement.bindString(_argIndex, station);
    _argIndex = 3;
    _statement.bindString(_argIndex, station);
    _argIndex = 4;
    _statement.bindString(_argIndex, motif);
    _argIndex = 5;
    _statement.bindLong(_argIndex, aimes);
    _argIndex = 6;
    for (String _item : cles) {
      _statement.bindString(_argIndex, _item);
      _argIndex++;
    }
    // Indexes after the key list are offset by its size, because the key placeholders sit in the
    // middle of the query.
    _argIndex = 6 + _inputSize;
    _statement.bindString(_argIndex, tri);
    _argIndex = 7 + _inputSize;
    _statement.bindString(_argIndex, tri);
    _argIndex = 8 + _inputSize;
    _statement.bindString(_argIndex, tri);
    _argIndex = 9 + _inputSize;
    _statement.bindLong(_argIndex, limite);
    _argIndex = 10 + _inputSize;
    _statement.bindLong(_argIndex, decalage);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final List<RequetesEntendu.Ligne> _result = new ArrayList<RequetesEntendu.Ligne>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final RequetesEntendu.Ligne _item_1;
        final String _tmpCle;
        // Columns are read by position in the SELECT list: cle 0, artiste 1, titre 2, pochette 3,
        // dernier 4, passages 5, stations 6.
        _tmpCle = _cursor.getString(0);
        final String _tmpArtiste;
        _tmpArtiste = _cursor.getString(1);
        final String _tmpTitre;
        _tmpTitre = _cursor.getString(2);
        final String _tmpPochette;
        if (_cursor.isNull(3)) {
          _tmpPochette = null;
        } else {
          _tmpPochette = _cursor.getString(3);
        }
        final long _tmpDernier;
        _tmpDernier = _cursor.getLong(4);
        final int _tmpPassages;
        _tmpPassages = _cursor.getInt(5);
        final String _tmpStations;
        if (_cursor.isNull(6)) {
          _tmpStations = null;
        } else {
          _tmpStations = _cursor.getString(6);
        }
        _item_1 = new RequetesEntendu.Ligne(_tmpCle,_tmpArtiste,_tmpTitre,_tmpPochette,_tmpDernier,_tmpPassages,_tmpStations);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Counts distinct cle under the same filters and argument order as pageEntendu, which gives the
  // total number of lines pageEntendu can return; a count of 45 with limite 20 means pages at
  // decalage 0, 20 and 40.
  @Override
  public int compteEntendu(final long depuis, @NonNull final String station,
      @NonNull final String motif, final int aimes, @NonNull final List<String> cles) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT COUNT(DISTINCT cle) FROM titres WHERE debut >= ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND (");
    _stringBuilder.append("?");
    _stringBuilder.append(" = '' OR station = ");
    _stringBuilder.append("?");
    _stringBuilder.append(") AND titre != '' AND cle LIKE ");
    _stringBuilder.append("?");
    _stringBuilder.append(" ESCAPE '\\' AND (");
    _stringBuilder.append("?");
    _stringBuilder.append(" = 0 OR cle IN (");
    final int _inputSize = cles.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append("))");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 5 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, depuis);
    _argIndex = 2;
    _statement.bindString(_argIndex, station);
    _argIndex = 3;
    _statement.bindString(_argIndex, station);
    _argIndex = 4;
    _statement.bindString(_argIndex, motif);
    _argIndex = 5;
    _statement.bindLong(_argIndex, aimes);
    _argIndex = 6;
    for (String _item : cles) {
      _statement.bindString(_argIndex, _item);
      _argIndex++;
    }
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _result;
      // An aggregate query without GROUP BY returns exactly one row, so the 0 branch is only a
      // fallback.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // One StationEntendue for each station that has rows since depuis with a non-empty titre,
  // holding its number of distinct cle; a station whose rows all have an empty titre is left out
  // rather than reported with 0, and the query sets no order.
  @Override
  @NonNull
  public List<StationEntendue> stationsEntendu(final long depuis) {
    final String _sql = "SELECT station, COUNT(DISTINCT cle) AS titres FROM titres WHERE debut >= ? AND titre != '' GROUP BY station";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, depuis);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final List<StationEntendue> _result = new ArrayList<StationEntendue>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final StationEntendue _item;
        final String _tmpStation;
        _tmpStation = _cursor.getString(0);
        final int _tmpTitres;
        _tmpTitres = _cursor.getInt(1);
        _item = new StationEntendue(_tmpStation,_tmpTitres);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Counts every row, including rows with an empty titre that the other counts exclude.
  @Override
  public int nombre() {
    final String _sql = "SELECT COUNT(*) FROM titres";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Each distinct combination of artiste, titre and station among rows with a non-empty titre; the
  // same artiste and titre on two stations yields two entries.
  @Override
  @NonNull
  public List<TitreStation> titresStations() {
    final String _sql = "SELECT DISTINCT artiste, titre, station FROM titres WHERE titre != ''";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final List<TitreStation> _result = new ArrayList<TitreStation>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final TitreStation _item;
        final String _tmpArtiste;
        _tmpArtiste = _cursor.getString(0);
        final String _tmpTitre;
        _tmpTitre = _cursor.getString(1);
        final String _tmpStation;
        _tmpStation = _cursor.getString(2);
        _item = new TitreStation(_tmpArtiste,_tmpTitre,_tmpStation);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns no type converters, since every column maps directly to a long, an int or a String, or
  // to a nullable form of one.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
