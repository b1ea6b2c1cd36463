/*
 * Implements EmpreintesDao on Room for two tables: extracts (extraits) and their fingerprint rows
 * (empreintes), which point to an extract through the extrait column. Writes go through two
 * insertion adapters or a compiled DELETE. Reads bind a pooled RoomSQLiteQuery and go through one
 * of three cursor readers: lireLignes, lireExtraits and compter. plusAnciens yields the nums that
 * retirerEmpreintes and retirerExtraits take, and the two deletions are independent. Every method
 * is blocking and must not run inside a suspending Room transaction.
 */
package fr.talraria.aceradios.donnees;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room access to `extraits` and `empreintes`, in the form of {@link TitresDao_Impl}: each write
 * runs in its own transaction (or joins the caller's), each query releases its cursor and statement
 * in `finally`.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class EmpreintesDao_Impl implements EmpreintesDao {
  private final RoomDatabase db;

  // Reused for every extract insert; bind fills the eleven columns in the order of createQuery.
  private final EntityInsertionAdapter<ExtraitLocal> __insertionAdapterOfExtraitLocal;

  private final EntityInsertionAdapter<EmpreinteLocale> __insertionAdapterOfEmpreinteLocale;

  public EmpreintesDao_Impl(@NonNull final RoomDatabase __db) {
    this.db = __db;
    this.__insertionAdapterOfExtraitLocal = new EntityInsertionAdapter<ExtraitLocal>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR IGNORE: an extract whose `id` is already stored is skipped and
        // `insertAndReturnId` returns -1.
        return "INSERT OR IGNORE INTO `extraits` (`num`,`id`,`artiste`,`titre`,`cle`,`station`,`position`,`duree`,`methode`,`le`,`origine`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ExtraitLocal entity) {
        // A num of 0 turns into NULL through nullif, letting SQLite choose the row number of a new
        // extract.
        statement.bindLong(1, entity.getNum());
        statement.bindString(2, entity.getId());
        statement.bindString(3, entity.getArtiste());
        statement.bindString(4, entity.getTitre());
        statement.bindString(5, entity.getCle());
        // station, position and methode are the only nullable columns; the others are bound as
        // they are.
        if (entity.getStation() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getStation());
        }
        if (entity.getPosition() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getPosition());
        }
        statement.bindLong(8, entity.getDuree());
        if (entity.getMethode() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getMethode());
        }
        statement.bindLong(10, entity.getLe());
        statement.bindString(11, entity.getOrigine());
      }
    };
    this.__insertionAdapterOfEmpreinteLocale = new EntityInsertionAdapter<EmpreinteLocale>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // A plain INSERT: a row breaking a constraint raises an error instead of being skipped.
        return "INSERT INTO `empreintes` (`hash`,`extrait`,`decalage`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final EmpreinteLocale entity) {
        statement.bindLong(1, entity.getHash());
        statement.bindLong(2, entity.getExtrait());
        statement.bindLong(3, entity.getDecalage());
      }
    };
  }

  @Override
  public long ajouterExtrait(@NonNull final ExtraitLocal extrait) {
    // Room rejects this blocking call on a thread running a suspending withTransaction.
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfExtraitLocal.insertAndReturnId(extrait);
      // Reached only if the insert returned; an exception skips it, so endTransaction rolls back.
      db.setTransactionSuccessful();
      return _result;
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void ajouterEmpreintes(@NonNull final List<EmpreinteLocale> empreintes) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      // The whole list shares this transaction, so one failing row leaves none of it stored.
      __insertionAdapterOfEmpreinteLocale.insert(empreintes);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void retirerEmpreintes(@NonNull final List<Long> nums) {
    // Deletes by the extrait column, so it removes every fingerprint of the given extracts.
    supprimer("DELETE FROM empreintes WHERE extrait IN (", nums);
  }

  @Override
  public void retirerExtraits(@NonNull final List<Long> nums) {
    // Deletes only extract rows; their fingerprints remain until retirerEmpreintes removes them.
    supprimer("DELETE FROM extraits WHERE num IN (", nums);
  }

  // One placeholder per number; an empty list deletes nothing.
  private void supprimer(@NonNull final String debut, @NonNull final List<Long> nums) {
    db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append(debut);
    // For three nums the SQL ends in "IN (?,?,?)", bound 1 to 3 below.
    StringUtil.appendPlaceholders(_stringBuilder, nums.size());
    _stringBuilder.append(")");
    final SupportSQLiteStatement _stmt = db.compileStatement(_stringBuilder.toString());
    int _argIndex = 1;
    for (Long _item : nums) {
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  @NonNull
  public List<LigneEmpreinte> lignes(@NonNull final List<Integer> hashes) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT hash, extrait, decalage FROM empreintes WHERE hash IN (");
    StringUtil.appendPlaceholders(_stringBuilder, hashes.size());
    _stringBuilder.append(")");
    // The pooled query is sized to the number of hashes and given back to the pool by lireLignes.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_stringBuilder.toString(), hashes.size());
    int _argIndex = 1;
    for (Integer _item : hashes) {
      // Integer hashes are bound as long; a null element would fail on unboxing.
      _statement.bindLong(_argIndex, _item);
      _argIndex++;
    }
    return lireLignes(_statement);
  }

  // In insertion order (rowid), the order the extract's fingerprints were given in.
  @Override
  @NonNull
  public List<LigneEmpreinte> empreintesDe(final long num) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT hash, extrait, decalage FROM empreintes WHERE extrait = ? ORDER BY rowid", 1);
    _statement.bindLong(1, num);
    return lireLignes(_statement);
  }

  @NonNull
  private List<LigneEmpreinte> lireLignes(@NonNull final RoomSQLiteQuery _statement) {
    db.assertNotSuspendingTransaction();
    // Read by position, matching the SELECT order hash, extrait, decalage.
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final List<LigneEmpreinte> _result = new ArrayList<LigneEmpreinte>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(new LigneEmpreinte(_cursor.getInt(0), _cursor.getLong(1), _cursor.getInt(2)));
      }
      return _result;
    } finally {
      // Cursor and pooled query are released even when reading throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  @Nullable
  public ExtraitLocal extrait(final long num) {
    // First matching row, or null when none.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM extraits WHERE num = ?", 1);
    _statement.bindLong(1, num);
    final List<ExtraitLocal> _liste = lireExtraits(_statement);
    return _liste.isEmpty() ? null : _liste.get(0);
  }

  @Override
  @Nullable
  public ExtraitLocal extraitParId(@NonNull final String id) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM extraits WHERE id = ?", 1);
    _statement.bindString(1, id);
    final List<ExtraitLocal> _liste = lireExtraits(_statement);
    return _liste.isEmpty() ? null : _liste.get(0);
  }

  // Newest first (by `le`, then by insertion).
  @Override
  @NonNull
  public List<ExtraitLocal> extraits(final int limite) {
    // SQLite reads a negative LIMIT as no limit, so a limite of -1 returns every extract.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM extraits ORDER BY le DESC, num DESC LIMIT ?", 1);
    _statement.bindLong(1, limite);
    return lireExtraits(_statement);
  }

  @NonNull
  private List<ExtraitLocal> lireExtraits(@NonNull final RoomSQLiteQuery _statement) {
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      // SELECT * is read by column name, so a missing column throws IllegalArgumentException
      // rather than shifting fields.
      final int _num = CursorUtil.getColumnIndexOrThrow(_cursor, "num");
      final int _id = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _artiste = CursorUtil.getColumnIndexOrThrow(_cursor, "artiste");
      final int _titre = CursorUtil.getColumnIndexOrThrow(_cursor, "titre");
      final int _cle = CursorUtil.getColumnIndexOrThrow(_cursor, "cle");
      final int _station = CursorUtil.getColumnIndexOrThrow(_cursor, "station");
      final int _position = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
      final int _duree = CursorUtil.getColumnIndexOrThrow(_cursor, "duree");
      final int _methode = CursorUtil.getColumnIndexOrThrow(_cursor, "methode");
      final int _le = CursorUtil.getColumnIndexOrThrow(_cursor, "le");
      final int _origine = CursorUtil.getColumnIndexOrThrow(_cursor, "origine");
      final List<ExtraitLocal> _result = new ArrayList<ExtraitLocal>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        // Nullable columns go through isNull first; num, duree and le are read straight.
        _result.add(new ExtraitLocal(_cursor.getLong(_num), _cursor.getString(_id),
            _cursor.getString(_artiste), _cursor.getString(_titre), _cursor.getString(_cle),
            _cursor.isNull(_station) ? null : _cursor.getString(_station),
            _cursor.isNull(_position) ? null : _cursor.getInt(_position),
            _cursor.getInt(_duree),
            _cursor.isNull(_methode) ? null : _cursor.getString(_methode),
            _cursor.getLong(_le), _cursor.getString(_origine)));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int nombre() {
    return compter(RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM extraits", 0));
  }

  @Override
  public int nombrePour(@NonNull final String cle) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM extraits WHERE cle = ?", 1);
    _statement.bindString(1, cle);
    return compter(_statement);
  }

  private int compter(@NonNull final RoomSQLiteQuery _statement) {
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      // COUNT(*) always yields one row; the 0 only covers an empty cursor.
      return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // The `n` oldest extracts (by `le`, then by insertion).
  @Override
  @NonNull
  public List<Long> plusAnciens(final int n) {
    // Ties on le fall back to num: le 10, 10, 20 with n = 2 gives the two le-10 extracts in num
    // order.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT num FROM extraits ORDER BY le, num LIMIT ?", 1);
    _statement.bindLong(1, n);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(_cursor.getLong(0));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // These entities need no type converters.
    return Collections.emptyList();
  }
}
