package com.lorsatec.grouptext;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsatec.grouptext.access.ContactAccessor;
import com.lorsatec.grouptext.core.Constants;
import com.lorsatec.grouptext.core.Group;
import com.lorsatec.grouptext.core.Helper;
import com.lorsatec.grouptext.core.Number;
import com.lorsatec.utils.MenuHackerInflaterFactory;

import java.util.ArrayList;

public class ChooseGroupsView extends ListActivity {
    
	private static final String TAG = "ChooseGroupsView";

	/**
	 * Shared by every instance and read live by the adapter, so list positions and adapter
	 * positions index the same list. setList() replaces it, and callers must not hold an old index
	 * across a reload.
	 */
	protected static ArrayList<Group> mSelectionLines;
    private boolean mNotYetcalledMenuHack;
	
    private static Context mContext;
    private static Context mApplicationContext;
    /**
     * Static, so it survives while the group manager is in front. It is set just before a
     * GroupView or GroupManager launch and cleared in onResume() after one reload.
     */
    private static boolean mForceRefresh = false;
    
    // create an instance of ContactAccessor so it can be used by this class
	public static final ContactAccessor mContactAccessor = ContactAccessor.getInstance();
	
	// keys for the extras passed to GroupView in the Group Manager app.
	public static final String ISSYSTEMGROUP_KEY           = "ISSYSTEMGROUP_KEY";
    public static final String GROUPNAME_KEY               = "GROUPNAME_KEY";
    public static final String ACCOUNTNAME_KEY             = "ACCOUNTNAME_KEY";
    public static final String ACCOUNTTYPE_KEY             = "ACCOUNTTYPE_KEY";
    public static final String GROUPID_KEY                 = "GROUPID_KEY";
    

    public ChooseGroupsView() {
		super();
		
		mNotYetcalledMenuHack = true;
	}
    
    @Override
    public  boolean onContextItemSelected (MenuItem item) {
    	final String methodName = "onContextItemSelected()";
    	// The position is the row index in the ListView. It is also the index into
    	// mSelectionLines, because getItemId() returns the position itself.
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
    	item.getMenuInfo();
    	int position = info.position; 
    	Helper.writeLog(TAG, methodName  + " entered position=" + position );
    	
    	int menuItemIndex = item.getItemId();
    	if (menuItemIndex == Constants.OPEN_GROUP_ID) {
        	Helper.writeLog(TAG, methodName  + " for Open");
        	openGroup(position);
    	} else if (menuItemIndex == Constants.EDIT_GROUP_ID) {
        	Helper.writeLog(TAG, methodName  + " for Edit");
    		editGroup(position);
    	}
      return true;
    }
    
    private void editGroup(int position) {
    	Group group = mSelectionLines.get(position);

    	callGroupManager(group, mContext);

	}

	/**
     * Open the Group Manager's GroupView for the given group.
     * @param group
     * @param context
     */
	public void callGroupManager(Group group, Context context) {
        final String methodName = "callGroupManager()";

		
    	String groupName   = group.getGroupName();
    	String accountName = group.getAccountName();
    	String accountType = group.getAccountType();
    	boolean isSystemGroup = group.isSystemGroup();
    	String groupId        = group.getId();

    	// Without a group name or an account name nothing is launched and no refresh is requested.
    	if (groupName == null || groupName.equals("")) {
    		
    	} else if (accountName == null || accountName.equals("")) {
    		
    	} else {
        	Uri uri = mContactAccessor.getContactsGroupsUri();
    	    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    	    intent.putExtra(ISSYSTEMGROUP_KEY, isSystemGroup);
    	    intent.putExtra(GROUPNAME_KEY, groupName);
    	    intent.putExtra(GROUPID_KEY, groupId);
    	    intent.putExtra(ACCOUNTNAME_KEY, accountName);
    	    intent.putExtra(ACCOUNTTYPE_KEY, accountType);
    	    // Set before starting the activity, so onResume() reloads the groups when the user
    	    // comes back, even if the launch falls through to the install prompt.
    	    mForceRefresh = true;
            Helper.writeLog(TAG, methodName  + " calling GroupView with "
            		+ groupName   + "," 
            		+ accountName + ","
            		+ accountType + ","
            		+ groupId);
    	    try {
    			// The paid package is tried first. ActivityNotFoundException then moves on to the
    			// free package, and if that is missing too, to the install prompt.
    			intent.setClassName("com.lorsatec.groupmanagerpay", "com.lorsatec.groupmanagerpay.GroupView");
    			startActivity(intent);
    		} catch (ActivityNotFoundException e) {
        		// try to see if the free one is available instead.
        		Helper.writeLog(TAG, methodName + " couldn't find the Pay version so trying the free ");
    			try {
    				intent.setClassName("com.lorsatec.groupmanager", "com.lorsatec.groupmanager.GroupView");
    				startActivity(intent);
    	      		
    			} catch (ActivityNotFoundException nestedException) {
    				// couldn't find the free verison as well so invite user to install it.
    				
            		Helper.writeLog(TAG, methodName + " couldn't find any GroupView");
        			Intent myIntent = new Intent(context, GetGroupManagerView.class);
        			startActivityForResult(myIntent, Constants.ACTIVITY_GETGROUPMANAGER);
    			}
    		} catch (Exception e) {
    			Helper.writeErrorLog(TAG, methodName + " calling manage groups", e);
    		}
    	}
    
	}
    
