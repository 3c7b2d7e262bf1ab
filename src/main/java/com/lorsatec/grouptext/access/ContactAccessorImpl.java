/*
 * Reads phone numbers and groups from the Android contacts provider. getNumbers passes through to
 * getNumbersSdk5. That method first turns a group id into a set of contact ids, then
 * getPhoneNumbers scans every phone row and keeps those that pass the mobile and group-membership
 * filters. It then removes duplicates while keeping the order. getContactGroups passes through to
 * getGroups, which scans the groups table and drops rows by visibility, deletion, missing title or
 * id, and system status.
 */
package com.lorsatec.grouptext.access;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.lorsatec.grouptext.core.Group;
import com.lorsatec.grouptext.core.Helper;
import com.lorsatec.grouptext.core.Number;

import java.util.ArrayList;
import java.util.HashSet;

@SuppressLint("NewApi")
public class ContactAccessorImpl extends ContactAccessor {

    public static final String TAG = "ContactAccessorSdk5";
    private final static Uri mContactsUri = ContactsContract.Contacts.CONTENT_URI;
    protected static final Uri mContactDataUri = android.provider.ContactsContract.Data.CONTENT_URI;
    protected static final Uri mContactGroupsURIPostEclair = ContactsContract.Groups.CONTENT_URI;
    protected static final Uri mContactPhonesURIPostEclair = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
    /**
     * Labels are matched case-sensitively as substrings, so "Work mobile" or "Mobile 2" count, but
     * "MOBILE" does not.
     */
    private final static String MOBILE_STRING_1 = "Mobile";
    private final static String MOBILE_STRING_2 = "mobile";

    @Override
    public Uri getContactsUri() {
        return mContactsUri;
    }

    @SuppressLint("NewApi")
    public Uri getContactsDataUri() {
        return mContactDataUri;
    }

    @Override
    public Uri getContactsGroupsUri() {
        return mContactGroupsURIPostEclair;
    }

    @Override
    public Uri getContactsPhonesUri() {
        return mContactPhonesURIPostEclair;
    }

    @Override
    @SuppressLint("NewApi")
    public Intent getPickContactIntent() {
        return new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
    }

    @Override
    public ArrayList<Number> getNumbersSdk5(boolean areMobilesToBeSelected, ContentResolver contentResolver, String groupId, Context context) {
        String methodName = "getNumbersSdk5()";
        Helper.writeLog(TAG, methodName + " entered for groupId=" + groupId);
        // This initial list is replaced by the result of getPhoneNumbers.
        ArrayList<Number> selectionLines = new ArrayList<Number>();

        HashSet<String> groupMembers = null;
        // A null or empty groupId leaves groupMembers null, which tells getPhoneNumbers not to
        // filter by group, so the numbers of all contacts are returned.
        if (groupId != null && !groupId.equals("")) {
            groupMembers = getContactIdsForGroupId(contentResolver, groupId, context);
        }        

        selectionLines = getPhoneNumbers(areMobilesToBeSelected, contentResolver, groupMembers, context);

        if (selectionLines == null) {
            Helper.writeLog(TAG, methodName + " returning 0 numbers");
        } else {
            Helper.writeLog(TAG, methodName + " returning " + selectionLines.size() + " numbers");
        }

        return selectionLines;
    }    

