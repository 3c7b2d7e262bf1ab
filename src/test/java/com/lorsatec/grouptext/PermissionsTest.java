/*
 * Checks how GroupText handles the runtime permission flow under Robolectric. Each test starts the
 * activity through AppTest, then does one of two things. It either reads the permission request
 * the activity made, or it calls onRequestPermissionsResult directly with a request code and a
 * grant array. It then asserts on the dialog, toast, restart intent or finishing state that
 * follows. The tests pass request code 0 with the contacts permission and code 1 with SEND_SMS
 * plus READ_PHONE_STATE.
 */
package com.lorsatec.grouptext;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PermissionsTest extends AppTest {

    private static final String[] CONTACTS = {Manifest.permission.READ_CONTACTS};
    private static final String[] PHONE_AND_SMS = {Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE};

    /**
     * Denies READ_CONTACTS before launch, so the activity starts without it. It launches through
     * the package's launcher intent, as a device would.
     */
    private GroupText startWithoutContacts() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        return start(GroupText.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).get();
    }

    @Test
    public void missingContactsPermissionIsAskedForAndGrantingRestartsTheApp() {
        GroupText activity = startWithoutContacts();
        // With no rationale flag set, no explanation dialog is expected, only the direct system
        // request checked next.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Granting on the shadow before the callback means any permission check made after the
        // result also sees it as held, not just the grant array.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        activity.onRequestPermissionsResult(0, CONTACTS, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(GroupText.class.getName(), restart.getComponent().getClassName());
        // The flag is tested with a bit mask because other flags may be set on the restart intent
        // as well.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void theExplanationComesFirstWhenTheSystemSaysToShowIt() {
        // Set before starting the activity, so the explanation dialog is expected right after
        // launch instead of the system request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        GroupText activity = startWithoutContacts();
        assertEquals(app.getString(R.string.check_contact_permissions_text),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's handler may post its work, so the main looper is run before checking that
        // the request was made.
        idle();
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void denyingContactsShowsTheWarningAndClosesTheApp() {
        GroupText activity = startWithoutContacts();
        // A denial is fed straight into the callback. The toast and isFinishing show the activity
        // closes rather than asking again.
        activity.onRequestPermissionsResult(0, CONTACTS, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.denied_contacts_permissions_warning), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void phoneAndSmsGrantAndDenialEachHaveTheirToast() {
        GroupText activity = startGroupText();
        activity.onRequestPermissionsResult(1, PHONE_AND_SMS,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(app.getString(R.string.phone_and_sms_permissions_now_allowed), ShadowToast.getTextOfLatestToast());
        // A single denied entry in the pair is enough to replace the "now allowed" toast with the
        // warning.
        activity.onRequestPermissionsResult(1, PHONE_AND_SMS,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.denied_phone_and_sms_permissions_warning), ShadowToast.getTextOfLatestToast());
    }
}
