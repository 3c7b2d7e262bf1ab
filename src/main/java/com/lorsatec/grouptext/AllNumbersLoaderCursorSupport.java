package com.lorsatec.grouptext;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.lorsatec.grouptext.core.Constants;
import com.lorsatec.grouptext.core.Helper;
import com.lorsatec.grouptext.core.TabHelper;
import com.lorsatec.utils.CustomExceptionHandler;

import java.util.ArrayList;

/*
 * Shows all phone numbers from the contacts, de-duplicated, in a list that can be
 * filtered by name and ticked all at once. The list is reloaded whenever the fragment resumes.
 */


public class AllNumbersLoaderCursorSupport extends FragmentActivity {
	
	private static final String TAG = "AllNumbersLoaderCursorSupport";
	
	//We need this context so that our NumbersListFragment can get it.
	private static Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setDefaultUncaughtExceptionHandler();
		FragmentManager fm = getSupportFragmentManager();
		mContext=this;

		// Add the fragment on initial activity setup
		
		if (fm.findFragmentById(android.R.id.content) == null) {
			AllNumbersCursorLoaderListFragment list = new AllNumbersCursorLoaderListFragment();
			fm.beginTransaction().add(android.R.id.content, list).commit();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Released so the static field does not keep this activity alive.
		mContext = null;
	}
	
	/**
	 * Sets the default uncaught exception handler to a CustomExceptionHandler.
	 * See CustomExceptionHandler.java
	 */
	private static void setDefaultUncaughtExceptionHandler(){
		String methodName = "setDefaultUncaughtExceptionHandler()";
		// Throwable is caught so that failing to install the handler cannot stop onCreate.
		try {
			Thread
					.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
		} catch (Throwable t) {
			Helper.writeErrorLog(TAG, methodName + " caught "
					+ t.toString(), t);
		}
	}
		

	public static class AllNumbersCursorLoaderListFragment extends ListFragment
			implements LoaderManager.LoaderCallbacks<Cursor> {
		static final String[] CONTACTS_SUMMARY_PROJECTION = new String[] {
			Phone._ID, // 0
			Phone.DISPLAY_NAME, //1
			Phone.NUMBER, //2
			Phone.TYPE, //3
			Phone.CONTACT_ID //4
	};
		

		private final int PROJECTION_ID_COLUMN = 0;
		private final int PROJECTION_NAME_COLUMN = 1;
		private final int PROJECTION_NUMBER_COLUMN = 2;
		private final int PROJECTION_TYPE_COLUMN = 3;
		private final int PROJECTION_TRUE_ID_COLUMN = 4;
		
		   String mCurFilter;
		
		public static boolean mClear=false; //If true the next select all press unticks everything, otherwise it ticks everything
		
		protected static NumbersSimpleCursorAdapter mAdapter;
		
		private final static String TAG="AllNumbersCursorLoaderListFragment";
		
		private static EditText mFilterEditText;
		
		private static AllNumbersCursorLoaderListFragment mAllNumbersCursorLoaderListFragment;
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
		
			
			Helper.writeLog(TAG, "onActivityCreated() entered");
			
			// The filter watcher reaches the fragment through this static field.
			mAllNumbersCursorLoaderListFragment = this;

			setHasOptionsMenu(true);
			
			Context myContext = getMyContext();
			
			mAdapter = new NumbersSimpleCursorAdapter(myContext, R.layout.new_number_row, null,
	    	new String[] { Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE },
	    	new int[] { R.id.number_row_name, R.id.number_row_number }, 0);
			
			
			setListAdapter(mAdapter);
		
			ListView lv = getListView(); 

			// Set the scroll bar to fast scroll
			lv.setFastScrollEnabled(true);
						
			setupFiltering((Activity)myContext);
			
			//Only load in if we have permission
			if(GroupText.areContactsAllowed(getMyContext())){
			//If we don't have any contacts - e.g. empty device, then inform user
			setEmptyText(getString(R.string.no_numbers));
			
			// This shows the progress spinner until onLoadFinished calls setListShown(true).
			setListShown(false);
			
			// Prepare the loader.  Either re-connect with an existing one,
			// or start a new one.
			getLoaderManager().initLoader(GroupText.ALL_NUMBERS_LOADER_ID, null, this);
			
			}else{
				// No permission to read contacts so there is nothing to load
				Helper.writeLog(TAG,"onActivityCreated() contacts not allowed so not initiating loader");
				setEmptyText(getString(R.string.denied_contact_permissions_no_numbers));
				//Don't show spinning icon as not going to be looking for any contacts
				setListShown(true);
			}
				
		}
		
