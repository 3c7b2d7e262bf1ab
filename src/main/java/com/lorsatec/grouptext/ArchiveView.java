/*
 * Shows the archive of sent group messages as a scrolling list backed by a database cursor, and
 * lets the user either empty the archive or take an old message over as the current text. onCreate
 * loads a cursor through a short-lived DAO and hands it to a SimpleCursorAdapter, which maps each
 * FROM column onto the TO view at the same index. The cursor is kept in mCursor and closed both
 * when the archive is cleared and in onDestroy. A long click reads that row's message from the
 * cursor, stores it with GroupText.saveMMessageText and finishes the activity. The options menu
 * offers a confirmation dialog that deletes the whole table and then finishes as well.
 */
package com.lorsatec.grouptext;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsatec.grouptext.core.Helper;
import com.lorsatec.grouptext.db.Archive;
import com.lorsatec.grouptext.db.ArchiveDAO;
import com.lorsatec.utils.MenuHackerInflaterFactory;
import com.lorsatec.utils.MyDate;

public class ArchiveView extends ListActivity {
	private static final String TAG = "ArchiveView";
	/**
	 * Set to this activity in onCreate; the dialog and the long-click listener use it because they
	 * run later, outside onCreate.
	 */
	private Context    mContext;
	/**
	 * Cursor returned by getEntrys, null when loading failed; the list adapter reads rows from it
	 * for as long as the list is shown.
	 */
	private Cursor mCursor;

	// Array listing query-attributes (columns) that will be read and displayed
	private static String[] FROM = { Archive.COL_DATE, Archive.COL_TIME, 
		Archive.COL_MESSAGE, 
		Archive.COL_RECIPIENTS_NUMBER, Archive.COL_RECIPIENTS_STRING,
		Archive.COL_ERRORS, Archive.COL_ERROR_REASON,
		Archive.COL_SENT_GOOGLE_WAY, Archive.COL_ATTACHMENT };

	// Array mapping the above attribute->resource text field
	private static int[] TO = { 
		R.id.archive_date, R.id.archive_time,
		R.id.archive_message,
		R.id.archive_recipients_number, R.id.archive_recipients,
		R.id.archive_errors_number, R.id.archive_errors_reason,
		R.id.archive_sms_service, R.id.archive_attachment };
		

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String methodName = "onCreate()";
		Helper.writeLog(TAG, methodName + " entered");
		
		mContext=this;
		// Any failure while setting the layout or loading is only logged, so the activity can stay
		// open with no list content.
		try {
			setContentView(R.layout.archive);
			
			// display the content of the archive-db
			mCursor = getEntrys(getApplicationContext());
			showEvents(mCursor);
			
			TextView view = (TextView) findViewById(R.id.header_1);
			
		} catch (Throwable t) {
			Helper.writeLog(TAG, methodName + " caught error " + t.getMessage());
		}
	}
	
	
	/**
	 * Ensures the inflater factory is installed only on the first onCreateOptionsMenu call of this
	 * instance; later calls only inflate the menu.
	 */
	private boolean mNotYetcalledMenuHack = true;
	/***************************************************************************************
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 ***************************************************************************************/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		if(mNotYetcalledMenuHack){
			final ClassLoader classLoader = getClassLoader();
			final LayoutInflater infl = getLayoutInflater();

			final MenuHackerInflaterFactory menuHackerInflaterFactory = MenuHackerInflaterFactory.getInstance();
			menuHackerInflaterFactory.addOptionsMenuHackerInflaterFactory(infl, classLoader);
			mNotYetcalledMenuHack=false;
		}

		final MenuInflater mi = getMenuInflater();
		// Returning true from this method lets the inflated history menu be displayed.
		mi.inflate(R.menu.history, menu);

		return true;
	}

	/***************************************************************************************
	 * @see android.app.Activity#onMenuItemSelected(int, android.view.MenuItem)
	 * 
	 *      In this case only for the menuItem clear_history
	 ***************************************************************************************/
	@Override
	public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
		// Stays true for the clear item, marking it handled; any other item takes its result from
		// the superclass.
		boolean result = true;
		
		switch (item.getItemId()) {
		case R.id.menu_clear_history:
			try {
				clearHistoryDialog();
				// show() does not wait for an answer, so RESULT_OK is set as soon as the dialog is
				// up, before the user picks yes or no.
				setResult(RESULT_OK);
				
			} catch (Throwable t) {
				Helper.writeLog(TAG, "onMenuItemSelected() caught error " 
						+ t.getMessage());
			}
			break;

		default:
			result = super.onMenuItemSelected(featureId, item);
			break;
		}

		return result;
	}

	
	/***************************************************************************
	 * clearHistoryDialog() - asks whether all entries of the history database
	 * should be cleared
	 ***************************************************************************/
	private void clearHistoryDialog(){ 
		final String methodName = "clearHistoryDialog()";
		Helper.writeLog(TAG, methodName + " entered");
		Context context = mContext;
		AlertDialog alert = null;
		String message="";
		try {
			message = context.getString(R.string.clear_history_warning); 
			final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			// setCancelable(false) keeps the back key from dismissing the dialog, so it closes
			// only through one of the two buttons.
			builder.setMessage(message)
			.setCancelable(false)
			.setPositiveButton(context.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Helper.writeLog(TAG, methodName+ ".onClick(positive) clearing history");
					// The list's cursor, null when loading failed, is closed before the table is
					// emptied, and the activity finishes right after, so the list is not shown
					// again on a closed cursor.
					if (mCursor != null) mCursor.close();
					try {
						clearHistory(mContext);
						Toast.makeText(getApplicationContext(), getString(R.string.cleared_history),
								Toast.LENGTH_LONG).show();
					} catch (Throwable e) {
						Helper.writeErrorLog(TAG,methodName
								+ ".onClick(positive) caught trying to clear history", e);
					}
					// finish runs even if clearHistory threw; the failure only reaches the error
					// log.
	                finish();
					// Runs after finish(); closing the dialog releases its window while the
					// activity is finishing.
					dialog.cancel();
				}
			}).setNegativeButton(mContext.getString(android.R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Helper.writeLog(TAG,methodName
							+ ".onClick(negative) chosen not to clear history");
					dialog.cancel();
				}
			});
			// Errors raised by create() or show() land in the catch below, and nothing is cleared
			// in that case.
			alert = builder.create();
			alert.show();
		} catch (Throwable t) {
			String s = "";
			if(mContext==null)
				s +="context=null";
			if(alert==null)
				s +="alert=null";
			Helper.writeErrorLog(TAG,methodName
					+ " trying to set up dialog got ", t);
		} 
	} 

	
