/*
 * Maps one table of a shared SQLite database onto Records. A subclass supplies its Table. find and
 * querySingle build SELECT text and run it through query, which turns each cursor row into a
 * Record. save, saveAll, delete and truncateCache write through compiled statements or execSQL.
 * Every call reaches the file through database(), which keeps one SQLiteOpenHelper per path and,
 * while opening, tells it which model to use, so creating or upgrading tables runs that model's
 * registeredModels and onUpgrade.
 */
package com.dalmeria.studio.data;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.dalmeria.studio.LogCat;
import com.dalmeria.studio.Synchronization;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Model of one table. All models of an app share one SQLite database, named by setDatabase(),
 * which holds the tables of every model that registeredModels() lists.
 */
public abstract class SQLModel implements Serializable {
	private static final long serialVersionUID = 1L;

	/** One open helper per database file, shared by all models and threads */
	private static final HashMap<String, Helper> sHelpers = new HashMap<String, Helper>();

	private transient Context mContext;
	private final Table mTable;

	public SQLModel(Context context) {
		mContext = context;
		// The table is built once, when the model is made, and is used by every later statement.
		mTable = setTable();
	}

	/**
	 * Builds the model and saves the given record into its table.
	 */
	public SQLModel(Context context, Record data) {
		this(context);
		save(data);
	}

	/** The table of this model */
	protected abstract Table setTable();

	/** The database holding the tables */
	protected Database setDatabase() {
		return new Database(mContext.getPackageName(), 1);
	}

	/**
	 * Called when the database version grows. Return true when the upgrade has been handled;
	 * false drops and recreates every registered table (they are filled by the next full sync).
	 */
	protected boolean onUpgrade(int oldVersion, int newVersion) {
		return false;
	}

	/** Models whose tables the database holds */
	protected SQLModel[] registeredModels() {
		// By default only this model's own table is created, so a model that shares the file with
		// others must list them all here.
		return new SQLModel[] {this};
	}

	/** When true every query is logged */
	protected boolean debugEnabled() {
		return false;
	}

	public Context getContext() {
		return mContext;
	}

	public Table getTable() {
		return mTable;
	}

	public RecordSet find(String... fields) {
		return find(fields, null);
	}

	public RecordSet find(String[] fields, String conditions) {
		return find(fields, conditions, null, null, null);
	}

	/**
	 * Selects the fields of the rows matching the conditions (raw SQL, none when null), in the given
	 * order (the table's default order when null). Returns an empty set when no row matches and
	 * null when the query fails.
	 */
	public RecordSet find(String[] fields, String conditions, String order, Integer limit, Integer start) {
		final StringBuilder sql = new StringBuilder("SELECT ");
		for (int i = 0; i < fields.length; i++)
			sql.append(i > 0 ? ", " : "").append(fields[i].matches("\\w+") ? quote(fields[i]) : fields[i]);
		sql.append(" FROM ").append(quote(mTable.mName));
		if (conditions != null)
			sql.append(" WHERE ").append(conditions);
		if (order == null)
			order = mTable.mOrder;
		if (order != null)
			sql.append(" ORDER BY ").append(order);
		final ArrayList<String> args = new ArrayList<String>();
		if (limit != null || start != null) {
			// SQLite needs a LIMIT before an OFFSET, so an offset alone writes LIMIT -1, meaning
			// no limit: limit null with start 20 gives LIMIT -1 OFFSET ? and the single argument
			// "20".
			sql.append(" LIMIT ").append(limit != null ? "?" : "-1");
			if (limit != null)
				args.add(String.valueOf(limit));
		}
		if (start != null) {
			sql.append(" OFFSET ?");
			args.add(String.valueOf(start));
		}
		return query(sql.toString(), args.toArray(new String[args.size()]));
	}

	/**
	 * Runs the query and returns its first row, null when there is none or the query fails.
	 */
	public Record querySingle(String sql) {
		final RecordSet rows = query(sql, null);
		return rows == null || rows.isEmpty() ? null : rows.get(0);
	}