		//Uses the activity's static context and falls back to getActivity() if it isn't set
		private Context getMyContext(){
			Context myContext = mContext;
			
			// The activity's static context is used when it is set, with getActivity() as the
			// fallback.
			if(mContext==null){
				myContext = getActivity();										
			}
			return myContext;
		}
		
		@Override
		public void onResume() {
			if(GroupText.areContactsAllowed(getMyContext())){	
				Helper.writeLog(TAG,"onResume() decided we need to refresh the list");
				// The loader id must match the ids used in onActivityCreated and the filter watcher.
				// Restarting on every resume picks up changes such as the mobiles-only preference.
				getLoaderManager().restartLoader(GroupText.ALL_NUMBERS_LOADER_ID, null, this);
			}
			super.onResume();
	
		}
		
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			Helper.writeLog(TAG,"onCreateLoader() entered, id="+id);

			Context myContext = getMyContext();	
			
			//Only take numbers that have both a number and a display name
			 String numbersSelect = "(" + Phone.NUMBER + " != '' AND " + Phone.DISPLAY_NAME + " != '')";
			
			//Restrict to mobile numbers if the user wants only mobiles
			if(Preferences.areMobilesToBeSelected(myContext)){
				// The brackets keep the OR inside the mobile test, because AND binds tighter than
				// OR. Without them a mobile number with an empty name would still match.
				numbersSelect += " AND (" +  Phone.TYPE + " = " +  Phone.TYPE_MOBILE + " OR " + Phone.TYPE + " = " + Phone.TYPE_WORK_MOBILE + ")";
			}	
	          
	          // If there's a filter set for any part of the name add it in.
	          if (mCurFilter != null && mCurFilter.length() > 0) {
	               // mCurFilter is only set from getSafeSQLString output and is matched anywhere
	               // in the name, so a filter of "an" adds DISPLAY_NAME LIKE ('%an%').
	               numbersSelect += " AND (" + Phone.DISPLAY_NAME + " LIKE ('%" + mCurFilter + "%'))";
	          } 
	          
	          Helper.writeLogIfReporting(TAG, "onCreateLoader() entered, numbersSelect="+numbersSelect, getMyContext());
		    
