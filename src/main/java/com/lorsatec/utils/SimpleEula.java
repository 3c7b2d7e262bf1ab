/*
 * Shows a non-cancellable dialog of the update notes and the agreement, unless the default
 * preferences already hold true under a key built from the prefix and the app's version code.
 * Because of that key, each new version code asks again. Accepting stores the key; declining
 * finishes the activity that was passed in.
 */
package com.lorsatec.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.lorsatec.grouptext.R;

/**
 * Shows what is new and the agreement until the user accepts it for this version of the app.
 * Accepting records it for this version; declining closes the activity.
 */
public class SimpleEula {

	private static final String TAG = "SimpleEula";
	private static final String EULA_PREFIX = "eula_";

	private final Activity mActivity;
	private final String mUpdates;
	private final String mEula;

	public SimpleEula(Activity activity, String updates, String eula) {
		mActivity = activity;
		mUpdates = updates;
		mEula = eula;
	}

	public void show() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
		// For example, version code 12 gives the key eula_12.
		final String eulaKey = EULA_PREFIX + getVersionCode();
		if (prefs.getBoolean(eulaKey, false)) {
			return;
		}
		new AlertDialog.Builder(mActivity)
				.setTitle(R.string.eula_title)
				.setMessage(mUpdates + "\n\n" + mEula)
				.setCancelable(false)
				.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// commit() writes synchronously, so the flag is stored before the dialog
						// closes.
						prefs.edit().putBoolean(eulaKey, true).commit();
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.eula_decline, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mActivity.finish();
					}
				})
				.show();
	}

	private int getVersionCode() {
		try {
			return mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			MyLog.writeErrorLog(TAG, "getVersionCode() caught ", e);
			// A failed lookup gives version code 0, so the key becomes the prefix followed by 0.
			return 0;
		}
	}
}
