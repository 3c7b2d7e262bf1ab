/*
 * Describes the archive table of sent messages and converts between ArchiveEntry objects,
 * ContentValues rows and cursors, leaving the SQL calls to ArchiveDAO. getDAO opens the shared
 * ArchiveDAO, and getValues shapes a row for insertion. getArchiveEntrys and
 * getArchiveEntrysCursor read rows back. Yes/no columns hold the strings in TRUE and FALSE rather
 * than integers.
 */
package com.lorsatec.grouptext.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lorsatec.grouptext.core.Helper;

import java.util.ArrayList;

public class Archive {

	// Database table
	public static final	String	DATABASE_TABLE			= "archives";

    /**
     * Passed to SQLiteOpenHelper by getDAO. The drop-and-recreate upgrade in ArchiveDAO is driven
     * instead by its own DB_VERSION, compared with the version stored in Preferences.
     */
    public static final	int	DATABASE_VERSION			= 1;

    // Maximum number of rows kept in the archive table
    public static final	int	MAX_ENTRIES					= 100;

    // Database name
    public static final String	DATABASE_NAME			= "data";

	// Database SQL string - ONLY USE IT FOR CREATING A DATABASE!!!
	public static final	String	TABLE_CREATE			= "create table "

			+DATABASE_TABLE+" (_id integer primary key autoincrement, "

			+"date text not null,"

			+"time text not null,"
	
			+"recipients text not null,"
			
			+"numberOfRecipients integer not null,"
			
			+"message text not null,"
			
			+"messageSegments integer not null,"
            
            +"errors not null,"
            
            +"errorReason not null,"

            +"sentGoogleWay text not null,"

            +"wasTest text not null, "

            +"wasMMS text not null, "

            +"attachment text not null"
			+" );";
	
	// Table column names
	public static final	String	COL_TIME					= "time";
	public static final	String	COL_DATE					= "date";
	public static final	String	COL_RECIPIENTS_STRING		= "recipients";
	public static final	String	COL_RECIPIENTS_NUMBER		= "numberOfRecipients";
	public static final	String	COL_MESSAGE					= "message";
	public static final	String	COL_MESSAGE_SEGMENTS		= "messageSegments";
    public static final	String	COL_ERRORS					= "errors";
    public static final	String	COL_ERROR_REASON			= "errorReason";
    public static final	String	COL_SENT_GOOGLE_WAY		    = "sentGoogleWay";
    public static final	String	COL_WAS_TEST				= "wasTest";
    public static final	String	COL_WAS_MMS					= "wasMMS";
    public static final	String	COL_ATTACHMENT				= "attachment";

	// This master string is used for debug
	final	static	String	TAG						= "Archive";
	/**
	 * Stored values for yes/no columns such as wasTest and wasMMS, as produced by
	 * getStringBoolean.
	 */
	public static String TRUE = "Y";
	public static String FALSE = "N";

	/**
	 * Columns used to build a cursor; _id must be the first entry.
	 */
	public static String[] getColumns(){
		
		// This array sets which columns a query returns. A column left out makes getColumnIndex in
		// getArchiveEntrys return -1.
		String[] array =  new String[] {ArchiveDAO.KEY_ID, COL_DATE, COL_TIME,COL_RECIPIENTS_STRING,COL_RECIPIENTS_NUMBER,COL_MESSAGE,COL_MESSAGE_SEGMENTS, COL_ERRORS,COL_ERROR_REASON,COL_SENT_GOOGLE_WAY,COL_WAS_TEST,COL_WAS_MMS,COL_ATTACHMENT};
		
		return array;
	}

    private final static String STRING_DEFAULT = "";

	/**
	 * Parameter order differs from the column order in TABLE_CREATE and in getColumns, so callers
	 * must match arguments by name. Errors and the two counts go in as integers, the rest as text.
	 */
	public static ContentValues getValues(String date, String time, String errorReason, int errors, String message,int numberOfSegments, int recipientsNumber, String recipientsString, String sentGoogleWay,String wasTest, String wasMMS, String attachment)
    {
		ContentValues values = new ContentValues();
		values.put(COL_DATE,date);
		
		values.put(COL_TIME,time);

		values.put(COL_ERROR_REASON,errorReason);

		values.put(COL_ERRORS,errors);
		
		values.put(COL_MESSAGE,message);

		values.put(COL_MESSAGE_SEGMENTS,numberOfSegments);
		
		values.put(COL_RECIPIENTS_NUMBER,recipientsNumber);
		
		values.put(COL_RECIPIENTS_STRING,recipientsString);

        values.put(COL_SENT_GOOGLE_WAY,sentGoogleWay);

        values.put(COL_WAS_TEST,wasTest);

        values.put(COL_WAS_MMS,wasMMS);

        values.put(COL_ATTACHMENT,attachment);


        return values;
	}
	
	/**
	 * Maps each ArchiveEntry getter onto the matching parameter; the was... getters supply the
	 * stored strings, not booleans.
	 */
	public static ContentValues getValues(ArchiveEntry archiveEntry)
	{
		ContentValues values = getValues(archiveEntry.getDate(),
                archiveEntry.getTime(),
                archiveEntry.getErrorReason(),
				archiveEntry.getErrors(),
                archiveEntry.getMessage(),
				archiveEntry.getMessageSegments(),
                archiveEntry.getNumberOfRecipients(),
                archiveEntry.getRecipients(),
				archiveEntry.wasSentGoogleWay(),
                archiveEntry.wasTest(),
                archiveEntry.wasMMS(),
                archiveEntry.getAttachment());

        return values;
	}
	