		    // Sorting by display name here gives the alphabetical order that the de-duplication
		    // keeps and that fast scroll moves through.
		    return new CursorLoader(this.getMyContext(), Phone.CONTENT_URI, CONTACTS_SUMMARY_PROJECTION, numbersSelect, null,
		            Phone.DISPLAY_NAME+" COLLATE LOCALIZED ASC");
		    
		}
		
		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		
			Helper.writeLog(TAG, "onLoadFinished() entered");
				
			// A null cursor leaves the previous cursor in the adapter, but the list is still
			// shown.
			if(data!=null){
				Cursor deDupedOrderedCursor = getDeDupedOrderedCursor(data);
				// Swap the new cursor in.  (The framework will take care of closing the
				// old cursor once we return.)
				mAdapter.swapCursor(deDupedOrderedCursor);
			
				Helper.writeLog(TAG, "onLoadFinished() after getDeDupedOrderedCursor() data.getCount()="+deDupedOrderedCursor.getCount());
			}else{
				Helper.writeLog(TAG, "onLoadFinished() null cursor");	
			}
			
	        // The list should now be shown.
	        if (isResumed()) {
	            setListShown(true);
	        } else {
	            setListShownNoAnimation(true);
	        }
	       
	        
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			Helper.writeLog(TAG,"onLoaderReset() entered");
			
			// This is called when the last Cursor provided to onLoadFinished()
	        // above is about to be closed.  We need to make sure we are no
	        // longer using it.
	        mAdapter.swapCursor(null);

		}

		@Override
		public void onPrepareOptionsMenu(Menu menu) {
			Helper.writeLog(TAG,"onPrepareOptionsMenu() entered");
			super.onPrepareOptionsMenu(menu);
			
		    MenuItem filterItem = TabHelper.getFilterMenuItem();
		    if(filterItem!=null){
		    	if(Constants.isFiltering()){
		    		filterItem.setVisible(true);
		    	}else{
		    		filterItem.setVisible(false);
		    	}
		    }
		}
		
	
		/** 
		* Setup the listener for filtering
		*/ 
		private void setupFiltering(final Activity target) { 
			
		    mFilterEditText = (EditText)target.findViewById(R.id.filter_edit_text);

		  
		    	// If the layout has no filter_edit_text, no filtering is set up.
		    	if(mFilterEditText!=null){
			    mFilterEditText.addTextChangedListener(new TextWatcher() { 
			      @Override 
			      public void onTextChanged(CharSequence s, int start, int before, int count) { 
			    	  //Only filter when the fragment is added and contacts may be read, otherwise there is no list to reload
			    if(isAdded() && GroupText.areContactsAllowed(getMyContext())){
			           mCurFilter = Helper.getSafeSQLString(s.toString()); 
			            Helper.writeLog(TAG,"setupFiltering().onTextChanged() restarting Loader for filter="+mCurFilter);
				        // Inside the watcher, this is the TextWatcher, so the saved fragment is
				        // passed as the loader callbacks.
				        getLoaderManager().restartLoader(GroupText.ALL_NUMBERS_LOADER_ID, null, mAllNumbersCursorLoaderListFragment);  
						
			    }    
				
		      } 

		      @Override 
		      public void beforeTextChanged(CharSequence s, int start, int count, int after) { 
		      } 

		      @Override 
		      public void afterTextChanged(Editable s) { 
		          
       
		      } 
		    }); 
		            	}
		  } 
				

		/**Used when the 'select all' button is pressed
		 * First time it's pressed all numbers are ticked
		 * Second time all are unticked
		 * Again ticked etc..
		 * Also we will switch the icon of the button.
		 * @param context the current activity's context
		 */
		public static void clearOrTickAll(Context context){
			boolean clear = mClear;
			
			Helper.writeLog(TAG,"clearOrTickAll() entered, mClear="+clear);

			// When no cursor has loaded yet, the press does nothing and mClear does not flip.
			if(mAdapter!=null&&mAdapter.getCursor()!=null){
			
			//we will now deselect all if the select all button is pressed if the relevant menu icon is chosen 
			if(clear){
				if(GroupText.getChosenNumbers(context).size()<1){
					Toast.makeText(context,context.getResources().getString(R.string.no_chosen_numbers_to_untick), Toast.LENGTH_SHORT).show();
					// Returning here leaves mClear and the select-all icon unchanged, so the next
					// press tries to untick again.
					return;
				}
				ArrayList<com.lorsatec.grouptext.core.Number> currentChosenNumbers = GroupText.getChosenNumbers(context);
				currentChosenNumbers.clear();
				GroupText.setChosenNumbers(currentChosenNumbers, context);
				mAdapter.notifyDataSetChanged();
				GroupText.updateCount();
			}else{
				Cursor cursor = mAdapter.getCursor();
				// Every row of the shown list is added to the chosen list as it already stands.
				ArrayList<com.lorsatec.grouptext.core.Number> currentChosenNumbers = GroupText.getChosenNumbers(context);
	
				//loop through adapter (cursor) and for each make a number and add to the chosen list 
			 if(cursor.moveToFirst()){
			          
				
			      do {
			          String displayName = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
			          String displayAddress = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
			          String id = cursor.getString(cursor.getColumnIndex(Phone.CONTACT_ID));
			          String type = cursor.getString(cursor.getColumnIndex(Phone.TYPE));
			   
			              com.lorsatec.grouptext.core.Number ourNumber = new com.lorsatec.grouptext.core.Number(displayName,displayAddress,id,type);
			              currentChosenNumbers.add(ourNumber);
			   
			      } while (cursor.moveToNext());
			      
			  }
				
				GroupText.setChosenNumbers(currentChosenNumbers, context);
				mAdapter.notifyDataSetChanged();
				GroupText.updateCount();					 
					 
				}
			//Swap the select all icon
		    TabHelper.toggleAllIcon(GroupText.mAllSelectAllFAB,!clear);
			// mClear is static, so the tick or untick state is shared by every instance of this
			// fragment.
			mClear=!clear;
			}
		}
		
		  /*******************************************************/
		   //Custom functions for this class
		   /*******************************************************/
		   /**
		   * Builds a cursor of the loaded numbers with duplicates removed, keeping their order
		   * @param contactsCursor cursor of numbers from the loader
		   */
		  private Cursor getDeDupedOrderedCursor(Cursor contactsCursor){
			  
			Cursor newCursor;  
			// A cached cursor handed back by the loader may be past its last row, so the
			// moveToNext loop starts from before the first row.
			Helper.writeLog(TAG, "getDeDupedOrderedCursor() contactsCursor.getCount()="+contactsCursor.getCount());  
			// An empty result is returned as the loader's own cursor, not a new MatrixCursor, so
			// the adapter then holds the loader cursor directly.
			if(contactsCursor.getCount()>0){
			  
			  ArrayList<com.lorsatec.grouptext.core.Number> currentPotentialNumbers = new ArrayList<com.lorsatec.grouptext.core.Number>();
			  
			  // The copy uses the same projection, so the column indexes and the names looked up
			  // in clearOrTickAll match in both cursors.
			  newCursor = new MatrixCursor(CONTACTS_SUMMARY_PROJECTION);
							
				if(contactsCursor.getCount()>0){   
					
					  contactsCursor.moveToPosition(-1);
					  while(contactsCursor.moveToNext()) { 
						  String displayName = contactsCursor.getString(PROJECTION_NAME_COLUMN);
						  String displayAddress = contactsCursor.getString(PROJECTION_NUMBER_COLUMN);
						  String typeString = contactsCursor.getString(PROJECTION_TYPE_COLUMN);
						  String id = contactsCursor.getString(PROJECTION_TRUE_ID_COLUMN);
					  
					  com.lorsatec.grouptext.core.Number ourNumber = new com.lorsatec.grouptext.core.Number(displayName,displayAddress,id,typeString);
					  currentPotentialNumbers.add(ourNumber);
					 
					  }//while 
					  
		
					  Helper.writeLog(TAG,"getDeDupedOrderedCursor() contactsCursor.getCount()="+contactsCursor.getCount());
					  
					  // Duplicates are removed while keeping the first-seen order, so the list
					  // stays in the name order set by the query's sort.
					  ArrayList<com.lorsatec.grouptext.core.Number> finalCurrentPotentialNumbers=com.lorsatec.grouptext.core.Number.removeDuplicatesWithOrder(currentPotentialNumbers,getMyContext());  

					  //This is where we actually put the final list together
					  
					 for(com.lorsatec.grouptext.core.Number thisNumber: finalCurrentPotentialNumbers) {
	                            ((MatrixCursor) newCursor).addRow(new Object[]  
	                                    { thisNumber.getPersonId(),thisNumber.getName(),thisNumber.getNumber(),thisNumber.getType(),thisNumber.getPersonId()}); 
	                        }

					}//if theres at least one
				
			}else{//nothing to de-duplicate so keep the original cursor
				newCursor = contactsCursor;
			}	
			Helper.writeLog(TAG,"getDeDupedOrderedCursor() newCursor.getCount()="+newCursor.getCount());  
			
			return newCursor;

		  }
		
	
	}

}
