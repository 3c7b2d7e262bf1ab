package com.lorsatec.grouptext.core;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TabHost;

import com.lorsatec.grouptext.GroupDetailsLoaderCursorSupport;
import com.lorsatec.grouptext.GroupText;

import java.util.ArrayList;

/**
 * Pages GroupText's tab fragments in a ViewPager. The tab host and the pager follow each other,
 * and each tab shows only its own select-all button, the message area (Chosen tab) and the group
 * name bar (Group detail tab).
 */
public class TabsAdapter extends FragmentPagerAdapter
		implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {

	private static final String TAG = "TabsAdapter";

	private final Context mContext;
	private final TabHost mTabHost;
	private final ViewPager mViewPager;
	private final ArrayList<Class<?>> mClasses = new ArrayList<Class<?>>();
	private final ArrayList<Bundle> mArgs = new ArrayList<Bundle>();

	public TabsAdapter(FragmentActivity activity, TabHost tabHost, ViewPager pager) {
		super(activity.getSupportFragmentManager());
		mContext = activity;
		mTabHost = tabHost;
		mViewPager = pager;
		mTabHost.setOnTabChangedListener(this);
		mViewPager.setAdapter(this);
		mViewPager.addOnPageChangeListener(this);
		// The first tab is set before GroupText has found its views, so it is shown again once
		// the screen is up.
		mTabHost.post(new Runnable() {
			public void run() {
				showTab(mTabHost.getCurrentTabTag());
			}
		});
	}

	public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
		// The tab host only needs an empty view; the pager shows the content.
		tabSpec.setContent(new TabHost.TabContentFactory() {
			public View createTabContent(String tag) {
				return new View(mContext);
			}
		});
		mClasses.add(clss);
		mArgs.add(args);
		mTabHost.addTab(tabSpec);
		notifyDataSetChanged();
	}

	public static void setMessageVisibility(boolean visible) {
		setVisible(GroupText.mMessageNewUILayout, visible);
	}

	public static void setGroupNameVisibility(boolean visible) {
		setVisible(GroupText.mGroupDetailNameLayout, visible);
	}

	private static void setVisible(View view, boolean visible) {
		if (view != null) {
			view.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	private static void showTab(String tabId) {
		if (tabId != null) {
			TabHelper.showOnlyRelevantSelectAllFAB(tabId);
			setMessageVisibility(GroupText.CHOSEN_TAB_ID.equals(tabId));
			setGroupNameVisibility(GroupText.GROUP_DETAILS_TAB_ID.equals(tabId)
					&& !GroupDetailsLoaderCursorSupport.GroupDetailsCursorLoaderListFragment.getGroupNameArgument().equals(""));
		}
	}

	@Override
	public int getCount() {
		return mClasses.size();
	}

	@Override
	public Fragment getItem(int position) {
		return Fragment.instantiate(mContext, mClasses.get(position).getName(), mArgs.get(position));
	}

	/**
	 * Every page counts as changed, so a tab change rebuilds the kept pages and each one reloads
	 * what it shows (the group picked on the Groups tab, the numbers ticked on another tab).
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public void onTabChanged(String tabId) {
		Helper.writeLog(TAG, "onTabChanged() tabId=" + tabId);
		mViewPager.setCurrentItem(mTabHost.getCurrentTab());
		showTab(tabId);
		mViewPager.post(new Runnable() {
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onPageSelected(int position) {
		mTabHost.setCurrentTab(position);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
