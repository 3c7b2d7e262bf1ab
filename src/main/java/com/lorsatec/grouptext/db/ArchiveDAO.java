package com.lorsatec.grouptext.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

import com.lorsatec.grouptext.Preferences;
import com.lorsatec.grouptext.R;
import com.lorsatec.grouptext.core.Helper;

/**
 * Process-wide singleton helper. The database handle, create SQL and table name are static, so
 * every caller shares one table definition.
 */
public class ArchiveDAO extends SQLiteOpenHelper
{

    // Database version
    public static final int	    DB_VERSION					= 2;

    // Primary key column name
    public static final String	KEY_ID						= "_id";

    // This master string is used for debug
    private final static String TAG = "ArchiveDAO";

    // instance
    private static ArchiveDAO	instance;

    // Database adapter
    private static SQLiteDatabase db;

    // SQL used for creating a database table if it isn't existed
    private static String sql;

    // Database name
    private static String dName;

    // Database table name
    public static String tName;

    /**
     * Constructor
     *
     * @param context   Context
     * @param name      Database name
     * @param sql       SQL string to create a database table
     * @param tName     Database table name
     * @param version   Database version
     */
    private ArchiveDAO(Context context, String name, String sql, String tName, int version) {
        // The helper version passed here comes from the caller. The upgrade in getInstance is
        // driven separately by DB_VERSION against the version in Preferences.
        super(context,
                name,
                null,
                version);
        String methodName = "ArchiveDAO(,,,,)";

        Helper.writeLog(TAG, methodName + " Creating or opening database [ " + name +" ].");

        // These are static fields, so the most recently constructed instance sets sql, dName and
        // tName for everyone, including the static create and upgrade helpers.
        this.sql = sql;
        this.dName = name;
        this.tName = tName;
    }

    /**
     * Get an instance of this class
     *
     * @return  This class
     */
    public static ArchiveDAO getInstance(Context context, String name, String sql, String tName, int version)
    {
        String methodName = "getInstance(): sql=" + sql + ", tablename=" + tName + ", dbName=" + name;

        if (instance == null) {
            instance = new ArchiveDAO(context, name, sql, tName, version);
            try {

                Helper.writeLog(TAG, methodName + " Creating or opening the database [ " + name + " ].");

                // Preferences holds the version last upgraded to. A lower value drops and
                // recreates the table, losing all archived rows.
                int oldDBVersion = Preferences.getArchiveDBVersion(context);

                Helper.writeLog(TAG, methodName + " stored DB version=" + oldDBVersion + ", this DB version=" +  DB_VERSION);

                // The writable handle must exist before the upgrade so there is a database to run
                // DROP and CREATE on.
                SQLiteDatabase thisdb = instance.getWritableDatabase();
                int newDBVersion = DB_VERSION;
                if (oldDBVersion < newDBVersion)
                {
                    Helper.writeLog(TAG, methodName + " have to Upgrade");
                    // Only users coming from version 1 see the warning toast. Other older versions
                    // are upgraded silently.
                    if (oldDBVersion == 1)
                    {
                        Toast.makeText(context, context.getString(R.string.instance_upgrade_warning), Toast.LENGTH_LONG).show();
                        onUpgradeStatic(thisdb, oldDBVersion, newDBVersion);
                    }
                    else
                    {
                        onUpgradeStatic(thisdb, oldDBVersion, newDBVersion);
                    }
                    // Recorded only after the upgrade has run, so an exception from
                    // getWritableDatabase leaves the old version stored.
                    Preferences.setArchiveDBVersion(context, newDBVersion);
                }
                Helper.writeLog(TAG, methodName + " setting the database [ " + name + " ].");
                // Skipped when getWritableDatabase throws. In that case instance is cleared, so
                // the next getInstance tries to open the database again.
                setDb(thisdb);
            } catch (SQLiteException se) {
                Helper.writeErrorLog(TAG, methodName + " Cound not create and/or open the database [ " + name + " ] that will be used for reading and writing.", se);
                instance = null;
            }
        }
        return instance;
    }

    /**
     * Close database
     */
    @Override
    public void close() {
        String methodName = "close()";

        // Closes the shared handle and clears the singleton, so the next getInstance builds a new
        // helper and reopens the database.
        if (instance != null) {

            Helper.writeLog(TAG, methodName + " Closing the database [ " + dName + " ].");

            // Close database
            getDb().close();

            instance = null;
        }
    }