	/**
	 * Writes the record's values of this table's columns; other keys are ignored. A row with the
	 * record's id is updated in those columns only, otherwise a row is inserted.
	 */
	public void save(Record record) {
		final ArrayList<String> columns = new ArrayList<String>();
		// Only table columns the record has a key for are written, and a key holding null writes
		// NULL; id is kept out here and put in front only where a statement needs it.
		for (String column : mTable.mColumns.keySet())
			if (!column.equals("id") && record.containsKey(column))
				columns.add(column);
		final SQLiteDatabase db = database();
		// An id of 0, of "0" or of none is taken as new, so the insert leaves id out and SQLite
		// assigns the row id.
		if (!record.isEmpty("id")) {
			// SET `id` = ? makes the update count the row even when no other column is given
			final ArrayList<String> update = new ArrayList<String>(columns);
			update.add(0, "id");
			final StringBuilder sql = new StringBuilder("UPDATE " + quote(mTable.mName) + " SET ");
			for (int i = 0; i < update.size(); i++)
				sql.append(i > 0 ? ", " : "").append(quote(update.get(i))).append(" = ?");
			update.add("id");
			// For a record with id and name, the parameters run id, name, id against UPDATE `t`
			// SET `id` = ?, `name` = ? WHERE `id` = ?; a changed-row count above 0 ends the save.
			if (execute(db, sql.append(" WHERE `id` = ?").toString(), update, record) > 0)
				return;
			// No row had that id, so the insert keeps the record's own id.
			columns.add(0, "id");
		}
		// New rows get their creation and modification time unless the record brings them
		final String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
		final Record values = new Record(record);
		for (String column : new String[] {"created", "modified"})
			if (!values.containsKey(column)) {
				values.put(column, now);
				columns.add(column);
			}
		final StringBuilder sql = new StringBuilder("INSERT INTO " + quote(mTable.mName) + " (");
		for (int i = 0; i < columns.size(); i++)
			sql.append(i > 0 ? ", " : "").append(quote(columns.get(i)));
		sql.append(") VALUES (");
		for (int i = 0; i < columns.size(); i++)
			sql.append(i > 0 ? ", ?" : "?");
		execute(db, sql.append(")").toString(), columns, values);
	}

