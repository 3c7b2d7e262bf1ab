/*
 * Keeps a short list of message templates in Preferences, one per key made from "Template" plus a
 * slot number starting at 0. Reads gather the non-empty slots in slot order. Writes keep the
 * templates packed from slot 0 with blanks after them, and addTemplate and clear rely on that
 * packing. The checkbox lists used by toggleBoolean and removeCheckedTemplates are indexed in the
 * same order that getTemplates returns.
 */
package com.lorsatec.grouptext.core;

import android.content.Context;
import android.widget.Toast;

import com.lorsatec.grouptext.Preferences;
import com.lorsatec.grouptext.R;

import java.util.ArrayList;

public class Templates
{
    private static final String TAG = "Templates ";

    private static final String mTemplateKeyStart = "Template";

    /**
     * Number of slots getTemplates scans; slots at or past it are never read back.
     */
    private static int mLimit = Constants.TEMPLATE_LIMIT;

    /**
     * Position is the slot number, so position 2 reads key Template2. A missing key gives an empty
     * string rather than null.
     */
    public static String getTemplate(Context context, int position)
    {
        // E.g. getTemplate(context , 0);
        String key =  mTemplateKeyStart + position;
        String template = Preferences.getTemplate(context, key);
        if (template == null)
        {
            template = "";
        }
        return template;
    }

