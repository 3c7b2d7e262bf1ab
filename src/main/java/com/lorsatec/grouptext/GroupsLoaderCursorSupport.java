package com.lorsatec.grouptext;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lorsatec.grouptext.core.Constants;
import com.lorsatec.grouptext.core.Helper;
import com.lorsatec.grouptext.core.TabHelper;
import com.lorsatec.utils.CustomExceptionHandler;

/**
 * Hosts the group list fragment as its only content and installs the process-wide uncaught
 * exception handler.
 */
public class GroupsLoaderCursorSupport extends FragmentActivity {
    private static final String TAG = "GroupsLoaderCursorSupport";
    protected static final String GROUP_ID = "groupId";
    protected static final String GROUP_NAME = "groupName"; 
    /**
     * Static so the nested fragment can reach it through getMyContext(). It is reassigned on every
     * onCreate.
     */
    private static Context mContext;
     
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	Helper.writeLog(TAG, "onCreate() entered");
   		super.onCreate(savedInstanceState);        
        setDefaultUncaughtExceptionHandler();

        FragmentManager fm = getSupportFragmentManager();
        
        // Create the list fragment and add it as our sole content.
        mContext = this;
        // After a configuration change the fragment manager restores the existing list fragment,
        // so one is added only when none is present. Adding another would stack a second list.
        if (fm.findFragmentById(android.R.id.content) == null) {
            GroupsLoaderCursorListFragment list = new GroupsLoaderCursorListFragment();
            fm.beginTransaction().add(android.R.id.content, list).commit();
        }
    }
    
	/**
	 * Any failure while installing the handler is only logged, so onCreate carries on.
	 */
	private static void setDefaultUncaughtExceptionHandler() {
		final String methodName = "setDefaultUncaughtExceptionHandler()";
		try{
			Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
		}catch(Throwable t){
			Helper.writeErrorLog(TAG, methodName+" caught "+t.toString(), t);
		}  		
	}
     
    // Lists the contact groups and opens the group details tab on click.
    public static class GroupsLoaderCursorListFragment extends ListFragment
		implements LoaderManager.LoaderCallbacks<Cursor> { 
		private static final String TAG = "GroupsLoaderCursorListFragment";

		// This is the Adapter being used to display the list's data.
		SimpleCursorAdapter mAdapter;
		
		// If non-null, this is the current filter the user has provided.
		String mCurFilter;
		
		public static final String GOOGLE_ACCOUNT_TYPE = "com.google";
		
		final static Uri mGroupsUri = ContactsContract.Groups.CONTENT_URI;
		final static Uri mGroupsSummaryUri = ContactsContract.Groups.CONTENT_SUMMARY_URI;
		/**
		 * Order matters: TITLE_COLUMN and ID_COLUMN index into this array, and rows built against
		 * it must follow the same order.
		 */
		private static final String[] mColumnsGroups = new String[] { 
				ContactsContract.Groups.TITLE,
				ContactsContract.Groups.ACCOUNT_NAME,
				ContactsContract.Groups.ACCOUNT_TYPE,
				ContactsContract.Groups.SUMMARY_COUNT,
				ContactsContract.Groups._ID,
				ContactsContract.Groups.SYSTEM_ID,
				ContactsContract.Groups.GROUP_VISIBLE};
		/**
		 * These static ints must match the positions
		 * of the strings in mColumnsGroups 
		 */
		private final static int TITLE_COLUMN = 0;
		private final static int ID_COLUMN = 4;
			
		@Override
		public void onResume() {
			Helper.writeLog(TAG, "onResume() entered");
			if(GroupText.areContactsAllowed(getMyContext())){
				Helper.writeLog(TAG, "onResume() decided we need to refresh the list");
				// The loader id must match the one passed to initLoader in onActivityCreated.
				// Restarting re-queries the groups on every resume, so changes made outside the
				// app show up.
				getLoaderManager().restartLoader(GroupText.GROUPS_LOADER_ID, null, this);       	
			}
			super.onResume();
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			Helper.writeLog(TAG, "onActivityCreated() entered");
		
			Context context = getMyContext();
			
	        // Need this to ensure onCreateOptionsMenu gets called
	        setHasOptionsMenu(true);
			
			// Create an empty adapter we will use to display the loaded data.
	        mAdapter = new GroupsSimpleCursorAdapter(context, 
	        		R.layout.group_row, 
	        		null,
	        		new String[] {
	        			ContactsContract.Groups.TITLE, 
	        			ContactsContract.Groups.ACCOUNT_NAME, 
	        			ContactsContract.Groups.SUMMARY_COUNT},
	        		new int[] {
	        			 R.id.group_name,
	        			 R.id.account_name,
	        			 R.id.group_count}, 0);
			
			setListAdapter(mAdapter);
			ListView lv = getListView();
			lv.setFastScrollEnabled(true);

			// Prepare the loader.  Either re-connect with an existing one,      
			// or start a new one.      
			if(GroupText.areContactsAllowed(getMyContext())){
				// Hiding the list shows the progress indicator until onLoadFinished shows it
				// again.
				this.setEmptyText(getString(R.string.no_groups));
				this.setListShown(false);
				getLoaderManager().initLoader(GroupText.GROUPS_LOADER_ID, null, this);       	
			}else{
				Helper.writeLog(TAG, "onActivityCreated() contacts not allowed so not initiating loader");
				// No loader is started without contact access, so the list is shown at once and
				// the denial text appears as its empty text.
				this.setEmptyText(getString(R.string.denied_contact_permissions_no_numbers));
				this.setListShown(true);
			}
			
		}
		
		/**
		 * Passes the group to the details tab through static fields on GroupText. They are set
		 * before switching to the group detail tab so that tab sees them.
		 */
		private void callGroupDetailsTab(String _id, String name){
			Helper.writeLog(TAG, " callGroupDetailsTab() calling tab with groupId="+_id+", name="+name);
			GroupText.mPassedGroupId = _id;
			GroupText.mPassedGroupName = name;
			GroupText.mTabHost.setCurrentTab(GroupText.GROUP_DETAIL_TAB);
		}
		
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			Helper.writeLog(TAG, "onCreateLoader() entered");
			Context context = getMyContext();
			
			// Starts empty so the clauses can be joined. With both filters on, the result is
			// (account_type = "com.google") AND (system_id IS NULL).
			String select = "";
			if(Constants.areDoingOnlyGoogle()){
				select="("+ContactsContract.Groups.ACCOUNT_TYPE+" = \""+GOOGLE_ACCOUNT_TYPE+"\")";
			}
			boolean isSystemGroups = Preferences.isSystemGroups(context);
			// Unless the preference allows system groups, only groups with no SYSTEM_ID are
			// listed.
			if(!isSystemGroups){
				// " AND " is added only when a clause already exists.
				if((select!=null)&&(!select.equals(""))){
					select = select + " AND ";
				}
				select = select+"("+ContactsContract.Groups.SYSTEM_ID +" IS NULL )"; 
			}
			Helper.writeLog(TAG, "onCreateLoader() select="+select);
		
	        // Now create and return a CursorLoader that will take care of
	        // creating a Cursor for the data being displayed.
	        return new CursorLoader(context, mGroupsSummaryUri, mColumnsGroups, select, null,
					ContactsContract.Groups.TITLE + " COLLATE LOCALIZED ASC");
		}
		
		/**
		 * Prefers the static activity context and falls back to the fragment's current activity.
		 */
		private Context getMyContext() {
			Context context = mContext;
			if (mContext==null){
				context = getActivity();
			}
			return context;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			
			Helper.writeLog(TAG, "onLoadFinished() entered, data.getCount()="+data.getCount());
			
			// Swap the new cursor in.  (The framework will take care of closing the
			// old cursor once we return.)
			mAdapter.swapCursor(data);
			
			// The list should now be shown.
			if (isResumed()) {
				setListShown(true);
 			} else {
	        	setListShownNoAnimation(true);
	        }	

		}
		
		/**
		 * Each row needs seven values in mColumnsGroups order. The test cursor replaces the
		 * adapter's cursor without going through the loader.
		 */
		private void setTestGroups(){
			MatrixCursor myCursor = new MatrixCursor(mColumnsGroups); // build columns
			myCursor.addRow(new Object[] { "Buddies", "testaccount@example.com", "three", "4", "5", "6", "7" }); // add data to a row
			myCursor.addRow(new Object[] { "Hotels", "testaccount@example.com", "three", "4", "5", "6", "7" }); // add data to another row
			myCursor.addRow(new Object[] { "Pubs", "testaccount@example.com", "three", "4", "5", "6", "7" });
			myCursor.addRow(new Object[] { "Shops", "testaccount@example.com", "three", "4", "5", "6", "7" });
			myCursor.addRow(new Object[] { "Starred in Android", "testaccount@example.com", "three", "4", "5", "6", "7" });
			myCursor.addRow(new Object[] { "System Group: Coworkers", "testaccount@example.com", "three", "4", "5", "6", "7" });
			myCursor.addRow(new Object[] { "System Group: Family", "testaccount@example.com", "three", "4", "5", "6", "7" });
			myCursor.addRow(new Object[] { "System Group: Friends", "testaccount@example.com", "three", "4", "5", "6", "7" });
			myCursor.addRow(new Object[] { "System Group: My Contacts", "testaccount@example.com", "three", "4", "5", "6", "7" });
			mAdapter.swapCursor(myCursor); // pass cursor to adapter
		}
		
		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			Helper.writeLog(TAG, "onLoaderReset() entered");
			// Drops the adapter's reference to the cursor the loader is about to close.
			mAdapter.swapCursor(null);
		}
		
		/* 
		 * Turn off Search icon on this tab
		 */
		@Override
		public void onPrepareOptionsMenu(Menu menu){
			Helper.writeLog(TAG, "onPrepareOptionsMenu() entered");
			super.onPrepareOptionsMenu(menu);
			MenuItem filterItem = TabHelper.getFilterMenuItem();
			if(filterItem!=null){
				filterItem.setVisible(false);
			}
		}

	    /**
	     * A {@link SimpleCursorAdapter} that binds data values from Groups cursor
	     * to views.
	     */
	    public class GroupsSimpleCursorAdapter extends SimpleCursorAdapter {

	    	private static final String TAG = "GroupsSimpleCursorAdapter";
	    	
	        public GroupsSimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
	            super(context, layout, c, from, to, flags);
	        }
	        
	        /**
	         * Inflates group_row when there is no recycled view, attaches listeners, then lets the
	         * superclass bind the from/to columns.
	         */
	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	        	View view = convertView;
	        	if(view==null){
	        		LayoutInflater inflater = (LayoutInflater) getMyContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        		view = inflater.inflate(R.layout.group_row, null);
	        	}
       			// Returning true consumes long clicks, so they do nothing further.
       			view.setOnLongClickListener(new View.OnLongClickListener(){
	        		@Override
	        		public boolean onLongClick(View v) {
	        			return true;
	        		}
	        	});
	        	// Listeners are replaced on every call, so a recycled view always acts on its
	        	// current position.
	        	view.setOnClickListener(new View.OnClickListener() {
	        		@Override
	        		public void onClick(View v) {
	        			ListView lv = getListView();
	        			SimpleCursorAdapter adapter = (SimpleCursorAdapter)lv.getAdapter();
	        			Cursor c = adapter.getCursor();
	        			// Moves the adapter's cursor to the clicked row, then reads the title and
	        			// id through the column constants.
	        			c.moveToPosition(position);
	        			String title = c.getString(TITLE_COLUMN);
	        			String _id = c.getString(ID_COLUMN);
	        			callGroupDetailsTab(_id, title);
	        		}
	        	});
	        	
	        	View v = super.getView(position, view, parent);

				return v;
	        }
	        
	    }
}

}
