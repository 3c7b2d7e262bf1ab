/*
 * Lets the user type a new message template and save it. onCreate inflates the layout, applies the
 * capitalisation setting to the text field and wires two buttons. Cancel closes the activity; add
 * rejects empty or duplicate text with a toast and otherwise saves the text through Templates and
 * closes. A text watcher re-highlights substitutions on every edit, and onResume reapplies the
 * capitalisation setting so a change made in Preferences takes effect on return.
 */
package com.lorsatec.grouptext;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.TextKeyListener;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lorsatec.grouptext.core.Helper;
import com.lorsatec.grouptext.core.Templates;

import java.util.ArrayList;

/**
 * SetTemplateView
 * <p/>
 * This class has the user setting a template here.
 */
public class SetTemplateView extends Activity {
    private static final String TAG = "SetTemplateView";


    /**
     * Set in onCreate. The click listeners and preference reads use it.
     */
    private Context mContext = null;


    /**
     * These fields hold the views of this instance.
     */
    private EditText mTemplate;
    private Button mCancelButton;
    private Button mAddButton;

    private TextWatcher mTextWatcher;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        final String methodName = "onCreate()";

        mContext = this;
        try {

            setContentView(R.layout.add_template);

            mTemplate = (EditText) findViewById(R.id.add_template);

            // Has to run after mTemplate is found, since it sets that field's key listener;
            // calling it earlier would throw on a null field.
            resetPreferencesSensitiveStuff();

            mCancelButton = (Button) findViewById(R.id.template_cancel);
            mAddButton = (Button) findViewById(R.id.template_add);


            mCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final String methodName = "mCancelButton.onclickView()";
                    Helper.writeLog(TAG, methodName + " cancelling");
                    finish();
                }
            });

            mAddButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final String methodName = "mAddButton.onclickView()";
                    String templateText = mTemplate.getText().toString();
                    // The length test is what rejects an empty field. In that case the
                    // need_to_set_a_template toast is shown and the activity stays open.
                    if (templateText != null && templateText.length() > 0) {
                        //the user entered a template
                        String template = templateText;
                        try {

                            // check that the template is not already in the template list. If user tries to do this then show a toast and not add the template.
                            ArrayList<String> alreadyAddedTemplates = Templates.getTemplates(mContext);
                            // Compares the text with the saved list before anything is written. On
                            // a match, only the toast and log happen, and the activity stays open
                            // so the user can edit the text.
                            if (Templates.isTemplateAlreadyAdded(template, alreadyAddedTemplates)) {
                                //template already added so show a toast and return without doing anything
                                Toast.makeText(mContext, R.string.template_dupe, Toast.LENGTH_SHORT).show();
                                Helper.writeLog(TAG, methodName + " dupe so not adding");
                            } else {

                                //template not already added so add it to the saved templates and finish this activity

                                Templates.addTemplate(mContext, template, false);
                                Toast.makeText(mContext, R.string.template_set, Toast.LENGTH_SHORT).show();
                                Helper.writeLog(TAG, methodName + " added template:" + templateText);

                                finish();
                            }
                        } catch (Throwable e) {
                            // Any error while reading or adding templates is logged with its
                            // message and swallowed, leaving the activity open.
                            Helper.writeLog(TAG, methodName + " caught error " + e.getMessage());
                        }

                    } else {
                        Toast.makeText(mContext, R.string.need_to_set_a_template, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            });

            setListeners();

        } catch (Throwable mainThrowable) {
            // A failure anywhere in setup is only logged, so the activity can remain on screen
            // without some of its listeners.
            Helper.writeLog(TAG, methodName + " caught error " + mainThrowable.getMessage());
        }


    }

    @Override
    protected void onStart() {
        super.onStart();
        Helper.writeLog(TAG, "onStart() entered");

    }

    private void setListeners() {

        mTextWatcher = new TextWatcher() {


            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Runs on each edit, so highlighting always reflects the current text; the
                // EditText itself is passed to Helper.highlightSubstitutions.
                Helper.highlightSubstitutions(mTemplate);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };

        // The watcher is attached once, in onCreate, and onResume does not add another, so
        // highlighting runs once per change.
        mTemplate.addTextChangedListener(mTextWatcher);

    }


    @Override
    protected void onStop() {
        super.onStop();
        Helper.writeLog(TAG, "onStop() entered");

    }

    @Override
    protected void onResume() {
        super.onResume();
        Helper.writeLog(TAG, "onResume() entered");

        //need this as otherwise it picks up the old default values

        resetPreferencesSensitiveStuff();
    }

    private void resetPreferencesSensitiveStuff() {
        // Replaces the key listener with one that capitalises sentences or none, matching the
        // current setting; the false argument turns auto-text off in both cases.
        if (Preferences.areCapitalising(mContext)) {
            mTemplate.setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.SENTENCES, false));
        } else {
            mTemplate.setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.NONE, false));
        }
    }
}