    public static void addTemplate(Context context, String toBeAdded, boolean quiet)
    {
        String methodName = "addTemplate()";

        ArrayList<String> templates = Templates.getTemplates(context);
        if (templates == null)
        {
            templates = new ArrayList<>();
            templates.add(toBeAdded);
            String key = mTemplateKeyStart + 0;
            Preferences.setTemplate(context, key, toBeAdded);
            Helper.writeLog(TAG,methodName + " added " + toBeAdded);
        }
        else
        {
            // The comparison is exact and case sensitive, and a duplicate is never written,
            // whether quiet is set or not.
            if(isTemplateAlreadyAdded(toBeAdded, templates))
            {
                if (!quiet)
                {
                    Toast.makeText(context, R.string.template_dupe, Toast.LENGTH_SHORT).show();
                }
                Helper.writeLog(TAG,methodName + " dupe so not adding");
            }
            else
            {
                int size = templates.size();
                // The next free slot is taken to be the count of non-empty slots, which holds
                // because templates stay packed from slot 0. With two templates stored, the new
                // one goes to Template2.
                if (size < mLimit)
                {
                    int number = size;
                    String key = mTemplateKeyStart + number;
                    Preferences.setTemplate(context, key, toBeAdded);
                    Helper.writeLog(TAG,methodName + " added " + toBeAdded + " with key " + key);

                    if (!quiet)
                    {
                        Toast.makeText(context, R.string.template_added, Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    if (!quiet)
                    {
                        Toast.makeText(context, R.string.too_many_templates, Toast.LENGTH_SHORT).show();
                    }
                    Helper.writeLog(TAG,methodName + " too many templates to add another");
                }
            }
        }
    }

    /**
     * Stops at the first equal entry; an empty list gives false.
     */
    public static boolean isTemplateAlreadyAdded(String toBeAdded, ArrayList<String> templates)
    {
        boolean isThere = false;
        for (String template : templates)
        {
            if (toBeAdded.equals(template))
            {
                isThere = true;
                break;
            }
        }
        return isThere;
    }

    public static ArrayList<String> getTemplates(Context context)
    {
        String methodName = "getTemplates()";

        ArrayList<String> templates = new ArrayList<>();
        for (int i = 0; i < mLimit; i++)
        {
            String key = mTemplateKeyStart + i;
            String template =  Preferences.getTemplate(context, key);
            // Null and empty slots are both skipped, so a cleared slot never appears as a blank
            // template.
            if ((template != null)&&(!template.equals("")))
            {
                templates.add(template);
            }
        }
        Helper.writeLog(TAG,methodName + " returning " + templates.size() + " templates");
        return templates;
    }

    public static void setTemplates(Context context, ArrayList<String> newTemplates)
    {
        String methodName = "setTemplates()";

        Helper.writeLog(TAG,methodName + " entered");

        ArrayList<String> workingTemplates = new ArrayList<>();
        Helper.writeLog(TAG,methodName + " workingTemplates=" + workingTemplates);

        // These mLimit blanks end up after the new templates, so slots left from a longer old list
        // are overwritten with empty strings.
        for (int i = 0; i < mLimit; i++)
        {
            String blankString = "";
            workingTemplates.add(blankString);
        }

        int index = 0;
        for (String newTemplate : newTemplates)
        {
            // Inserting at index pushes the blanks right rather than replacing them, so the list
            // grows to newTemplates.size() plus mLimit. With two new templates and a limit of 5,
            // keys Template0 to Template6 are written, the last five blank.
            workingTemplates.add(index, newTemplate);
            index++;
        }

        index = 0;
        for (String template : workingTemplates)
        {
            Helper.writeLog(TAG,methodName + " setting "+ template);

            String key = mTemplateKeyStart + index;
            Preferences.setTemplate(context, key, template);
            index++;
        }
    }


    /**
     * checkedBoxes must line up with getTemplates order. Only the first template equal to
     * toggleThis is flipped, and no match leaves the list unchanged.
     */
    public static void toggleBoolean(Context context, String toggleThis, ArrayList<Boolean> checkedBoxes)
    {
        String methodName = "toggleBoolean()";

        Helper.writeLog(TAG, methodName + " entered with " + toggleThis);
        ArrayList<String> templates = Templates.getTemplates(context);
        int index = 0;
        for (String template : templates)
        {
            if (toggleThis.equals(template))
            {
                Boolean oldBoolean = checkedBoxes.get(index);
                Boolean newBoolean;
                if (oldBoolean == Boolean.TRUE)
                {
                    newBoolean = false;
                }
                else
                {
                    newBoolean = true;
                }
                checkedBoxes.set(index, newBoolean);
                Helper.writeLog(TAG, methodName + " toggled  boolean to " + newBoolean.toString() + " from " + oldBoolean.toString());
                break;
            }
            index++;
        }
    }

    public static void removeCheckedTemplates(Context context, ArrayList<Boolean> checkedBoxes)
    {
        String methodName = "removeCheckedTemplates()";

        Helper.writeLog(TAG, methodName + " entered with checkedBoxes.size()=" + checkedBoxes.size());

        ArrayList<String> templates = Templates.getTemplates(context);
        int index = 0;
        ArrayList<String> newTemplates = new ArrayList<>();
        for (String template : templates)
        {
            // checkedBoxes needs an entry for every stored template, or get throws
            // IndexOutOfBoundsException.
            Boolean checked = checkedBoxes.get(index);
            if (!(checked.equals(true)))
            {
                newTemplates.add(template);
            }
            index++;
        }
        Helper.writeLog(TAG, methodName + " now number of templates=" + newTemplates.size() +
                " as opposed to number of old=" + templates.size());
        // Rewriting through setTemplates packs the kept templates from slot 0. For example,
        // templates a, b, c with b checked become a in Template0 and c in Template1, with later
        // slots blank.
        Templates.setTemplates(context,newTemplates);
    }

    public static void clear (Context context)
    {
        String methodName = "clear()";

        ArrayList<String> templates = Templates.getTemplates(context);
        if (templates.size() == 0)
        {
            Helper.writeLog(TAG,methodName + " nothing to clear on empty templates");
        }
        else
        {
            // Blanks slots 0 up to the count of stored templates, which reaches all of them only
            // because templates are kept packed from slot 0.
            int index = 0;
            for (String template : templates)
            {
                String key = mTemplateKeyStart + index;
                String blankString = "";
                Preferences.setTemplate(context, key, blankString);
                Helper.writeLog(TAG,methodName + " cleared " + template + " with key " + key);
                index++;
            }
        }
        Helper.writeLog(TAG,methodName + " cleared templates");
    }
}
