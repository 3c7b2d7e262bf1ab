/*
 * Abstract entry point for contact queries: URIs for contacts, groups and phones, a pick-contact
 * intent, and lookups of numbers and groups. getInstance creates the single ContactAccessorImpl on
 * first use and returns that same object on every later call.
 */
package com.lorsatec.grouptext.access;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lorsatec.grouptext.core.Group;
import com.lorsatec.grouptext.core.Number;

import java.util.ArrayList;

public abstract class ContactAccessor {
    private static final String TAG = "ContactAccessor";
    private static ContactAccessor sInstance;

    public static ContactAccessor getInstance() {
        if (sInstance == null)
            sInstance = new ContactAccessorImpl();
        return sInstance;
    }

    public abstract Uri getContactsGroupsUri();

    public abstract Uri getContactsUri();

    public abstract Uri getContactsPhonesUri();

    public abstract Intent getPickContactIntent();
    
    /**
     * groupName is passed through but the shown implementation ignores it; groupId selects the
     * group, and null or empty means no group filter.
     */
    public abstract ArrayList<Number> getNumbers(boolean areMobilesToBeSelected, ContentResolver contentResolver, String groupName, String groupId, Context context);
    public abstract ArrayList<Number> getNumbersSdk5(boolean areMobilesToBeSelected, ContentResolver contentResolver, String groupId, Context context);
    /**
     * isSystemGroups chooses whether groups with a system id are included; displayInvisibleGroups
     * chooses whether groups marked invisible are included.
     */
    public abstract ArrayList<Group> getContactGroups(boolean isSystemGroups, ContentResolver contentResolver, boolean displayInvisibleGroups, Context context);
    public abstract ArrayList<Group> getContactGroupsSdk5(boolean isSystemGroups, ContentResolver contentResolver, boolean displayInvisibleGroups, Context context);
}