	/**
	 * Saves all records in one transaction.
	 */
	public void saveAll(RecordSet records) {
		final SQLiteDatabase db = database();
		// save() reaches the same open database through database(), so each statement joins this
		// transaction, and an exception from any save rolls back the whole set.
		db.beginTransaction();
		try {
			for (Record record : records)
				save(record);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void delete(Integer id) {
		// A null id binds NULL, which equals no row, so nothing is deleted.
		database().execSQL("DELETE FROM " + quote(mTable.mName) + " WHERE `id` = ?", new Object[] {id});
	}

	/**
	 * Keeps only the given number of most recently modified rows of the table (the server's cache
	 * size for it) and deletes the others.
	 */
	public void truncateCache(Integer size) {
		final String table = quote(mTable.mName);
		// Rows are ranked newest modified first, with id breaking ties; with size 100 the first
		// 100 stay and all others go.
		database().execSQL("DELETE FROM " + table + " WHERE `id` NOT IN (SELECT `id` FROM " + table
				+ " ORDER BY `modified` DESC, `id` DESC LIMIT ?)", new Object[] {size});
	}

	private RecordSet query(String sql, String[] args) {
		if (debugEnabled())
			LogCat.debug("SQL: " + sql);
		try {
			final Cursor cursor = database().rawQuery(sql, args);
			try {
				final RecordSet rows = new RecordSet();
				while (cursor.moveToNext()) {
					final Record row = new Record();
					for (int i = 0; i < cursor.getColumnCount(); i++)
						row.put(cursor.getColumnName(i), value(cursor, i));
					rows.add(row);
				}
				return rows;
			} finally {
				cursor.close();
			}
		} catch (SQLException e) {
			LogCat.error("Query failed: " + sql + " (" + e.getMessage() + ")");
			// A failure gives null rather than an empty set, so callers can tell an error from no
			// rows.
			return null;
		}
	}

	private static Object value(Cursor cursor, int i) {
		switch (cursor.getType(i)) {
			case Cursor.FIELD_TYPE_NULL:
				return null;
			case Cursor.FIELD_TYPE_INTEGER:
				// Integers come back as Long and reals as Double, which Record's number getters
				// read through their string form.
				return cursor.getLong(i);
			case Cursor.FIELD_TYPE_FLOAT:
				return cursor.getDouble(i);
			case Cursor.FIELD_TYPE_BLOB:
				return cursor.getBlob(i);
			default:
				return cursor.getString(i);
		}
	}

	/** Runs the statement with the record's values of the columns as its parameters */
	private int execute(SQLiteDatabase db, String sql, ArrayList<String> columns, Record record) {
		if (debugEnabled())
			LogCat.debug("SQL: " + sql);
		final SQLiteStatement statement = db.compileStatement(sql);
		try {
			for (int i = 0; i < columns.size(); i++)
				DatabaseUtils.bindObjectToProgram(statement, i + 1, record.getObject(columns.get(i)));
			return statement.executeUpdateDelete();
		} finally {
			statement.close();
		}
	}

	private static String quote(String name) {
		return "`" + name + "`";
	}

	/** Opens (creating or upgrading when needed) the shared database */
	private SQLiteDatabase database() {
		final Database database = setDatabase();
		final String path = mContext.getDatabasePath(database.mName).getPath();
		Helper helper;
		synchronized (sHelpers) {
			helper = sHelpers.get(path);
			if (helper == null)
				sHelpers.put(path, helper = new Helper(mContext.getApplicationContext(), database));
		}
		// Locking the helper keeps two models from swapping mModel while one is inside
		// getWritableDatabase, where onCreate and onUpgrade read it.
		synchronized (helper) {
			helper.mModel = this;
			try {
				return helper.getWritableDatabase();
			} finally {
				helper.mModel = null;
			}
		}
	}

	private void createTables(SQLiteDatabase db) {
		for (SQLModel model : registeredModels()) {
			final StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + quote(model.mTable.mName) + " (");
			String separator = "";
			for (Map.Entry<String, String> column : model.mTable.mColumns.entrySet()) {
				// Columns keep the Table's order, so id comes first; a field given without a type
				// gets an empty type.
				sql.append(separator).append(quote(column.getKey())).append(" ").append(column.getValue());
				separator = ", ";
			}
			db.execSQL(sql.append(")").toString());
		}
	}

	/** Creates and upgrades the database through the model that opens it */
	private static class Helper extends SQLiteOpenHelper {
		private SQLModel mModel;

		Helper(Context context, Database database) {
			super(context, database.mName, null, database.mVersion);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			mModel.createTables(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (mModel.onUpgrade(oldVersion, newVersion))
				return;
			for (SQLModel model : mModel.registeredModels())
				db.execSQL("DROP TABLE IF EXISTS " + quote(model.mTable.mName));
			mModel.createTables(db);
			// The emptied tables must come back whole with the next synchronization
			Synchronization.resetTime(mModel.mContext);
		}
	}

	/**
	 * A table: its name, its columns ("name TYPE", any whitespace between) and its default order.
	 * Every table has the columns id (INTEGER PRIMARY KEY), created and modified.
	 */
	public static class Table implements Serializable {
		private static final long serialVersionUID = 1L;
		private final String mName;
		private final String mOrder;
		private final LinkedHashMap<String, String> mColumns = new LinkedHashMap<String, String>();

		public Table(String name, String[] fields) {
			this(name, fields, null);
		}

		public Table(String name, String[] fields, String defaultOrder) {
			mName = name;
			mOrder = defaultOrder;
			// Putting id first reserves the first position; the later put only replaces its type,
			// since a LinkedHashMap keeps a key's place.
			mColumns.put("id", "");
			for (String field : fields) {
				// Only the first run of whitespace splits name from type: "price  REAL NOT NULL"
				// gives price with type REAL NOT NULL.
				final String[] parts = field.trim().split("\\s+", 2);
				mColumns.put(parts[0], parts.length > 1 ? parts[1] : "");
			}
			// Any type the fields gave id is replaced, while created and modified keep a type the
			// fields gave them.
			mColumns.put("id", "INTEGER PRIMARY KEY");
			if (!mColumns.containsKey("created"))
				mColumns.put("created", "TEXT");
			if (!mColumns.containsKey("modified"))
				mColumns.put("modified", "TEXT");
		}

		public String getName() {
			return mName;
		}
	}

	/**
	 * The database file name and schema version.
	 */
	public static class Database {
		private final String mName;
		private final int mVersion;

		public Database(String name, int version) {
			mName = name;
			mVersion = version;
		}
	}
}