/***************************************************************************
 * finish() - closes the activity and logs it
 ***************************************************************************/
    @Override
    public void finish() {  
        // The superclass finish runs first, and the log line follows it, so the entry is written
        // for every finish, including the ones from the dialog and the long click.
        super.finish();
        String methodName = "finish()";
        Helper.writeLog(TAG, methodName + " entered");
    }//finish

	/***************************************************************************************
	 * clearHistory - clears all entries from the history database
	 * 
	 * @throws Exception
	 ***************************************************************************************/
	private void clearHistory(Context context) throws Exception{
		final String methodName = "clearHistory()";
		ArchiveDAO mArchiveDAO = null;
		try {
			mArchiveDAO = Archive.getDAO(context);

			// Deletes every row of the archive table through the DAO; the list cursor was already
			// closed by the caller.
			mArchiveDAO.delete(Archive.DATABASE_TABLE);

		} catch (Exception e) {
			Helper.writeErrorLog(TAG,methodName
					+ " getting archive entrys", e);
			// Rethrowing after logging makes the dialog handler skip its toast, while finally
			// still closes the DAO.
			throw e;
		}finally{
			if (mArchiveDAO != null)
				mArchiveDAO.close();
		}
	}

	/***************************************************************************************
	 * getEntrys
	 * 
	 * @return
	 ***************************************************************************************/
	private Cursor getEntrys(Context context) {
		final String methodName = "getEntrys()";
		Cursor cursor = null;
		ArchiveDAO mArchiveDAO = null;
		try {

			Helper.writeLog(TAG,methodName + " getting DAO");
			mArchiveDAO = Archive.getDAO(context);

			// Queries the columns from Archive.getColumns, passing the archive database version
			// kept in Preferences.
			cursor = Archive.getArchiveEntrysCursor(mArchiveDAO, Archive
					.getColumns(), Preferences.getArchiveDBVersion(context));

		
		} catch (SQLiteException s) {
			Helper.writeErrorLog(TAG,methodName
					+ " getting archive entrys", s);
		} catch (Exception e) {
			Helper.writeErrorLog(TAG,methodName
					+ " getting archive entrys", e);
		} finally {
			// The DAO is closed whether or not the query succeeded, while the returned cursor is
			// left open for the list.
			if (mArchiveDAO != null)
				mArchiveDAO.close();
		}
		// Null when either catch ran, and showEvents then receives that null.
		return cursor;
	}

	private String getTimeStamp(AdapterView<?> adaptedView, int myPos) {
		final String methodName = "getTimeStamp()";
		String timeStamp=null;
		try {
			// For a cursor adapter, getItemAtPosition returns the adapter's cursor positioned on
			// that row, so the cast yields the shared list cursor.
			SQLiteCursor myCursor = (SQLiteCursor) adaptedView
					.getItemAtPosition(myPos);

			int dateC = myCursor.getColumnIndex(Archive.COL_DATE);
			int timeC = myCursor.getColumnIndex(Archive.COL_TIME);

			// moveToFirst followed by the relative move(myPos) leaves the cursor on row myPos; for
			// myPos 3 it goes to row 0, then 3 rows on to row 3. An empty cursor skips this and
			// null is returned.
			if (myCursor != null && myCursor.moveToFirst()) {
				myCursor.move(myPos);
				String dateString = myCursor.getString(dateC);
				String timeString = myCursor.getString(timeC);

				timeStamp = MyDate.getDateAndTime(dateString, timeString);
			}


		} catch (Exception e) {
			Helper.writeErrorLog(TAG,methodName	+ " getting timeStamp from the archive list", e);
		}
		// Logged even when the lookup failed, in which case timeStamp is still null.
		Helper.writeLog(TAG,methodName
				+ " returning timeStamp[" + myPos + "]=" + timeStamp);
		return timeStamp;
	}
	
	private String getMessage(AdapterView<?> adaptedView, int myPos) {
		final String methodName = "getMessage()";
		String message=null;
		try {
			SQLiteCursor myCursor = (SQLiteCursor) adaptedView
					.getItemAtPosition(myPos);

			int mesC = myCursor.getColumnIndex(Archive.COL_MESSAGE);

			// Same positioning as in getTimeStamp: row 0, then myPos rows forward, so the message
			// comes from the clicked row.
			if (myCursor != null && myCursor.moveToFirst()) {
				myCursor.move(myPos);
				message = myCursor.getString(mesC);
			}


		} catch (Exception e) {
			Helper.writeErrorLog(TAG,methodName	+ " getting message from the archive list", e);
		}
		Helper.writeLog(TAG,methodName
				+ " returning timeStamp[" + myPos + "]=" + message);
		// Returns null if the cursor was empty or any step threw, which the long-click handler
		// treats as nothing to take over.
		return message;
	}
	
	private String getNumberOfRecipients(AdapterView<?> adaptedView, int myPos) {
		final String methodName = "getNumberOfRecipients()";
		String recipients=null;
		try {
			SQLiteCursor myCursor = (SQLiteCursor) adaptedView
					.getItemAtPosition(myPos);

			int recipientsC = myCursor.getColumnIndex(Archive.COL_RECIPIENTS_NUMBER);

			if (myCursor != null && myCursor.moveToFirst()) {
				myCursor.move(myPos);
				// The count is read as a string, so a numeric column value comes back in its text
				// form, for example "12".
				recipients = myCursor.getString(recipientsC);
			}


		} catch (Exception e) {
			Helper.writeErrorLog(TAG,methodName	+ " getting recipients from the archive list", e);
		}
		Helper.writeLog(TAG,methodName
				+ " returning recipients[" + myPos + "]=" + recipients);
		return recipients;
	}
	
	private String getNumberOfErrors(AdapterView<?> adaptedView, int myPos) {
		final String methodName = "getNumberOfErrors()";
		String recipients=null;
		try {
			SQLiteCursor myCursor = (SQLiteCursor) adaptedView
					.getItemAtPosition(myPos);

			int recipientsC = myCursor.getColumnIndex(Archive.COL_ERRORS);

			if (myCursor != null && myCursor.moveToFirst()) {
				myCursor.move(myPos);
				// Reads COL_ERRORS from the clicked row as text, in the same way as the recipient
				// count above.
				recipients = myCursor.getString(recipientsC);

			}


		} catch (Exception e) {
			Helper.writeErrorLog(TAG,methodName	+ " getting errors from the archive list", e);
		}
		Helper.writeLog(TAG,methodName
				+ " returning recipients[" + myPos + "]=" + recipients);
		return recipients;
	}
	
	/***************************************************************************************
	 * showEvents - displays the archive entries; a long click on an entry
	 * takes over its message text
	 ***************************************************************************************/
	private void showEvents(final Cursor cursor) {
		final String methodName = "showEvents()";
		Helper.writeLog(TAG,methodName + " entered");

		// The adapter fills each archive_entry row by pairing FROM and TO index by index, for
		// example COL_MESSAGE at index 2 goes into R.id.archive_message.
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
				R.layout.archive_entry, cursor, FROM, TO);
		
		setListAdapter(adapter);
	    
	    // Fast scroll adds a draggable thumb, which helps when the archive holds many entries.
	    getListView().setFastScrollEnabled(true);  // fast scroll
	    
	    // long-clickable list
	    ListView lv = getListView();
	    lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		      public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {
		        String methodName="onItemLongClick()";
		        Helper.writeLog(TAG, methodName + " entered, pos=" + pos);
		        // The returned row is not used here; getMessage looks the row up again on its own.
		        av.getItemAtPosition(pos);
		        String message = getMessage(av, pos);
		        Helper.writeLog(TAG, methodName + " message=[" + message + "]");
		        // A null or empty message saves nothing and keeps the archive open, but the long
		        // click is still consumed.
		        if(message != null && !message.equals("")){
		          GroupText.saveMMessageText(mContext, message);
		          String m_return = getString(R.string.set_message_to) + " [" + message + "]";
		          Toast.makeText(mContext, m_return, Toast.LENGTH_SHORT).show();
		          // Finishing returns the user to the previous screen once the chosen text has
		          // been stored and confirmed with a toast.
		          finish();
		        }

		        // Returning true marks the long click as handled, so it is not also treated as a
		        // normal item click.
		        return true;
		      }
		    });
	    
	}


	@Override
	protected void onPause() {
		super.onPause();
		Helper.writeLog(TAG, "onPause() entered");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Helper.writeLog(TAG, "onResume() entered");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The cursor may already be closed by the clear-history path; closing an already closed
		// Cursor has no further effect.
		if (mCursor != null) mCursor.close();
	}

}