    /**
     * Returns aggregate CONTACT_ID values rather than raw contact ids, because getPhoneNumbers
     * compares against Phone.CONTACT_ID. Several raw contacts of one person give the same id, and
     * the HashSet keeps it once. On any error the set built so far is returned, possibly empty; an
     * empty set then makes getPhoneNumbers keep no numbers at all.
     */
    private HashSet<String> getContactIdsForGroupId(ContentResolver contentResolver, String groupId, Context context) {
        String methodName = "getContactIdsForGroupId()";
        Helper.writeLog(TAG, methodName + " entered ");
        HashSet<String> contactIds = new HashSet<String>();

        try {
            // For group-membership data rows, data1 holds the group's row id, so this picks rows
            // for the member contacts of exactly that group.
            String where = "data1=? AND mimetype='vnd.android.cursor.item/group_membership'";
            String[] whereArgs = new String[] { groupId };
            String[] columnsPhones = new String[] { ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.CONTACT_ID} ;
            Uri contactUri = android.provider.ContactsContract.Data.CONTENT_URI;
            Cursor cur = contentResolver.query(contactUri, columnsPhones, where, whereArgs, ContactsContract.Data.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

            if (cur.moveToFirst()) {
                do {
                    @SuppressWarnings("unused")
                    String name = cur.getString(cur.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                    String contactID = cur.getString(cur.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                    // Rows without a contact id are skipped, so they cannot match any phone row
                    // later.
                    if (contactID != null)
                        contactIds.add(contactID);

                } while (cur.moveToNext());
            }

            cur.close();
        }
        catch (Throwable t) {             
            Helper.writeLog(TAG, methodName + " caught " +t.getMessage() + ", " + t.toString());
        }
        Helper.writeLog(TAG, methodName + " returning " + contactIds.size() + " contact Ids");
        return contactIds;
    }

    /*
     *  Unfortunately there is no direct way to know wether a contact's mobile umber is a mobile number.
     *  This method attempts to access it by number or by label.
     */
    public static boolean isMobile(String type, String label, Context context) {
        String methodName = "isMobile()";
        boolean isMobile = false;
        if (type != null) {
            try {
                // The type column comes back as text, such as "2" for TYPE_MOBILE. If the text is
                // not numeric, the parse throws, the error is logged when reporting is on, and the
                // result stays false.
                int typeInt = Integer.valueOf(type.trim());
                if (typeInt == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
                    isMobile = true;
                }
                else if ((typeInt == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) && ((label != null) && ((label.contains(MOBILE_STRING_1) || label.contains(MOBILE_STRING_2))))) {
                    isMobile = true;
                }
            }
            catch (Throwable t) {
                Helper.writeLogIfReporting(TAG, methodName + " caught " +t.getMessage() + ", " + t.toString(), context);
            }
        }
        return isMobile;
    }


    /**
     * The query has no selection, so every phone row of every contact is read, sorted by display
     * name, and all filtering happens in Java. A row is kept only if it has a name, number,
     * contact id and type. With the mobile-only setting it must also pass isMobile, and with a
     * group filter its contact id must be in groupMembers.
     */
    private ArrayList<Number> getPhoneNumbers(boolean areMobilesToBeSelected, ContentResolver contentResolver, HashSet<String> groupMembers, Context context) {
        // Get the phone numbers from the contact group

        String methodName = "getPhoneNumbers()";
        // Set true whenever a member set is supplied, even an empty one, so an empty group gives
        // no numbers rather than all of them.
        boolean checkGroup = false;
        Helper.writeLog(TAG, methodName + " entered");

        ArrayList<Number> numbers = new ArrayList<Number>();

        if (groupMembers != null) {
            Helper.writeLog(TAG, methodName + " entered with groupMembers.size()=" + groupMembers.size());
            checkGroup = true;
        } else {
            Helper.writeLog(TAG, methodName + " entered with groupMembers=null");
        }

        Uri contactUri = getContactsPhonesUri();
        String[] columnsPhones = new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME	,
                ContactsContract.CommonDataKinds.Phone.NUMBER , 
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.LABEL,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID 
        } ;

        Cursor cursor = contentResolver.query(contactUri, columnsPhones, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);

        if (cursor.moveToFirst()) {
            boolean haveFoundABadNumber = false;
            do {
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                String phoneNo = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                String type = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                String label = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                String personId = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));

                // Evaluated for every row, but only consulted when areMobilesToBeSelected is true.
                boolean isMobile = isMobile(type, label, context);

                ArrayList<Number> listToAddNumberTo = numbers;
                if ((name != null) && (phoneNo != null) && (personId != null) && (type != null)) {
                    if (!areMobilesToBeSelected) {
                        // Without the mobile setting every type is kept, such as home or work, as
                        // long as the group test passes.
                        if (isNumberToBeAdded(checkGroup, groupMembers, personId)) {
                            listToAddNumberTo.add(new Number(name, phoneNo, personId, type));
                        }
                    }
                    else {
                        if (isMobile) {
                            if (isNumberToBeAdded(checkGroup, groupMembers, personId)) {
                                listToAddNumberTo.add(new Number(name, phoneNo, personId, type));
                            }
                        }
                    }
                }
                else {
                    if (haveFoundABadNumber) {
                        haveFoundABadNumber = true;
                    }
                }
            } while (cursor.moveToNext()); 
        }
        cursor.close();

        // Filling a HashSet and comparing sizes is a quick check for duplicates. The ordered
        // removal runs only when the set is smaller, for example 5 rows collapsing to 4. Which
        // entries count as duplicates depends on Number's equals and hashCode.
        if (numbers.size() > 0) {
            // Remove duplicate numbers, keeping the original order
            HashSet<Number> nodupeNumbers = new HashSet<Number>();
            nodupeNumbers.addAll(numbers);
            Helper.writeLog(TAG, methodName + " nodupeNumbers.size()=" + nodupeNumbers.size() + " numbers.size()=" + numbers.size());

            if (nodupeNumbers.size() < numbers.size()) {
                numbers = Number.removeDuplicatesWithOrder(numbers, context);
            }
        }

        Helper.writeLog(TAG, methodName + " returning " + numbers.size() + " numbers");
        return numbers;
    }
 
    /**
     * With no group filter every number passes; otherwise the phone row's contact id must appear
     * in the member set from getContactIdsForGroupId.
     */
    private boolean isNumberToBeAdded(boolean checkGroup, HashSet<String> groupMembers, String personId) {
        boolean isNumberToBeAdded = false;
        if (checkGroup) {
            if (groupMembers.contains(personId)) {
                isNumberToBeAdded = true;
            }    
        } 
        else { 
            isNumberToBeAdded = true;
        }
        return isNumberToBeAdded;
    }

