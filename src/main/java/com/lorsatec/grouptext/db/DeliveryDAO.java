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
 * Process-wide singleton. db, sql, tName and dName are static, so they hold the values from the
 * most recently constructed instance.
 */
public class DeliveryDAO extends SQLiteOpenHelper
{

    public static final String KEY_ID = "_id";
    public static final int DB_VERSION = 1;

    private static final String TAG = "DeliveryDAO";

    /**
     * Our Singleton Object
     */
    private static DeliveryDAO instance;

    /**
     * This stays null if opening failed in getInstance. The instance is still returned in that
     * case.
     */
    private static SQLiteDatabase db;

    /**
     * SQL statement to create our database
     */
    private static String sql;
    /**
     * Our database table name
     */
    public static String tName;
    /**
     * Our database name
     */
    private static String dName;
    private static Context mContext;

    /**
     * Constructor, instantiate the database and therefore the table
     *
     * @param ctx       Application context.
     * @param dbName    The database name.
     * @param sql       The SQL statement to use when creating the table
     * @param tableName The database table name
     */
    private DeliveryDAO(Context ctx, String dbName, String sql, String tableName, int ver)
    {

        super(ctx, dbName, null, ver);

        String methodName = "DeliveryDAO(,,,,)";

        Helper.writeLog(TAG, methodName + " Creating or opening database [ " + dbName + " ].");

        DeliveryDAO.sql = sql;
        DeliveryDAO.dName = dbName;
        DeliveryDAO.tName = tableName;

    }

    /**
     * Needs to also open the database
     *
     * @param ctx       Application context
     * @param sql       The SQL statement to use when creating the table
     * @param dbName    The database name
     * @param tableName The database table name
     */
    public static DeliveryDAO getInstance(Context ctx, String dbName, String sql, String tableName, int ver)
    {

        String methodName = "getInstance(): sql=" + sql + ", tablename=" +
                tableName +
                ", dbName=" +
                dbName;

        if (instance == null)
        {
            // Assigned before the open is attempted, and cleared again if the open fails, so a
            // later call tries the open again.
            instance = new DeliveryDAO(ctx, dbName, sql, tableName, ver);
            try
            {

                Helper.writeLog(TAG, methodName + " Creating or opening the database [ " + dbName + " ].");

                // The table version kept in Preferences is separate from SQLiteOpenHelper's own
                // version. When it is lower than DB_VERSION, the table is dropped and recreated,
                // losing all rows.
                int oldTableVersion = Preferences.getDeliveriesTableVersion(ctx);
                Helper.writeLog(TAG,
                        methodName +
                                " stored DB version=" + oldTableVersion +
                                ", this DB version=" + DB_VERSION
                );
                // Opening may first run this helper's onCreate or onUpgrade, based on the version
                // given to the constructor.
                SQLiteDatabase db = instance.getWritableDatabase();

                if (oldTableVersion < DB_VERSION)
                {
                    Helper.writeLog(TAG, methodName + " have to Upgrade");
                    if (oldTableVersion == DB_VERSION)
                    {
                        Toast.makeText(ctx,
                                ctx.getString(R.string.instance_upgrade_warning),
                                Toast.LENGTH_LONG).show();
                        onUpgradeStatic(db, oldTableVersion, DB_VERSION);
                    }
                    else
                    {
                        onUpgradeStatic(db, oldTableVersion, DB_VERSION);
                    }
                    // onUpgradeStatic logs SQL errors instead of throwing them, so the new version
                    // is saved even if the drop or create failed. That keeps the upgrade from
                    // repeating on later starts.
                    Preferences.setDeliveriesTableVersion(ctx, DB_VERSION);
                }

                Helper.writeLog(TAG, methodName + " setting the database [ " + dbName + " ].");

                setDb(db);

            }
            catch (SQLiteException se)
            {
                Helper.writeErrorLog(TAG, methodName + " Cound not create and/or open the database [ " + dbName + " ] that will be used for reading and writing.", se);
                instance = null;
            }
        }

        return instance;
    }