    /**
     * Create a database table on creating the database
     *
     * @param db    Database adapter
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Called by SQLiteOpenHelper for a new database file. A failure is logged, not thrown,
        // which leaves the database without the table.
        String methodName = "onCreate()";

        Helper.writeLog(TAG, methodName + " Trying to create database table if it isn't existed [ " + sql + " ].");

        try
        {
            db.execSQL(sql);
        }catch(SQLException se)
        {
            Helper.writeErrorLog(TAG, methodName + " Could not create the database table according to the SQL statement [ " + sql +" ].", se);
        }
    }

    /**
     * Create a database table on creating the database
     *
     * @param db    Database adapter
     */
    private static void onCreateStatic(SQLiteDatabase db)
    {
        // Static twin of onCreate for code paths that have no instance at hand, namely getInstance
        // and getInReverseOrder.
        String methodName = "onCreateStatic()";

        Helper.writeLog(TAG, methodName + " Trying to create database table if it isn't existed [ " + sql + " ].");

        try
        {
            db.execSQL(sql);
        }catch(SQLException se)
        {
            Helper.writeErrorLog(TAG, methodName + " Could not create the database table according to the SQL statement [ " + sql +" ].", se);
        }
    }
    /**
     * Upgrade the database
     *
     * @param db		    Database adapter
     * @param oldVersion	Old database version
     * @param newVersion	New database version
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        String methodName = "onUpgrade()";

        // No migration takes place. Every archived row is dropped.
        Helper.writeLog(TAG, methodName + " Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");

        try {
            db.execSQL("DROP TABLE IF EXISTS " + tName);
        } catch (SQLException se) {
            Helper.writeErrorLog(TAG, methodName + " Cound not drop the database table [ " + tName + " ].", se);
        }

        // Creation is still attempted even when the drop failed, and uses the shared static sql.
        onCreate(db);
    }

    /**
     * Upgrade the database
     *
     * @param db		    Database adapter
     * @param oldVersion	Old database version
     * @param newVersion	New database version
     */
    private static void onUpgradeStatic(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        String methodName = "onUpgradeStatic()";

        Helper.writeLog(TAG, methodName + " Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");

        try {
            db.execSQL("DROP TABLE IF EXISTS " + tName);
        } catch (SQLException se) {
            Helper.writeErrorLog(TAG, methodName + " Cound not drop the database table [ " + tName + " ].", se);
        }

        onCreateStatic(db);
    }

    /**
     * Insert a new row into a table
     *
     * @return	long
     * @param 	table	Table name
     * @param 	values	Content values
     */
    private long insert(String table, ContentValues values) {
        return getDb().insertOrThrow(
                table,
                null,
                values);
    }
    /**
     * Caps the table at MAX_ENTRIES. When it is full, the first _id returned by an unordered query
     * is deleted before inserting. For example, 100 rows becomes 99 after the delete and 100 again
     * after the insert.
     */
    private long addLimited( String table, ContentValues values)
    {
        String methodName = "addLimited(String table, ContentValues values)";

        long rc;

        String[] columns = {KEY_ID};
        Cursor cursor = get(Archive.DATABASE_TABLE, columns);
        if (cursor != null)
        {
            if (cursor.moveToFirst()) {
                int rowCount = cursor.getCount();
                Helper.writeLog(TAG, methodName + " row count before insert=" + rowCount);
                // Only one row is removed per insert, so a table already above the limit stays
                // above it.
                if ((rowCount)>= Archive.MAX_ENTRIES)
                {
                    int columnIndex = cursor.getColumnIndex(KEY_ID);
                    int idToDelete = cursor.getInt(columnIndex);
                    delete(table, idToDelete);
                    Helper.writeLog(TAG, methodName + " deleting row with id="+idToDelete);
                }
            }
            else
            {
                Helper.writeLog(TAG, methodName + " unable get cursor on table " + table + ", as it was empty");
            }
            cursor.close();
        }
        else
        {
            Helper.writeLog(TAG, methodName + " unable get cursor on table " + table);
        }

        // The insert runs even if the count query gave no cursor. SQLiteDatabase.insertOrThrow
        // reports failure as an SQLException.
        rc = this.insert(table, values);

        return rc;
    }

    /**
     * Returns the new row id or -1. A -1 result or a missing column error is treated as an
     * outdated schema: the table is dropped, recreated, and the insert tried once more. Any other
     * error keeps the table and returns -1.
     */
    public long addLimited( String table, ArchiveEntry archive, int oldDBVersion)
    {
        String methodName = "addLimited(String table, ArchiveEntry entry)";

        ContentValues values = Archive.getValues(archive);

        long rc = -1;

        try
        {
            rc = this.addLimited(table, values);

            if (rc == -1)
            {
                rc = tryAddLimitedAgain(table, archive, values, oldDBVersion);
            }

            Helper.writeLog(TAG, methodName + " inserted:");
        }
        catch(SQLiteException s)
        {
            Helper.writeLog(TAG, methodName + " SQLiteException message=" + s.getMessage());
            Helper.writeLog(TAG, methodName + " SQLiteException localized message=" + s.getLocalizedMessage());

            // These are SQLite's wordings for a missing column, which means the table was created
            // before a column such as wasMMS existed.
            if(s.getMessage().trim()
                    .startsWith( "no such column:" ) || s.getMessage().contains( "has no column named" ) )
            {
                rc = tryAddLimitedAgain(table, archive, values, oldDBVersion);
            }
            else
            {
                Helper.writeLog(TAG, methodName + " failed to addLimited");
            }
        }
        return rc;
    }