    @Override
    public ArrayList<Group> getContactGroups(boolean isSystemGroups, ContentResolver contentResolver, boolean displayInvisibleGroups, Context context) {
        return getContactGroupsSdk5(isSystemGroups, contentResolver, displayInvisibleGroups, context);
    }

    @Override
    public ArrayList<Number> getNumbers(boolean areMobilesToBeSelected, ContentResolver contentResolver, String groupName, String groupId, Context context) {
        // groupName is dropped here; only groupId decides which contacts are kept.
        return getNumbersSdk5(areMobilesToBeSelected, contentResolver, groupId, context);
    }

    @Override
    public ArrayList<Group> getContactGroupsSdk5(boolean isSystemGroups, ContentResolver contentResolver, boolean displayInvisibleGroups, Context context) {
        String methodName = "getContactGroupsSdk5()";
        // return the groups for SDK 5.

        ArrayList<Group> selectionLines = new ArrayList<Group>();

        selectionLines = getGroups(isSystemGroups, contentResolver, displayInvisibleGroups, context);

        if (selectionLines == null) {
            Helper.writeLog(TAG, methodName + " set 0 groups");
        } else {
            Helper.writeLog(TAG, methodName + " set " + selectionLines.size() + " groups");
        }
        return selectionLines;
    }

    /**
     * Reads every group row sorted by title and builds a Group for each row that survives the
     * filters below. Each Group gets the title, the row id, the account name and type, and whether
     * the row has a system id. On any error, the groups collected so far are returned and the
     * error is logged only when reporting is on.
     */
    private ArrayList<Group> getGroups(boolean isSystemGroups, ContentResolver contentResolver, 
            boolean displayInvisibleGroups, Context context) {
        String methodName = "getGroups()";
        Helper.writeLog(TAG, methodName + " entered");
        ArrayList<Group> groups = new ArrayList<Group> ();
        try {
            String[] columnsPhones = new String[] { ContactsContract.Groups.TITLE,
                    ContactsContract.Groups.ACCOUNT_NAME,
                    ContactsContract.Groups.ACCOUNT_TYPE,
                    ContactsContract.Groups.SYSTEM_ID, 
                    ContactsContract.Groups.DELETED,
                    ContactsContract.Groups.GROUP_VISIBLE,
                    ContactsContract.Groups._ID,
            };

            Uri contactUri = getContactsGroupsUri();
            Cursor cur = contentResolver.query(contactUri, columnsPhones, null,null, ContactsContract.Groups.TITLE);
            if (cur.moveToFirst()) {
                do {
                    boolean isSystemGroup = false;
                    String groupname = cur.getString(cur.getColumnIndex(ContactsContract.Groups.TITLE));
                    String accountName = cur.getString(cur.getColumnIndex(ContactsContract.Groups.ACCOUNT_NAME));
                    String accountType = cur.getString(cur.getColumnIndex(ContactsContract.Groups.ACCOUNT_TYPE));
                    String visible = cur.getString(cur.getColumnIndex(ContactsContract.Groups.GROUP_VISIBLE));
                    String system_ID = cur.getString(cur.getColumnIndex(ContactsContract.Groups.SYSTEM_ID));
                    String group_ID = cur.getString(cur.getColumnIndex(ContactsContract.Groups._ID));
                    String deleted = cur.getString(cur.getColumnIndex(ContactsContract.Groups.DELETED));
                    // A null deleted flag becomes an empty string, so the check for "1" below
                    // treats it as not deleted instead of failing.
                    if (deleted == null) {
                        deleted = "";
                    }
                    // Any non-null system id marks the group as a system group, whatever its
                    // value.
                    if (system_ID != null) {
                        isSystemGroup = true;
                    }

                    Helper.writeLog(TAG, methodName + " " + groupname + ", accountName=" + accountName + ", visible=" + visible);

                    // Only the exact text "0" hides a group; null or any other value counts as
                    // visible.
                    boolean isVisible = true;
                    if (visible != null) {
                        if (visible.equals("0")) {
                            isVisible = false;            
                        }
                    }
                    // Filters in order: visible or invisible allowed, not deleted, non-empty
                    // title, non-empty id. For example, a visible group with a system id is
                    // skipped when isSystemGroups is false, and kept when it is true.
                    if (isVisible || displayInvisibleGroups) {
                        if (!deleted.equals("1")) {
                            if ((groupname != null) && (groupname.length() > 0)) {
                                if ((group_ID != null) && (group_ID.length() > 0)) {
                                    if (isSystemGroups) {
                                        Group group = new Group(groupname, null, group_ID, accountName, accountType, isSystemGroup);
                                        groups.add(group);
                                    }
                                    else {
                                        if (!isSystemGroup) {
                                            Group group = new Group(groupname, null, group_ID, accountName, accountType, isSystemGroup);
                                            groups.add(group);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } while (cur.moveToNext());
            }
            cur.close();
        }
        catch (Throwable t) {             
            Helper.writeLogIfReporting(TAG, methodName + " caught " +t.getMessage() + ", " + t.toString(), context);
        }

        Helper.writeLog(TAG, methodName + " returning " + groups.size() + " groups");
        return groups;
    }
}