    @Override
    public void close()
    {

        String methodName = "close()";

        // This closes the shared static database for every holder of the instance. Clearing
        // instance makes the next getInstance build a new helper.
        if (instance != null)
        {
            Helper.writeLog(TAG, methodName + " Closing the database [ " + dName + " ].");
            SQLiteDatabase db = getDb();
            if (db == null)
            {
                Helper.writeLog(TAG, methodName + " no DB to close!");
                new Throwable(" no DB to close");
            }
            else
            {
                db.close();
            }
            instance = null;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {

        String methodName = "onCreate()";

        Helper.writeLog(TAG, methodName + " Trying to create database table if it isn't existed [ " + DeliveryDAO.sql + " ].");
        try
        {
            db.execSQL(DeliveryDAO.sql);
        }
        catch (SQLException se)
        {
            Helper.writeErrorLog(TAG, methodName + " Could not create the database table according to the SQL statement [ " + DeliveryDAO.sql + " ].", se);
        }
    }

    /**
     * Same as onCreate, but callable from static getInstance. Failures are only logged, so the
     * table may be missing afterwards.
     */
    private static void onCreateStatic(SQLiteDatabase db)
    {

        String methodName = "onCreateStatic()";

        Helper.writeLog(TAG, methodName + " Trying to create database table if it isn't existed [ " + sql + " ].");
        try
        {
            db.execSQL(sql);
        }
        catch (SQLException se)
        {
            Helper.writeErrorLog(TAG, methodName + " Could not create the database table according to the SQL statement [ " + sql + " ].", se);
        }
    }

    /**
     * Destroys all delivery rows. tryAddLimitedAgain also calls this directly, not only
     * SQLiteOpenHelper.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {

        String methodName = "onUpgrade()";

        Helper.writeLog(TAG, methodName + " Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        try
        {
            db.execSQL("DROP TABLE IF EXISTS " + DeliveryDAO.tName);
        }
        catch (SQLException se)
        {
            Helper.writeErrorLog(TAG, methodName + " Cound not drop the database table [ " + DeliveryDAO.tName + " ].", se);
        }
        onCreate(db);

    }

    // Upgrades by dropping and recreating the table
    private static void onUpgradeStatic(SQLiteDatabase db, int oldVersion, int newVersion)
    {

        String methodName = "onUpgradeStatic()";

        Helper.writeLog(TAG, methodName + " Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        try
        {
            db.execSQL("DROP TABLE IF EXISTS " + DeliveryDAO.tName);
        }
        catch (SQLException se)
        {
            Helper.writeErrorLog(TAG, methodName + " Cound not drop the database table [ " + DeliveryDAO.tName + " ].", se);
        }
        onCreateStatic(db);

    }

    private long insert(String table, ContentValues values)
    {

        return getDb().insertOrThrow(table, null, values);

    }

    /*
     * To keep the table from growing without bound, check whether we are at the MAX_ENTRIES limit first, and if so delete a row before the insert
     */
    private long addLimited(String table, ContentValues values)
    {

        String methodName = "addLimited(String table, ContentValues values)";

        //override the columns  we will use for peeking
        String[] columns =
                {
                        KEY_ID
                };

        Cursor cursor = get(Delivery.DATABASE_TABLE, columns);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {

                int count = cursor.getCount();

                Helper.writeLog(TAG, methodName + " row count before insert=" + count);

                //at the limit, so delete the first row returned
                if (count >= Delivery.MAX_ENTRIES)
                {
                    int idColumn = cursor.getColumnIndex(KEY_ID);
                    int id = cursor.getInt(idColumn);

                    delete(table, id);

                    Helper.writeLog(TAG, methodName + " deleting row with id=" + id);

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

        long rc = insert(table, values);

        return rc;
    }

    /**
     * Returns the new row id or -1. On a missing column error the table is dropped and
     * recreated, losing every stored delivery, and the insert is tried once more. Any other
     * error keeps the table and returns -1.
     */
    public long addLimited(String table, DeliveryEntry entry, int oldDBVersion)
    {

        String methodName = "addLimited(String table, DeliveryEntry entry)";

        ContentValues values = Delivery.getValues(entry);
        long rc = -1;

        //in a try catch in case the DB structure has changed
        try
        {
            rc = addLimited(table, values);
            if (rc == -1)
            {
                rc = tryAddLimitedAgain(table, entry, values, oldDBVersion);
            }
            Helper.writeLog(TAG, methodName + " inserted:");
        }
        catch (SQLiteException s)
        {

            Helper.writeLog(TAG, methodName + " SQLiteException message=" + s.getMessage());
            Helper.writeLog(TAG, methodName + " SQLiteException localized message=" + s.getLocalizedMessage());

            //a missing column means the table is outdated, so upgrade the DB and try again
            if (s.getMessage().trim().startsWith("no such column:") || s.getMessage().contains("has no column named"))
            {
                rc = tryAddLimitedAgain(table, entry, values, oldDBVersion);
            }
            else
            {
                Helper.writeLog(TAG, methodName + " failed to addLimited");
            }
        }

        return rc;

    }

    /**
     * Drops and recreates the table before inserting. Returns -1 if either step throws
     * SQLiteException.
     */
    private long tryAddLimitedAgain(String table, DeliveryEntry entry, ContentValues values, int oldDBVersion)
    {

        String methodName = "tryAddLimitedAgain(String table, DeliveryEntry entry)";

        long rc = -1;

        //we'll try anyway!
        try
        {
            onUpgrade(DeliveryDAO.getDb(), oldDBVersion, DB_VERSION);
            Helper.writeLog(TAG, methodName + " managed to upgrade.");
            rc = addLimited(table, values);
            Helper.writeLog(TAG, methodName + " managed to addLimited:" + entry.toString());
        }
        catch (SQLiteException e)
        {
            Helper.writeLog(TAG, methodName + " failed to addLimited");
        }

        return rc;
    }

    public Cursor get(String table, String[] columns)
    {
        return getDb().query(table, columns, null, null, null, null, null);
    }

    public Cursor getForTimeStamp(String table, String[] columns, int oldDBVersion, String requestedTimeStamp)
    {

        String methodName = "getForTimeStamp()";

        // Ascending _id returns rows oldest-inserted first.
        String order = "_id ASC ";

        String where = Delivery.COL_TIMESTAMP + "=?";
        // String.valueOf on a null String yields "null". A null timestamp therefore matches rows
        // whose text is "null" instead of throwing.
        String[] whereArgs = { String.valueOf(requestedTimeStamp) };

        Helper.writeLog(TAG, methodName + " where=" + where + ", timeStamp=" + requestedTimeStamp);

        Cursor cursor = null;
        //in a try catch in case the DB structure has changed
        try
        {
            cursor = getDb().query(
                    table,
                    columns,
                    where,
                    whereArgs,
                    null,
                    null,
                    order);
        }
        catch (SQLiteException s)
        {
            Helper.writeLog(TAG, methodName + " SQLiteException message=" + s.getMessage());
            Helper.writeLog(TAG, methodName + " SQLiteException localized message=" + s.getLocalizedMessage());
            Helper.writeLog(TAG, methodName + " failed to getForTimeStamp.");
        }
        return cursor;
    }

    public Cursor get(String table, String[] columns, long id)
    {
        // The cursor is returned already positioned on its first row, if any.
        Cursor cursor = getDb().query(
                true,
                table,
                columns,
                KEY_ID + "=" + id,
                null, null, null, null, null
        );
        if (cursor != null)
        {
            cursor.moveToFirst();
        }
        return cursor;
    }


    public int delete(String table)
    {
        // A where clause of "1" deletes every row and still makes delete return how many were
        // removed.
        return getDb().delete(table, "1", null);
    }//end method delete

    /*
     * Deletes a single row by its id
     */
    public int delete(String table, long id)
    {
        // The id is a long concatenated as a number, so it needs no quoting.
        return getDb().delete(table, KEY_ID + "=" + id, null);
    }

    public int update(String table, long id, ContentValues values)
    {
        return getDb().update(table, values, KEY_ID + "=" + id, null);
    }

    /**
     * Setter method for db
     *
     * @param db the db to set
     */
    public static void setDb(SQLiteDatabase db)
    {
        DeliveryDAO.db = db;
    }

    /**
     * Getter method for db
     *
     * @return the db
     */
    public static SQLiteDatabase getDb()
    {
        return db;
    }


}
