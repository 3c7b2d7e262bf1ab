/*
 * Defines the deliveries table and converts between its rows and DeliveryEntry objects. getDAO
 * passes the table name and create statement to DeliveryDAO and returns the shared DAO that the
 * read methods take as an argument. getValues turns an entry into ContentValues for insertion.
 * getDeliveryEntrys reads the whole table and filters by timestamp in Java, while
 * getDeliveryEntrysCursorForTimeStamp filters in SQL and returns the open cursor. Flags are stored
 * as text.
 */
package com.lorsatec.grouptext.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lorsatec.grouptext.core.Helper;

import java.util.ArrayList;

/**
 * Our database table definition for delivery reports
 */
public class Delivery
{
    /**
     * The name and version of the database, and the table name
     */
    public static final String DATABASE_NAME = "data";
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_TABLE = "deliveries";

    //flags are stored as text values
    public static String TRUE = "Y";
    public static String FALSE = "N";

    public static final String COL_TIMESTAMP = "timeStamp";
    public static final String COL_NUMBER = "number";
    public static final String COL_NAME = "name";
    public static final String COL_WAS_OK = "wasOK";
    /**
     * Every data column is text not null. A null in any field makes the insert fail and
     * DeliveryDAO.addLimited return -1.
     */
    public static final String TABLE_CREATE =
            "create table " +
                    DATABASE_TABLE +
                    " (" +
                    DeliveryDAO.KEY_ID +
                    " integer primary key autoincrement, " +
                    COL_TIMESTAMP +
                    " text not null," +
                    COL_NUMBER +
                    " text not null," +
                    COL_NAME +
                    " text not null," +
                    COL_WAS_OK +
                    " text not null " +
                    ");";
    /**
     * The maximum number of rows kept in the table; this is per recipient NOT per message
     */
    public static final int MAX_ENTRIES = 1000;

    static final String TAG = "Delivery";

    /**
     * A new array is built on each call, with _id first; the readers below look columns up by
     * name, so the order is not relied on here.
     */
    public static String[] getColumns()
    {
        String[] columns =
                {
                        DeliveryDAO.KEY_ID,
                        COL_TIMESTAMP,
                        COL_NUMBER,
                        COL_NAME,
                        COL_WAS_OK
                };
        return columns;
    }

    /**
     * Values are put without null checks; a null reaches the not-null columns and fails at insert.
     */
    public static ContentValues getValues(
            String timeStamp,
            String number,
            String name,
            String wasOK
    )
    {
        ContentValues values = new ContentValues();
        values.put(COL_TIMESTAMP, timeStamp);
        values.put(COL_NUMBER, number);
        values.put(COL_NAME, name);
        values.put(COL_WAS_OK, wasOK);

        return values;
    }

    public static ContentValues getValues(
            DeliveryEntry entry
    )
    {

        // wasOK comes from the entry, so it is already TRUE or FALSE text; the other three values
        // pass through unchanged.
        ContentValues values = getValues(
                entry.getTimeStamp(),
                entry.getNumber(),
                entry.getName(),
                entry.wasOK()
        );

        return values;
    }

    /**
     * A null timestamp makes getDeliveryEntrys skip its filter and keep every row.
     */
    public static ArrayList<DeliveryEntry> getAllDeliveryEntrys(DeliveryDAO dao, String[] columns)
    {

        //we'll send in  null here obtain ALL entries
        ArrayList<DeliveryEntry> list = getDeliveryEntrysForTimeStamp(dao, columns, null);

        return list;
    }

    public static ArrayList<DeliveryEntry> getDeliveryEntrysForTimeStamp(DeliveryDAO dao, String[] columns, String requestedTimeStamp)
    {

        ArrayList<DeliveryEntry> list = getDeliveryEntrys(
                dao,
                columns,
                requestedTimeStamp
        );

        return list;
    }

