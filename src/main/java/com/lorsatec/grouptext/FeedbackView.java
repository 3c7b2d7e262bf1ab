package com.lorsatec.grouptext;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lorsatec.grouptext.core.Helper;

/**
 * Activity with no screen of its own: it opens a chooser for a feedback message and then finishes.
 */
public class FeedbackView extends Activity {

    private static final String TAG = "FeedbackView";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Intent feedbackIntent = new Intent(Intent.ACTION_SEND);
            feedbackIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject));
            feedbackIntent.setType("text/plain");
            startActivity(Intent.createChooser(feedbackIntent, getString(R.string.feedback_chooser)));
            finish();
        } catch (Exception e) {
            Helper.writeLog(TAG, "onCreate() caught error " + e.getMessage());
        }
    }
}
