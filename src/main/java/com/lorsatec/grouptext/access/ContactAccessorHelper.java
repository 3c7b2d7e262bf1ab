/*
 * Thin wrapper that reads the mobile-only setting from Preferences and forwards a number lookup to
 * the shared ContactAccessor. Callers pass the group and a resolver, and the setting is read again
 * on each call.
 */
package com.lorsatec.grouptext.access;

import android.content.ContentResolver;
import android.content.Context;

import com.lorsatec.grouptext.Preferences;
import com.lorsatec.grouptext.core.Helper;
import com.lorsatec.grouptext.core.Number;

import java.util.ArrayList;

public class ContactAccessorHelper {

    private static final String TAG = "ContactAccessorHelper";
    /**
     * Set once when the class loads, so every instance shares the one accessor from getInstance.
     */
    final static ContactAccessor mContactAccessor = ContactAccessor.getInstance(); 
    
    public ArrayList<Number> getNumbers(Context context, String groupName, String groupId, ContentResolver contentResolver) {
        String methodName = "getNumbers()";
        Helper.writeLog("GroupText", methodName + " entered");
        boolean areMobilesToBeSelected = Preferences.areMobilesToBeSelected(context);
        return mContactAccessor.getNumbers(areMobilesToBeSelected, contentResolver, groupName, groupId, context);
    }
}