	public static ArrayList<ArchiveEntry> getArchiveEntrys(ArchiveDAO dao,String[] columns)
	{
		String methodName = "getArchiveEntrys()";
		
		// The query has no ordering, so rows come back in whatever order the table returns them.
		Cursor cursor = dao.get(DATABASE_TABLE, columns);
		
        // Indexes are looked up once by name, so the order of the columns array does not matter as
        // long as each column is present.
        int timeColumnIndex =            cursor.getColumnIndex(COL_TIME);
		int dateColumnIndex =            cursor.getColumnIndex(COL_DATE);
		int recipientsStringColumnIndex =  cursor.getColumnIndex(COL_RECIPIENTS_STRING);
		int recipientsNumberColumnIndex =  cursor.getColumnIndex(COL_RECIPIENTS_NUMBER);
		int messageColumnIndex =         cursor.getColumnIndex(COL_MESSAGE);
		int messageSegmentsColumnIndex = cursor.getColumnIndex(COL_MESSAGE_SEGMENTS);
		int errorsColumnIndex = 		 cursor.getColumnIndex(COL_ERRORS);
        int errorReasonColumnIndex = 	 cursor.getColumnIndex(COL_ERROR_REASON);
        int sentGoogleWayColumnIndex =	 cursor.getColumnIndex(COL_SENT_GOOGLE_WAY);
        int wasTestColumnIndex = 		 cursor.getColumnIndex(COL_WAS_TEST);
        int wasMMSColumnIndex = 		 cursor.getColumnIndex(COL_WAS_MMS);
        int attachmentColumnIndex = 	 cursor.getColumnIndex(COL_ATTACHMENT);

		ArchiveEntry archive;

		ArrayList<ArchiveEntry> listOfArchives = new ArrayList<>();
		
		// An empty table leaves moveToFirst false, and the method returns an empty list.
		if (cursor != null && cursor.moveToFirst())
		{
			int count = cursor.getCount();

            String date = STRING_DEFAULT;
            String time = STRING_DEFAULT;
            String errorReason = STRING_DEFAULT;
            int errors = 0 ;
            String message = STRING_DEFAULT;
			int messageSegments = 0;
            int numberOfRecipients = 0;
            String recipients = STRING_DEFAULT;
            String sentGoogleWay = STRING_DEFAULT;
            String wasTest = STRING_DEFAULT;
            String wasMMS = STRING_DEFAULT;
            String attachment = STRING_DEFAULT;
			
			// Walks exactly getCount rows, advancing with moveToNext after each entry is built.
			for (int i = 0; i < count; i++)
			{
				date =   cursor.getString(dateColumnIndex);

				time =   cursor.getString(timeColumnIndex);

                errorReason = cursor.getString(errorReasonColumnIndex);

                errors = cursor.getInt(errorsColumnIndex);

                message =  cursor.getString(messageColumnIndex);

				messageSegments = cursor.getInt(messageSegmentsColumnIndex);

				numberOfRecipients = cursor.getInt(recipientsNumberColumnIndex);

				recipients = cursor.getString(recipientsStringColumnIndex);

                sentGoogleWay = cursor.getString(sentGoogleWayColumnIndex);

                wasTest = cursor.getString(wasTestColumnIndex);

                wasMMS = cursor.getString(wasMMSColumnIndex);

                attachment = cursor.getString(attachmentColumnIndex);

				archive = new ArchiveEntry(date, time, recipients, numberOfRecipients, message, errors, errorReason,sentGoogleWay,wasTest, wasMMS, attachment);
				
				Helper.writeLog(TAG, methodName + "archive:"+archive.toString());

				listOfArchives.add(archive);
				cursor.moveToNext();
			}
		}
		// Closed here because only the built list leaves the method.
		cursor.close();
		
		Helper.writeLog(TAG, methodName + "returning archive of size="+listOfArchives.size());
		return listOfArchives;
	}


    public static Cursor getArchiveEntrysCursor(ArchiveDAO dao,String[] columns, int oldDBVersion)
    {
        String methodName = "getArchiveEntrys()";

        // Rows come newest first, since getInReverseOrder sorts by _id descending. The cursor is
        // null if that query failed for a reason other than a missing column.
        Cursor cursor = dao.getInReverseOrder(DATABASE_TABLE, columns, oldDBVersion);

        int count = 0;

        // moveToFirst here serves only the logged count. The returned cursor is left on its first
        // row, and the caller must close it.
        if (cursor != null && cursor.moveToFirst())
        {
            count = cursor.getCount();
        }
        Helper.writeLog(TAG, methodName + "returning cursor of size="+count);
        return cursor;
    }

    public static String getStringBoolean (boolean aBoolean)
    {
        // True becomes "Y" and false becomes "N".
        String myBoolean = FALSE;
        if (aBoolean)
        {
            myBoolean = TRUE;
        }
        return myBoolean;
    }

	/**
	 * ArchiveDAO keeps one shared instance, so these arguments only take effect on the first call
	 * or after close. The result is null when the database could not be opened.
	 */
	public static ArchiveDAO getDAO(Context context)
	{
		ArchiveDAO archive = ArchiveDAO.getInstance(context,
				DATABASE_NAME,
				TABLE_CREATE,
				DATABASE_TABLE,
				DATABASE_VERSION);
        return archive;
	}
}