    /**
     * This is a destructive retry. onUpgrade discards every archived row before inserting this one
     * entry. A SQLiteException during the retry is logged and -1 returned.
     */
    private long tryAddLimitedAgain(String table, ArchiveEntry archive, ContentValues values, int oldDBVersion)
    {
        String methodName = "tryAddLimitedAgain(String table, ArchiveEntry entry)";

        long rc = -1;

        try
        {
            onUpgrade (getDb(), oldDBVersion, DB_VERSION);
            Helper.writeLog(TAG, methodName + " managed to upgrade.");

            rc = this.addLimited(table, values);

            Helper.writeLog(TAG, methodName + " managed to addLimited:" + archive.toString());
        }
        catch(SQLiteException s)
        {
            Helper.writeLog(TAG, methodName + " failed to addLimited");

        }
        return rc;
    }

    /**
     * There is no ORDER BY, so row order is whatever SQLite returns. The caller owns the cursor
     * and must close it.
     */
    public Cursor get(String table, String[] columns){
        return getDb().query(table,//database table
                columns, //column names to return
                null, //select column / where clause
                null, // select values
                null, //not used
                null, //not used
                null); //not used
    }

    /**
     * Orders newest first by _id. On a "no such column" error the table is dropped and recreated,
     * losing its rows, and the query is repeated. Any other SQLiteException returns null.
     */
    public Cursor getInReverseOrder(String table, String[] columns, int oldDBVersion)
    {
        String methodName = "getInReverseOrder()";

        Cursor cursor = null;

        String orderString = KEY_ID +" DESC ";

        try
        {
            cursor = getDb().query(table,//database table
                    columns, //column names to return
                    null, //select column / where clause
                    null, // select values
                    null, //not used
                    null, //not used
                    orderString); //order string
        }
        catch(SQLiteException s)
        {
            Helper.writeLog(TAG, methodName + " SQLiteException message=" + s.getMessage());
            Helper.writeLog(TAG, methodName + " SQLiteException localized message=" + s.getLocalizedMessage());

            if(s.getMessage().trim()
                    .startsWith( "no such column:" ) )
            {
                Helper.writeLog(TAG, methodName + " caught wasMMS exception so trying to upgrade.");

                onUpgradeStatic(getDb(), oldDBVersion, DB_VERSION);

                Helper.writeLog(TAG, methodName + " managed to upgrade.");

                // This second query is not wrapped in a try, so an exception here reaches the
                // caller.
                cursor = getDb().query(table,//database table
                        columns, //column names to return
                        null, //select column / where clause
                        null, // select values
                        null, //not used
                        null, //not used
                        orderString); //order string

                Helper.writeLog(TAG, methodName + " managed to getInReverseOrder.");
            }
            else
            {
                Helper.writeLog(TAG, methodName + " failed to getInReverseOrder.");
            }
        }

        return cursor;
    }

    public Cursor get(String table,String[] columns,long id){
        // Positioned on the matching row if it exists. An unknown id leaves an empty cursor.
        Cursor cursor = getDb().query(true, table, columns, KEY_ID+"="+id,null,null,null,null,null);

        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    public int delete(String table){
        String methodName = "delete(String table)";

        Helper.writeLog(TAG, methodName + " deleting all rows");

        // A WHERE clause of "1" matches every row. SQLiteDatabase.delete returns the number of
        // rows removed only when the clause is non-null.
        final String filter = "1";
        return
                getDb().delete(table, filter, null);
    }

    private int delete(String table,long id){
        return getDb().delete(table, KEY_ID + "=" + id, null);
    }

    public int update(String table,long id, ContentValues values){
        return getDb().update(table, values, KEY_ID + "=" + id, null);
    }

    /**
     * setDb
     *
     * @param instance
     */
    private static void setDb(SQLiteDatabase instance) {
        db = instance;
    }

    /**
     * Get Db
     *
     * @return	Database adapter
     */
    public static SQLiteDatabase getDb() {
        // Null until getInstance has opened the database successfully for the first time.
        return db;
    }

}
