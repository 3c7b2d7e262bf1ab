/*
 * Looks up the display name of a content URI through a one-column managed query on the given
 * activity. Video MIME types read MediaColumns.DISPLAY_NAME, and all other types read the Images
 * display name. A null name becomes the unknown_name string resource. Any exception is logged and
 * leaves the result as an empty string.
 */
package com.lorsatec.grouptext.core;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.lorsatec.grouptext.R;

public class FileHandling {

	public static String getFileNameFromURI(Uri contentUri, String mimeType, Activity activity) {
		String methodName = "getFileNameFromURI()";
		String fileName = "";
		try {
			String columnName = MediaStore.Images.Media.DISPLAY_NAME;
			if (mimeType != null && mimeType.equals(Constants.VIDEO_MIME_TYPE)) {
				columnName = MediaStore.MediaColumns.DISPLAY_NAME;
			}
			String[] proj = { columnName };
			Helper.writeLog("GroupText", methodName + " contentUri=" + contentUri);
			Helper.writeLog("GroupText", methodName + " proj[0]=" + proj[0]);
			Cursor cursor = activity.managedQuery(contentUri, proj, null, null, null);
			if ( cursor == null ) {
				Helper.writeLog("GroupText", methodName + " cursor=null");
			}
			int column_index = cursor.getColumnIndexOrThrow(columnName);
			// Only the first row is read.
			cursor.moveToFirst();
			fileName = cursor. getString(column_index);
			if (fileName == null ) {
				fileName = activity.getString(R.string.unknown_name);
			}
		} catch (Exception e) {
			Helper.writeErrorLog("GroupText", methodName + " trying to get file name caught:", e);			
		}
		return fileName;
	}

}
