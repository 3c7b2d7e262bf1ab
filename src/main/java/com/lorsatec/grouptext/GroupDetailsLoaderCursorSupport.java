package com.lorsatec.grouptext;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.lorsatec.grouptext.core.Constants;
import com.lorsatec.grouptext.core.Helper;
import com.lorsatec.grouptext.core.Number;
import com.lorsatec.grouptext.core.TabHelper;
import com.lorsatec.utils.CustomExceptionHandler;

import java.util.ArrayList;
import java.util.List;

public class GroupDetailsLoaderCursorSupport extends FragmentActivity {
	private static final String TAG = "GroupDetailsLoaderCursorSupport";
    private static Context mContext;

	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    Helper.writeLog(TAG, "onCreate() entered");
        setDefaultUncaughtExceptionHandler();
        // No saved state on first creation
        String groupId = savedInstanceState != null ? savedInstanceState.getString(GroupsLoaderCursorSupport.GROUP_ID) : null;
        Helper.writeLog(TAG, "onCreateLoader() groupId=" + groupId);
			// After recreation the FragmentManager restores the fragment itself, so the check
			// below stops a second list being added to android.R.id.content.
			FragmentManager fm = getSupportFragmentManager();
			// Kept static so the fragment can reach the activity through getMyContext().
			mContext = this;
			// Create the list fragment and add it as our sole content.
			if (fm.findFragmentById(android.R.id.content) == null) {
			    GroupDetailsCursorLoaderListFragment list = new GroupDetailsCursorLoaderListFragment();
			    fm.beginTransaction().add(android.R.id.content, list).commit();
		    }
    }

    /**
     * The handler applies to every thread in the process. A failure to install it is only logged,
     * so onCreate still goes on to build the list.
     */
    private static void setDefaultUncaughtExceptionHandler() {
        String methodName = "setDefaultUncaughtExceptionHandler()";
        try {
            Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
        }
        catch (Throwable t) {
            Helper.writeErrorLog(TAG, methodName + " caught " + t.toString(), t);
        }
    }

    /**
     * Lists the phone numbers of the members of the group passed through GroupText and lets all of
     * them be ticked or cleared at once.
     */
    public static class GroupDetailsCursorLoaderListFragment extends ListFragment
            implements LoaderManager.LoaderCallbacks<Cursor> {
        /**
         * These indexes must follow the order of CONTACTS_SUMMARY_PROJECTION, because
         * getDeDupedOrderedCursor reads columns by position.
         */
        private final int PROJECTION_ID_COLUMN = 0;
        private final int PROJECTION_NAME_COLUMN = 1;
        private final int PROJECTION_NUMBER_COLUMN = 2;
        private final int PROJECTION_TYPE_COLUMN = 3;
        private final int PROJECTION_TRUE_ID_COLUMN = 4;

        public static final String GOOGLE_ACCOUNT_TYPE = "com.google";
        public static final String CONTACTS_DISPLAY_NAME = ContactsContract.Data.DISPLAY_NAME;
        static final Uri mGroupsSummaryUri = ContactsContract.Groups.CONTENT_SUMMARY_URI;
        
        /**
         * PHONE_TYPE and PHONE_NUMBER are the raw column names behind Phone.TYPE and Phone.NUMBER.
         */
        private static final String PHONE_TYPE = "data2";
        public static final String PHONE_NUMBER = "data1";

        // This is the Adapter being used to display the list's data.
        public static NumbersSimpleCursorAdapter mAdapter;

        public static GroupDetailsCursorLoaderListFragment mGroupDetailsCursorLoaderListFragment;
        /**
         * Index 0 is the "_id" column that CursorAdapter needs. Index 4 is read by position in
         * getContactIdsList. Reordering this array means updating the PROJECTION_* constants too.
         */
        public static final String[] CONTACTS_SUMMARY_PROJECTION = new String[] {
            Contacts._ID,                     // 0
            Contacts.DISPLAY_NAME,            // 1
            CommonDataKinds.Phone.NUMBER,     // 2
            CommonDataKinds.Phone.TYPE,        // 3 
            CommonDataKinds.Phone.CONTACT_ID,  // 4
        };
        
        private static final String TAG = "GroupDetailsCursorLoaderListFragment";
        /**
         * "" means no group has been seen yet. hasGroupIdChanged calls equals on this value, so it
         * must never be null.
         */
        private static String mSavedGroupId = "";
        protected static String mSavedGroupName = "";
        public static boolean mClear = false;
        
        private String getGroupIdArgument() {
            String groupId = GroupText.mPassedGroupId;
            // "-1" is the no-group value that setupGroupDetails checks for.
            if (groupId == null) groupId = "-1";  // Though shouldn't really come through here
            return groupId;
        }
        public static String getGroupNameArgument() {
            String groupName = GroupText.mPassedGroupName;
            if (groupName == null) groupName = "";  // Though shouldn't really come through here
            return groupName;
        }
    	/**
    	 * A null or blank name leaves the current header text unchanged.
    	 */
    	public static void setGroupName(String groupName) {
    		if (groupName != null && !groupName.equals("")) {
                Helper.writeLog(TAG, "setGroupName() setting groupName=" + groupName);
                GroupText.mGroupDetailName.setText(groupName);
    		}
    	}
               
        @Override 
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            mGroupDetailsCursorLoaderListFragment = this;
            String groupId = getGroupIdArgument();
            String groupName = getGroupNameArgument();
            Helper.writeLog(TAG, "onActivityCreated() entered with groupId=" + groupId + ", name=" + groupName);
            //display the incoming top bar like values if present
            setupGroupDetails(groupId, groupName);
          boolean hasGroupIdChanged = hasGroupIdChanged(groupId, mSavedGroupId);
            
            // We have a menu item to show in action bar.
            setHasOptionsMenu(true);

            // Create an empty adapter we will use to display the loaded data.
            mAdapter = new NumbersSimpleCursorAdapter(getMyContext(),
                R.layout.new_number_row, null,
                new String[] { CONTACTS_DISPLAY_NAME, PHONE_NUMBER },
                new int[] { R.id.number_row_name, R.id.number_row_number }, 0);
            setListAdapter(mAdapter);
            ListView lv = getListView();
            lv.setFastScrollEnabled(true);

            // Only load from the contacts if access to them is allowed
            if (GroupText.areContactsAllowed(getMyContext())) {
                // Start out with a progress indicator.
                setListShown(false);
                // Prepare the loader.  Either re-connect with an existing one,
                // or start a new one.
                if (groupId != null && hasGroupIdChanged == true) {
                    Helper.writeLog(TAG, "onActivityCreated() restarting Loader");
                    // The loader id must match initLoader and onResume so all calls address the same
                    // loader.
                    getLoaderManager().restartLoader(GroupText.GROUP_DETAILS_LOADER_ID, null, this);
                } else {
                    Helper.writeLog(TAG, "onActivityCreated() initializing Loader");
                    getLoaderManager().initLoader(GroupText.GROUP_DETAILS_LOADER_ID, null, this);
                }           	
            }
            else {
            	// Otherwise do as below so that the progress bar does not come up.
                Helper.writeLog(TAG, "onActivityCreated() contacts not allowed so not initiating loader");
    			setListShown(true);
            }
        }

		/**
		 * Any id that differs from the saved one counts as changed, including first use when the
		 * saved id is still "".
		 */
		private boolean hasGroupIdChanged(String groupId, String savedGroupId) {
			boolean hasGroupIdChanged = false;
            if (!savedGroupId.equals(groupId)) {
            	// Force a new refresh of the list 
            	hasGroupIdChanged = true;
            }
			return hasGroupIdChanged;
		}
		/**
		 * For "-1" only the empty text changes. The saved id and name are kept, so the last real
		 * group stays remembered.
		 */
		private void setupGroupDetails(String groupId, String groupName) {
            setGroupName(groupName);
            String mySavedGroupId = mSavedGroupId;
            if (groupId.equals("-1")) {
                setEmptyText(getString(R.string.no_group_selected));
                if (!mySavedGroupId.equals("")) {
                }
            }
            else {
                setEmptyText(getString(R.string.no_numbers));
                mSavedGroupId = groupId;
                mSavedGroupName = groupName;
            }
			
		}


        public void onResume() {
            Helper.writeLog(TAG, "onResume() entered");
            String groupId = getGroupIdArgument();
            String groupName = getGroupNameArgument();
            setupGroupDetails(groupId, groupName);
            if (GroupText.areContactsAllowed(getMyContext())) {
                //Refresh
                Helper.writeLog(TAG, "onResume() decided to refresh the list");
                // Restarting on every resume re-runs both queries, so changes to the group or its
                // contacts made while paused show up.
                getLoaderManager().restartLoader(GroupText.GROUP_DETAILS_LOADER_ID, null, this);
            }
            super.onResume();
        }
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        	Helper.writeLog(TAG, "onCreateLoader() entered, id=" + id);
            if (Constants.areDoingOnlyGoogle()) {
            }
            String groupId = getGroupIdArgument();
            Helper.writeLog(TAG, "onCreateLoader() groupId=" + groupId);
            // This is called when a new Loader needs to be created.  This
            // sample only has one Loader, so we don't care about the ID.
            String select = ContactsContract.Data.DATA1 + "=" + groupId;
            if (select != null && !select.equals("")) { select += " AND "; }
            // This first query only gathers Data rows whose DATA1 holds the group id, concatenated
            // unquoted. Group id 7 gives "data1=7 AND (data1 NOTNULL )". onLoadFinished turns
            // these rows into the real phone query.
            select = ContactsContract.Data.DATA1 + "=" + groupId + " AND (" 
                    + "data1 NOTNULL )";
            String[] selectionArgs = null;
        	Uri baseUri = ContactsContract.Data.CONTENT_URI;
            Helper.writeLog(TAG, "onCreateLoader() select=" + select);

            // Now create and return a CursorLoader that will take care of
            // creating a Cursor for the data being displayed.
            // Note that this does appear in alphabetical order always.
            return new CursorLoader(getMyContext(), baseUri,
                    CONTACTS_SUMMARY_PROJECTION, select, selectionArgs,
                    CONTACTS_DISPLAY_NAME + " COLLATE LOCALIZED ASC");
        }

        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            if (data != null) {
                Helper.writeLog(TAG, "onLoadFinished() entered, data.size=" + data.getCount());

                // Two-step fetch: the CONTACT_ID of each first-query row goes into an IN list, so
                // ids 12 and 15 give "contact_id IN (12,15)". An empty first cursor yields "IN
                // ()", which SQLite accepts and which matches nothing.
                StringBuffer contactIdsStringBuffer = getContactIdsList(data);
                String contactIdsString = "(" + contactIdsStringBuffer.toString() + ")";
                String contactsSelect = "(display_name NOTNULL) AND ("
                    + "contact_id IN " + contactIdsString + ")"
                    // Check every phone is sensible!
                    + " AND (data1 NOTNULL )"
                    + " AND (data1 != '')"
                    + " AND (" + ContactsContract.Data.MIMETYPE + " = \"" 
                    + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                    + "\" )";
            	// Here data2 is Phone.TYPE, where 2 is TYPE_MOBILE and 17 is TYPE_WORK_MOBILE.
            	if (Preferences.areMobilesToBeSelected(getMyContext())) {
            		// Only mobile and work mobile numbers
                    contactsSelect = contactsSelect + " AND (data2 = 2 OR data2 = 17)";
            	}

                Helper.writeLog(TAG, "onLoadFinished() contactsSelect=" + contactsSelect);
                Uri baseUri = ContactsContract.Data.CONTENT_URI;
                String[] contactsSelectionArgs = null;
                String contactsSortOrder = CONTACTS_DISPLAY_NAME + " COLLATE LOCALIZED ASC";
                Cursor contactsCursor = getMyContext().getContentResolver().query(
                        baseUri,
                        CONTACTS_SUMMARY_PROJECTION, 
                        contactsSelect,
                        contactsSelectionArgs,
                        contactsSortOrder);
                contactsCursor.getCount();
                Helper.writeLog(TAG, "onLoadFinished() contactsCursor.size=" + contactsCursor.getCount());
                // The query already sorts by name. The adapter receives the deduplicated cursor,
                // not the raw one.
                Cursor deDupedOrderedCursor = getDeDupedOrderedCursor(contactsCursor);
                // Swap the new cursor in.
                mAdapter.swapCursor(deDupedOrderedCursor);
            }
            else {
                Helper.writeLog(TAG, "onLoadFinished() null cursor");
            }

            // The list should now be shown.
            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }

        }

    	/**
    	 * Prefers the activity stored statically in onCreate and falls back to getActivity() only
    	 * while that is null.
    	 */
    	private Context getMyContext() {
			Context context = mContext;
    		if (GroupDetailsLoaderCursorSupport.mContext == null) {
            	context = getActivity();
            }
			return context;
		}
        
		/**
		 * An empty source is returned as it is. Otherwise rows are copied into a MatrixCursor with
		 * the same columns and the source is closed. The loop starts from the cursor's current
		 * position, so it must be passed unmoved, before its first row.
		 */
		private Cursor getDeDupedOrderedCursor(Cursor contactsCursor) {
			Cursor newCursor;
			int sourceCursorSize = contactsCursor.getCount();
			int destinationCursorSize;
			// No work to do if an empty cursor sent in
	        if (sourceCursorSize > 0) {
	    		ArrayList<Number> numbers = new ArrayList<Number>();
	            newCursor = new MatrixCursor(CONTACTS_SUMMARY_PROJECTION);
	            destinationCursorSize = contactsCursor.getCount();
	            if (destinationCursorSize > 0) {
		            while (contactsCursor.moveToNext()) {
		            	
		                String name = contactsCursor.getString(PROJECTION_NAME_COLUMN);
		                String phoneNumber = contactsCursor.getString(PROJECTION_NUMBER_COLUMN);
		                String type = contactsCursor.getString(PROJECTION_TYPE_COLUMN);
		                String personId = contactsCursor.getString(PROJECTION_TRUE_ID_COLUMN);
		                Number number = new Number(name, phoneNumber, personId, type);
		                numbers.add(number);
		            }
		            List<Number> myNumbers = Number.removeDuplicatesWithOrder(numbers, getMyContext());		            	
		            // _id is filled with the contact id, so several numbers of one contact share
		            // the same _id.
		            for (Number myNumber : myNumbers) {
				        ((MatrixCursor) newCursor).addRow(new Object[] {
			                	myNumber.getPersonId(),
			                	myNumber.getName(),
			                    myNumber.getNumber(),
			                    myNumber.getType(),
			                    myNumber.getPersonId()
		                });
		            }
	            }
	            contactsCursor.close();
	        } else {
	        	newCursor = contactsCursor;
	        }
			return newCursor;
		
        }
		/**
		 * Replaces the adapter's cursor with five fixed rows in projection order, all with _id "1"
		 * and contact id "4".
		 */
		protected static void setTestAddresses(
				NumbersSimpleCursorAdapter adapter) {
    		MatrixCursor testCursor = new MatrixCursor(CONTACTS_SUMMARY_PROJECTION);
	        testCursor.addRow(new Object[] { "1", "Jim Dandy", "123", "2", "4" });
	        testCursor.addRow(new Object[] { "1", "Her next door", "456", "1", "4" });
	        testCursor.addRow(new Object[] { "1", "Dad", "789", "1", "4" });
	        testCursor.addRow(new Object[] { "1", "Sam Example", "01234", "2", "4" });
	        testCursor.addRow(new Object[] { "1", "Pizza Ville", "56789", "3", "4" });
	        adapter.swapCursor(testCursor);
		}
		/**
		 * Reads the CONTACT_ID column by position and joins the values with commas, as in "12,15".
		 * Duplicates are kept, which IN tolerates. An empty cursor gives "".
		 */
		private StringBuffer getContactIdsList(Cursor data) {
			StringBuffer contactStringBuffer = new StringBuffer();
			int index = 0;
			if(data.moveToFirst()) {         
			    do  {
			        // Collect the contact ids for the where clause of the next query.
				        if (index > 0) contactStringBuffer.append(",");
			        contactStringBuffer.append(data.getString(PROJECTION_TRUE_ID_COLUMN));
			        index++;
			    } while (data.moveToNext());        
			}
			return contactStringBuffer;
		}		
		public void onLoaderReset(Loader<Cursor> loader) {
            Helper.writeLog(TAG, "onLoaderReset() entered");
            // This is called when the last Cursor provided to onLoadFinished()
            // above is about to be closed.  We need to make sure we are no
            // longer using it.
            mAdapter.swapCursor(null);
        }
    
        @Override public void onPrepareOptionsMenu(Menu menu) {
            Helper.writeLog(TAG, "onPrepareOptionsMenu() entered");
        	super.onPrepareOptionsMenu(menu);
            MenuItem filterItem = TabHelper.getFilterMenuItem();
            if (filterItem != null) filterItem.setVisible(false);
        }

        /**
         * mClear starts false, so the first call ticks every listed number and the next call
         * clears them. With no cursor nothing changes and the flag is not flipped.
         */
        public static void clearOrTickAll(Context context) {
        	Cursor cursor = mAdapter.getCursor();
        	if (cursor != null) {
        		clearOrTickAllNumbers(context, cursor, mClear);
        		GroupText.updateCount();
                // Flip and then accord with the Flip next time round
                mClear = !mClear;
                TabHelper.toggleAllIcon(GroupText.mGroupDetailsSelectAllFAB, mClear);
            } 
        }

		/**
		 * Works through the whole cursor, not only the visible rows. ArrayList contains and remove
		 * use equals, so matching depends on how Number compares. The list is saved back through
		 * setChosenNumbers before the adapter redraws.
		 */
		public static void clearOrTickAllNumbers(Context context, Cursor cursor, boolean isClear) {
			ArrayList<Number> chosenNumbers = GroupText.getChosenNumbers(context);
			if (isClear) {
                if (cursor.moveToFirst()) {
                	do {
                		Number ourNumber = getNumber(cursor);
        	            chosenNumbers.remove(ourNumber);
        	            Log.i(TAG, "clearOrTickAll() removing " + ourNumber); 
        	        } while (cursor.moveToNext());
                }

        	} else {
        		if (cursor.moveToFirst()) {
        			// Multiple numbers from each contact each get a tick
                	do {
        	            Number ourNumber = getNumber(cursor);
        	            if (chosenNumbers.contains(ourNumber)) {
        	            	Log.i(TAG, "clearOrTickAll() chosenNumbers already contains " + ourNumber);
        	            } else {
        	            	chosenNumbers.add(ourNumber);
        	            	Log.i(TAG, "clearOrTickAll() adding " + ourNumber);
        	            }
        	        } while (cursor.moveToNext());
        		}
            }
			GroupText.setChosenNumbers(chosenNumbers, context);
	        mAdapter.notifyDataSetChanged();
        }

		/**
		 * Columns are looked up by name. DATA1 and DATA2 are the names behind Phone.NUMBER and
		 * Phone.TYPE, so both the query cursor and a MatrixCursor built from
		 * CONTACTS_SUMMARY_PROJECTION provide them. getColumnIndex gives -1 for a missing column.
		 */
		private static Number getNumber(Cursor cursor) {
			String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
            String displayNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));
            String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
        	String type = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA2));
        	Number ourNumber = new Number(displayName, displayNumber, contactId, type);
			return ourNumber;
		}
        
        @Override
        public void onPause() {
            Helper.writeLog(TAG, "onPause() entered");
            super.onPause();
        }
	}
}
