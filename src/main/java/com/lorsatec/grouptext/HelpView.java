/*
 * Shows the help layout as this activity's content; if inflating it throws, the error message is
 * logged and the activity stays open with no content.
 */
package com.lorsatec.grouptext;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.lorsatec.grouptext.core.Helper;

public class HelpView extends FragmentActivity {
	private static final String TAG = "HelpView";
		
    @Override
    protected void onCreate(Bundle savedInstanceState) {
   		super.onCreate(savedInstanceState);
        try{
      		setContentView(R.layout.help);
        }catch(Exception e){
        	Helper.writeLog(TAG, "onCreate() caught error "+e.getMessage());
       }
    }
}