    /* Reload the list of groups when coming back after the group manager
     * has been called, since the groups may have changed.
     */
    @Override
    protected void onResume() {
    	super.onResume();
    	final String methodName = "onResume()";
		Helper.writeLog(TAG, methodName + " entered");
    	// The reload happens only after a group manager launch, not on every resume.
    	if (mForceRefresh) {
    		Helper.writeLog(TAG, methodName + " refreshing");
    		setList();
    		mForceRefresh = false;
    	}
    }
    
    /**
     * Open the number chooser with the selected group
     * @param position
     */
	private void openGroup(int position) {
        final String methodName = "openGroup()";
		
		Group group = mSelectionLines.get(position);
		Helper.writeLog(TAG, methodName + " calling callNumberChooser with " + group.getGroupName() 
				+ ", " + group.getId());
		callNumberChooser(group.getGroupName(), group.getId());
		
	}
	
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        final String methodName = "onCreate()";
        try {
        	Helper.writeLog(TAG, methodName + " entered");
            
            // Static contexts are used by the static callNumberChooser() and by the button
            // listener. mContext must be an Activity because callNumberChooser() casts it to one.
            mContext = this;
            mApplicationContext = getApplicationContext();
            
            //set up the layout
            setContentView(R.layout.groups);
        	
            //display the groups in the layout
            setList();
            
    		ListView lv = getListView();
            lv.setFastScrollEnabled(true);
    		registerForContextMenu(lv); // add context menu handling for actions such as edit.
   		
        	lv.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
        	    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        	    	final String methodName = "lv.onCreateContextMenu()";
        			Helper.writeLog(TAG, methodName + " entered");

        			menu.setHeaderTitle(ChooseGroupsView.this.getString(R.string.group_context_menu_title));
        			menu.add(0, Constants.OPEN_GROUP_ID,     0, ChooseGroupsView.this.getString(R.string.group_context_option_open));
                	menu.add(0, Constants.EDIT_GROUP_ID,     0, ChooseGroupsView.this.getString(R.string.group_context_option_edit));
        	      }
        	});
        	
        	//set up the button actions
            setButtons();
    } catch (Throwable t) {
    	// Any failure here is only logged, and the activity stays open with whatever setup had
    	// finished.
    	Helper.writeLog(TAG, methodName + " caught error " + t.getMessage());
    }
	            
    }
    
    /**
     * Set Current list of Groups.
     */
    private void setList() {
        EfficientAdapter adapter;

    	//Should invisible groups be displayed?
        boolean displayInvisibleGroups = Preferences.displayInvisibleGroups(mContext);
        
        mSelectionLines = getContactGroups(displayInvisibleGroups);
        adapter = new EfficientAdapter(this);
               
        setListAdapter(adapter);
    }
    
	/**
     * Manage Button actions.
     */
    private void setButtons() {

    	Button done = (Button) findViewById(R.id.done);
        done.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myIntent = new Intent(mApplicationContext, GroupText.class);
                // If GroupText is already in the task, CLEAR_TOP finishes the activities above it,
                // including this one, and brings it to the front.
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);                
                startActivityForResult(myIntent, 0);
            }
        });
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
		Helper.writeLog(TAG, "onStart() entered");
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
		Helper.writeLog(TAG, "onStop() entered");
    }

    /**
     * Get the arraylist of groups from the ContentResolver
     * @return the contact groups
     */
	protected ArrayList<Group> getContactGroups(boolean displayInvisibleGroups) {
		// Get the ContentResolver
		ContentResolver contentResolver = getContentResolver();
        
        // use GroupText's contact accessor as the source of groups
		
		return GroupText.getMcontactaccessor().getContactGroups(Preferences.isSystemGroups(mApplicationContext), contentResolver, displayInvisibleGroups, mContext);
		
	}
    
    /**
     * Open the NumberChooser view with the selected group.
     * @param groupName
     * @param groupId
     */
    private static void callNumberChooser(String groupName, String groupId) {
        final String methodName = "callNumberChooser(String groupName)";
    	Helper.writeLog(TAG, methodName  + "() entered with groupName=" + groupName + ", groupId=" + groupId);
    	
    	Intent intent = new Intent(mContext, ChooseNumbersView.class);
		intent.putExtra(Constants.GROUP_NAME, groupName);
		intent.putExtra(Constants.GROUP_ID, groupId);
		((Activity) mContext).startActivityForResult(intent, Constants.ACTIVITY_CHOOSE_NUMBERS_BY_GROUP);
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	Helper.writeLog(TAG, " Phone Model=" + Build.MODEL);
		
    	// install the options menu hack only once per activity instance

		if (mNotYetcalledMenuHack) {
			ClassLoader classLoader = this.getClassLoader();
			LayoutInflater inflater = this.getLayoutInflater();
			MenuHackerInflaterFactory menuHackerInflaterFactory = MenuHackerInflaterFactory.getInstance();
			menuHackerInflaterFactory.addOptionsMenuHackerInflaterFactory(inflater, classLoader);
			mNotYetcalledMenuHack = false;
			
		}
		
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.groups, menu );
        return true;
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

    	// This is the static context saved in onCreate(), which may not be this instance.
    	final Context myContext = mContext;
        boolean result;
        
        switch (item.getItemId()) {

        	case R.id.menu_manage_groups:
        		callGroupManager(myContext);
        		result = true;
        	    break;
        	    
        	
        	default:
        		result = super.onMenuItemSelected(featureId, item);
        }
        
        return result;
    }
    
    /**
     * Open the Group Manager app to manage groups.
     */
    public void callGroupManager(Context context) {
        final String methodName = "callGroupManager()";
        // The intent is built once, and only its target class changes between the paid and free
        // attempts.
        Intent intent = null;

        try {
        	Uri uri = mContactAccessor.getContactsGroupsUri();
            intent = new Intent(Intent.ACTION_VIEW, uri);
            
            // The same paid-then-free-then-install-prompt order as the GroupView launch, but it
            // opens GroupManager. The groups are reloaded when the user comes back.
            intent.setClassName("com.lorsatec.groupmanagerpay", "com.lorsatec.groupmanagerpay.GroupManager");
            mForceRefresh = true;
    		startActivity(intent);
		} catch (ActivityNotFoundException e) {
    		// try to see if the free one is available instead.
    		Helper.writeLog(TAG, methodName + " couldn't find the Pay version so trying the free ");
			try {
				intent.setClassName("com.lorsatec.groupmanager", "com.lorsatec.groupmanager.GroupManager");
	    		startActivity(intent);
	      		
			} catch (ActivityNotFoundException nestedException) {
				// couldn't find the free verison as well so invite user to install it.
				
        		Helper.writeLog(TAG, methodName + " couldn't find any GroupManager");
    			Intent myIntent = new Intent(context, GetGroupManagerView.class);
    			startActivityForResult(myIntent, Constants.ACTIVITY_GETGROUPMANAGER);
			}
		} catch (Exception e) {
			Helper.writeErrorLog(TAG, methodName + " calling manage groups", e);
		}

    }
       

    /**
     * Adapter for the list of groups.
     *
     */
    private class EfficientAdapter extends BaseAdapter {
    	
		private static final String TAG = "EfficientAdapter";
		private LayoutInflater mInflater;
		
		
		public EfficientAdapter(Context context) {
	
			// Cache the LayoutInflate to avoid asking for a new one each time
			mInflater = LayoutInflater.from(context);
	
		}
	
		/**
		 * Populate new items in the list.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows arrive with a ViewHolder in their tag, so only new rows inflate and
			// look up their TextViews.
			View view = convertView;
			
			try {
						
							ViewHolder holder;
			
							if (view == null) {
												// Inflate a new view if needed
												view = mInflater.inflate(R.layout.group,null);
			
												// Store the constituent(s)
												holder = new ViewHolder();
												holder.name = (TextView) view.findViewById(R.id.name);
												holder.accountName = (TextView) view.findViewById(R.id.account_name);
												view.setTag(holder);
			
							} else {
												// View already exists so use it straight
												holder = (ViewHolder) view.getTag();
							}
			
							// store details for the list item view
							Group group = getItem(position);
							bindHolderToGroup(group, holder);
							
							// add a click listener so that the numbers of the group
							// are shown when the list item is tapped.
							
							view.setOnClickListener(new View.OnClickListener() {
									    // The holder is read from the tag at click time rather
									    // than captured here, so a recycled row opens the group it
									    // currently shows.
									    public void onClick(View v) {
									    	// get the view holder that contains the group information
									    	// associated with the list item view.
									    	ViewHolder holder = (ViewHolder)v.getTag();
									    	
									    	// get the group instance represented by the view holder
									    	Group group = getGroup(holder);
									    	callNumberChooser(group.getGroupName(), group.getId());

									    }
									  });
							
							// This listener only logs. The menu items come from the ListView
							// listener set in onCreate().
							view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
						        	    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
						        	    	final String methodName = "convertView.onCreateContextMenu()";
						        			Helper.writeLog(TAG, methodName + " entered");
						        	    }
						       });
							
			} catch (Throwable t) {
				// A failed row is logged and the view is returned as far as it got. That view may
				// be null if inflation failed.
				Helper.writeLog(TAG, "getView() caught error " + t.getMessage());
		    }
			
			return view;
		}
	
		/**
		 * Returns the name to display for a group.
		 * @param groupname
		 * @return Name to display.
		 */
		private String getDisplayableName(String groupname) {
	
			// The name is returned unchanged.
			return groupname;
		}
	
		/**
		 * Store the data from the group in the holder.
		 * 
		 * @return the bound ViewHolder
		 */
		private ViewHolder bindHolderToGroup(Group group, ViewHolder holder) {
			
			holder.name.setText(getDisplayableName(group.getGroupName()));
            // The numbers are stored in the holder, but getGroup() does not read them back.
            holder.numbers = group.getNumbers();
            holder.groupId = group.getId();
			holder.accountName.setText(group.getAccountName());
            holder.accountType = group.getAccountType();            
            holder.isSystemGroup = group.isSystemGroup();
            return holder;
		}
	
		/**
		 * Extract all the data from the ViewHolder and return it in a simple
		 * Group class.
		 * 
		 * @return Group from the data held by the ViewHolder
		 */
		private Group getGroup(ViewHolder holder) {
			// This rebuilds a Group from what the row shows. The numbers are always null, so the
			// receiver must reload them by id.
			CharSequence name = holder.name.getText();
			ArrayList<Number> numbers   = null;
			CharSequence id = holder.groupId;
			CharSequence accountName   =  holder.accountName.getText();
			CharSequence accountType   =  holder.accountType;			
			boolean      isSystemGroup =  holder.isSystemGroup;
			Group group;
			// A row with no id gets the name-only constructor. Otherwise the account name and
			// account type must be non-null, or toString() throws.
			if (id == null) {
				group  = new Group(name.toString(), numbers);
			} else 
				group  = new Group(name.toString(), numbers, id.toString(), accountName.toString(), accountType.toString(), isSystemGroup);
			
			
			return group;
		}
	
		/**
		 * Standard implementation.
		 */
		public int getCount() {
			return mSelectionLines.size();
		}
	
		/**
		 * Standard implementation.
		 */
		public Group getItem(int position) {
			return mSelectionLines.get(position);
		}
	
		/**
		 * Standard implementation.
		 */
		public long getItemId(int position) {
			// The id is simply the position and is not stable across reloads.
			return position;
		}
		
		/**
		 * This holds one row's views plus the group fields that getGroup() needs to rebuild the
		 * Group.
		 */
		class ViewHolder {
			  TextView name;
			  ArrayList<Number> numbers;
			  String groupId; // the id of the group
			  TextView accountName; // the account name that the group belongs to
			  String accountType; // the account type that the group belongs to
			  boolean isSystemGroup; // is the group managed by the account system

		}
	
	}



}
