/*
 * Shows one dialog over an otherwise empty activity, offering the group manager app from the
 * market. Whichever way the dialog goes away, its dismiss listener finishes the activity, so no
 * blank screen is left behind.
 */
package com.lorsatec.grouptext;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lorsatec.grouptext.core.Constants;

/**
 * Shown when no group manager app is installed: says so and offers it from the market.
 */
public class GetGroupManagerView extends Activity {

    private static final String GROUP_MANAGER_PACKAGE = "com.lorsatec.groupmanager";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AlertDialog.Builder(this)
                .setMessage(R.string.get_group_manager_message)
                .setPositiveButton(R.string.get_group_manager_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The market URL prefix from Constants is joined with the package name to
                        // form the link; when this button closes the dialog, the dismiss listener
                        // still finishes the activity.
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(Constants.mMarketUrl + GROUP_MANAGER_PACKAGE)));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }
}
