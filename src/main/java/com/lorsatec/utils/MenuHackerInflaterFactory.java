package com.lorsatec.utils;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Gives the items of the old-style options menu a dark background so their text stays readable.
 * One shared factory is installed once on each inflater.
 */
public class MenuHackerInflaterFactory {

	private static final String TAG = "MenuHackerInflaterFactory";
	private static final String MENU_ITEM_VIEW = "com.android.internal.view.menu.IconMenuItemView";

	private static MenuHackerInflaterFactory sInstance;

	public static MenuHackerInflaterFactory getInstance() {
		if (sInstance == null) {
			sInstance = new MenuHackerInflaterFactory();
		}
		return sInstance;
	}

	public void addOptionsMenuHackerInflaterFactory(final LayoutInflater inflater, final ClassLoader classLoader) {
		// An inflater takes one factory only, so one already set is left alone.
		if (inflater.getFactory() != null) {
			return;
		}
		inflater.setFactory(new LayoutInflater.Factory() {
			public View onCreateView(String name, Context context, AttributeSet attrs) {
				if (!MENU_ITEM_VIEW.equals(name)) {
					return null;
				}
				try {
					View view = (View) classLoader.loadClass(name)
							.getConstructor(Context.class, AttributeSet.class).newInstance(context, attrs);
					view.setBackgroundColor(Color.DKGRAY);
					return view;
				} catch (Exception e) {
					MyLog.writeErrorLog(TAG, "onCreateView() could not create " + name, e);
					return null;
				}
			}
		});
	}
}
