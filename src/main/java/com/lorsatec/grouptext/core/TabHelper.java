/*
 * Drives the filter menu item and the three floating select-all buttons, all held in static fields
 * of GroupText. At most one select-all button is left visible, chosen by tab id, and the helpers
 * log an error instead of failing when a button has not been created yet.
 */
package com.lorsatec.grouptext.core;

import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.lorsatec.grouptext.GroupText;
import com.lorsatec.grouptext.R;

public class TabHelper
{
    private static final String TAG = "TabHelper";

    /**
     * GroupText.mMenu must already be set, since the lookup goes through that static menu.
     */
    public static MenuItem getFilterMenuItem()
    {
        MenuItem item = GroupText.mMenu.findItem(R.id.menu_filter);
        return item;
    }

    /**
     * A true clear shows the unchecked box and false shows the checked box.
     */
    public static void toggleAllIcon(FloatingActionButton fab, boolean clear)
    {
        if (fab != null)
        {
            if(clear)
            {
                fab.setImageResource(android.R.drawable.checkbox_off_background);
            }
            else
            {
                fab.setImageResource(android.R.drawable.checkbox_on_background);
            }
        }
        else
        {
            Log.e(TAG," toggleAllIcon() button is null");
        }
    }

    private static void setVisibility(FloatingActionButton fab, int visibility)
    {
        if (fab != null)
        {
            fab.setVisibility(visibility);
        }
        else
        {
            Log.e(TAG," setVisibility() button is null");
        }
    }

    /**
     * All three buttons are hidden first so at most one stays visible. An id that matches no case
     * leaves all of them hidden, and a null id makes the string switch throw NullPointerException.
     */
    public static void showOnlyRelevantSelectAllFAB(String tabId)
    {
        setVisibility(GroupText.mAllSelectAllFAB,View.INVISIBLE);

        setVisibility(GroupText.mGroupDetailsSelectAllFAB,View.INVISIBLE);

        setVisibility(GroupText.mChosenSelectAllFAB,View.INVISIBLE);

        switch (tabId)
        {
            case GroupText.ALL_TAB_ID:
                setVisibility(GroupText.mAllSelectAllFAB,View.VISIBLE);
                break;
            case GroupText.GROUP_DETAILS_TAB_ID:
                setVisibility(GroupText.mGroupDetailsSelectAllFAB,View.VISIBLE);
                break;
            case GroupText.CHOSEN_TAB_ID:
                setVisibility(GroupText.mChosenSelectAllFAB,View.VISIBLE);
                break;
        }
    }
}