    private static ArrayList<DeliveryEntry> getDeliveryEntrys(DeliveryDAO dao, String[] columns, String requestedTimeStamp)
    {

        String methodName = "getDeliveryEntrys()";

        // The query has no where clause or ordering, so every row is read and the timestamp match
        // happens in the loop below.
        Cursor cursor = dao.get(DATABASE_TABLE, columns);

        // Indexes are found by name, so any columns array containing these four works; a name not
        // in the array gives -1.
        int timeStampColumn = cursor.getColumnIndex(COL_TIMESTAMP);
        int numberColumn = cursor.getColumnIndex(COL_NUMBER);
        int nameColumn = cursor.getColumnIndex(COL_NAME);
        int wasOKColumn = cursor.getColumnIndex(COL_WAS_OK);

        ArrayList<DeliveryEntry> list = new ArrayList<DeliveryEntry>();
        // On an empty table moveToFirst is false and the list stays empty; otherwise the loop
        // steps getCount times with moveToNext.
        if ((cursor != null) && (cursor.moveToFirst()))
        {
            int count = cursor.getCount();
            for (int i = 0; i < count; i++)
            {

                String timeStamp = cursor.getString(timeStampColumn);
                String number = cursor.getString(numberColumn);
                String name = cursor.getString(nameColumn);
                String wasOK = cursor.getString(wasOKColumn);

                // Example: requesting "123" against rows stamped "123", "456", "123" yields two
                // entries, in query order.
                if (requestedTimeStamp == null)
                {
                    list = addToList(
                            list,
                            timeStamp,
                            number,
                            name,
                            wasOK
                    );
                }
                else if (timeStamp.equals(requestedTimeStamp))
                {
                    list = addToList(
                            list,
                            timeStamp,
                            number,
                            name,
                            wasOK
                    );
                }

                cursor.moveToNext();
            }
        }

        cursor.close();

        Helper.writeLog(TAG, methodName + "returning delivery list of size=" + list.size());

        return list;

    }

    /**
     * The entry is appended to the list passed in, and that same list is returned.
     */
    private static ArrayList<DeliveryEntry> addToList(
            ArrayList<DeliveryEntry> list,
            String timeStamp,
            String number,
            String name,
            String wasOK
    )
    {
        DeliveryEntry delivery = new DeliveryEntry(
                timeStamp,
                number,
                name,
                wasOK
        );
        list.add(delivery);
        return list;
    }

    /**
     * Unlike getDeliveryEntrysForTimeStamp, the query does the filtering and returns rows in
     * ascending _id order. The result is null if the query threw. The moveToFirst below, used for
     * logging, leaves a non-empty cursor on its first row. The caller must close the cursor.
     */
    public static Cursor getDeliveryEntrysCursorForTimeStamp(DeliveryDAO dao, String[] columns, int oldDBVersion, String requestedTimeStamp)
    {

        String methodName = "getDeliveryEntrys()";

        Cursor cursor = dao.getForTimeStamp(
                DATABASE_TABLE,
                columns,
                oldDBVersion,
                requestedTimeStamp
        );

        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                int count = cursor.getCount();
                Helper.writeLog(TAG, methodName + "returning cursor of size=" + count);
            }
            else
            {
                Helper.writeLog(TAG, methodName + "returning cursor=[]");
            }
        }
        else
        {
            Helper.writeLog(TAG, methodName + "returning cursor=null");
        }

        return cursor;
    }

    /**
     * true gives TRUE ("Y"); false gives FALSE ("N").
     */
    public static String getStringBoolean(boolean aBoolean)
    {
        String myBoolean = FALSE;

        if (aBoolean == true)
        {
            myBoolean = TRUE;
        }

        return myBoolean;
    }

    /**
     * Returns the shared DeliveryDAO for the deliveries table
     */
    public static DeliveryDAO getDAO(Context context)
    {
        // getInstance returns an existing instance unchanged, so these arguments matter only on
        // the first successful call; it returns null if opening the database fails.
        DeliveryDAO dao = DeliveryDAO.getInstance(
                context,
                DATABASE_NAME,
                TABLE_CREATE,
                DATABASE_TABLE,
                DATABASE_VERSION
        );
        return dao;
    }

}
