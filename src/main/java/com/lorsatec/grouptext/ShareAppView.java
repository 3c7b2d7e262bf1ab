/*
 * Launches the system share chooser with a prepared plain-text message and then closes itself, so
 * it acts only as a launcher. The message holds a subject and a body that wraps a store link to
 * this app between two text resources. If building or starting the intent throws, the error is
 * only logged and finish() is not reached.
 */
package com.lorsatec.grouptext;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lorsatec.grouptext.core.Constants;
import com.lorsatec.grouptext.core.Helper;

public class ShareAppView extends Activity {

    private static final String TAG = "ShareAppView";
    /**
     * Built once per activity instance and filled in onCreate; it only becomes a share request
     * once the type and extras are set.
     */
    private final Intent mEmailIntent = new Intent(android.content.Intent.ACTION_SEND);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {

            mEmailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.emailSubject));
            // The link is the store URL prefix from Constants joined directly to the app's package
            // name, with no separator added here.
            String url = Constants.mMarketUrl + Constants.PACKAGE;
            // The body reads start text, a newline and a space, the link, a newline, then the end
            // text.
            mEmailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.emailStart) + "\n " + url + "\n" + getString(R.string.emailEnd));
            mEmailIntent.setType("text/plain");

            startActivity(Intent.createChooser(mEmailIntent,getString(R.string.share_chooser)));
            // Called right after the chooser starts, so this screen does not stay on the back
            // stack behind the share target.
            finish();
        } catch (Exception e) {
            Helper.writeLog(TAG, "onCreate() caught error " + e.getMessage());
        }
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
}
