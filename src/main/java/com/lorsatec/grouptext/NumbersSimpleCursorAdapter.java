package com.lorsatec.grouptext;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsatec.grouptext.core.Helper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Cursor adapter for the number rows.
 */
public class NumbersSimpleCursorAdapter extends SimpleCursorAdapter {
    private final static String TAG = "NumbersSimpleCursorAdapter";

    /**
     * Static, so every adapter instance shares the layout id from the most recently constructed
     * adapter.
     */
    private static int mLayout;

    /**
     * Static, so all instances and every click listener use the context of the most recently
     * constructed adapter.
     */
    private static Context mContext;

    // Assign some constants to remove some of the magic-ness
    protected static final String DISPLAY_NAME = ContactsContract.Contacts.DISPLAY_NAME;
    protected static final String DATA_CONTACT_ID = ContactsContract.Data.CONTACT_ID;
    protected static final String PHONE_NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;
    protected static final String PHONE_TYPE = ContactsContract.CommonDataKinds.Phone.TYPE;

    /**
     * Constructor
     */
    public NumbersSimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        // This overwrites the shared context for any adapter already showing rows.
        mContext = context;

        setLayout(layout);
    }

    /**
     * View for the specific row
     */
    @Override
    public View getView(int position, View inView, ViewGroup parent) {

        View view = inView;
        // Recycled rows come back with the previous row's text, checkbox state and listeners, so
        // everything below is reset on every call.
        if (view == null) {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.new_number_row, null);
        }

        TextView name = (TextView) view.findViewById(R.id.number_row_name);
        TextView number = (TextView) view.findViewById(R.id.number_row_number);

        //make the cursor simpler to use
        Cursor cursor = getCursor();
        // getView is overridden, so the cursor is not positioned for us; every column read below
        // uses the current row.
        cursor.moveToPosition(position);

        //grab name and set it here
        final String displayName = cursor.getString(cursor.getColumnIndex(DISPLAY_NAME));
        name.setText(displayName);

        //grab the value (i.e. just what is shown next to the person's name)
        final String displayNumber = cursor.getString(cursor.getColumnIndex(PHONE_NUMBER));

        //grab type
        final String type = cursor.getString(cursor.getColumnIndex(PHONE_TYPE));

        //grab the contact id for the phone number
        final String contactId = cursor.getString(cursor.getColumnIndex(DATA_CONTACT_ID));

        // This object is the value compared against the chosen list, so its equality decides
        // whether the row shows as ticked.
        final com.lorsatec.grouptext.core.Number ourNumber = new com.lorsatec.grouptext.core.Number(
                displayName, displayNumber, contactId, type);

        // The returned TextView is the one that gets the click listener below.
        number = ourNumber.setDisplayableNumberOnList(number);

        final CheckBox cBox = (CheckBox) view.findViewById(R.id.number_row_checkbox);

        //check if the main data set of checked items has this one in it. If yes then check it. If no then uncheck it.
        cBox.setChecked(GroupText.getChosenNumbers(mContext).contains(ourNumber));

        // An OnClickListener, not a checked-change listener, because the setChecked call above
        // does not fire it. Restoring a recycled row's state therefore never adds or removes
        // numbers. Inside onClick, isChecked is already the new state.
        cBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Perform action on clicks, depending on whether it's now checked
                if (cBox.isChecked()) {

                    //add the number to the chosen numbers
                    ArrayList<com.lorsatec.grouptext.core.Number> ourNumbers = GroupText.getChosenNumbers(mContext);
                    ourNumbers.add(ourNumber);
                    // The whole list is written back so the stored selection matches the change
                    // just made.
                    GroupText.setChosenNumbers(ourNumbers, mContext);

                } else if (!cBox.isChecked()) {

                    //remove the number from the chosen numbers
                    ArrayList<com.lorsatec.grouptext.core.Number> ourNumbers = GroupText.getChosenNumbers(mContext);
                    ourNumbers.remove(ourNumber);
                    GroupText.setChosenNumbers(ourNumbers, mContext);
                }
                // The shared list fragment's adapter is refreshed, so every visible row re-reads
                // its ticked state.
                AllNumbersLoaderCursorSupport.AllNumbersCursorLoaderListFragment.mAdapter.notifyDataSetChanged();

                //update the chosen count
                GroupText.updateCount();
            }
        });

        //clicking the name or number opens the contact
        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String methodName = "name.onClick()";
                Helper.writeLog(TAG, methodName + " doing short click stuff (i.e. opening contact for contactId=" + contactId + ")");

                callContacts(contactId);
            }
        });

        number.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String methodName = "number.onClick()";
                Helper.writeLog(TAG, methodName + " doing short click stuff (i.e. opening contact for contactId=" + contactId + ")");

                callContacts(contactId);
            }
        });

        // The photo is read on every getView call, including for recycled rows.
        setPhoto(view, contactId);


        return view;
    }

    /**
     * Shows the contact's photo if the provider has one, otherwise a generic phone icon.
     */
    private void setPhoto(View view, String contactId) {
        ImageView imageView = (ImageView) view.findViewById(R.id.number_row_image);

        //if there is a contact photo then show it, otherwise show the generic phone icon
        Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactId));
        InputStream photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(mContext.getContentResolver(), contactUri);
        if (photoDataStream != null) {
            BufferedInputStream buf = new BufferedInputStream(photoDataStream);
            // decodeStream gives null for data it cannot decode, which leaves the image view
            // empty.
            Bitmap my_btmp = BitmapFactory.decodeStream(buf);
            imageView.setImageBitmap(my_btmp);
            try {
                // Closed after decoding. A close failure is only printed, and the image already
                // set stays.
                buf.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else {
            imageView.setImageResource(android.R.drawable.stat_sys_phone_call);
        }
    }


    /**
     * Open the contact
     */
    private void callContacts(String contactId) {

        Helper.viewContact(contactId, mContext);

    }
    public static void setLayout(int layout) {
        mLayout = layout;
    }
    public static int getLayout() {
        return mLayout;
    }


    //True only if any number in the cursor is ticked.
    public boolean areTickedAddresses () {
        // A null cursor or an empty cursor gives false.
        boolean areTicked = false;

        Cursor cursor = getCursor();
        if (cursor != null) {

            ArrayList<com.lorsatec.grouptext.core.Number> ourNumbers = GroupText.getChosenNumbers(mContext);
            // Scanning moves the shared cursor. getView repositions it itself, so it is
            // unaffected.
            if (cursor.moveToFirst()) {
                do {
                    //grab the number
                    final String displayName = cursor.getString(cursor.getColumnIndex(DISPLAY_NAME));
                    final String displayNumber = cursor.getString(cursor.getColumnIndex(PHONE_NUMBER));
                    final String contactId = cursor.getString(cursor.getColumnIndex(DATA_CONTACT_ID));
                    final String type = cursor.getString(cursor.getColumnIndex(PHONE_TYPE));

                    final com.lorsatec.grouptext.core.Number ourNumber = new com.lorsatec.grouptext.core.Number(
                            displayName, displayNumber, contactId, type);

                    //check if the main data set of checked items has this one in it
                    boolean containsBoolean = ourNumbers.contains(ourNumber);
                    if (containsBoolean) {
                        areTicked = true;
                        // The first match is enough, so the scan stops here.
                        break;
                    }
                } while (cursor.moveToNext());
            }
        }
        return areTicked;
    }
}
