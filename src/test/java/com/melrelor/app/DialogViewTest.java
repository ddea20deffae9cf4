/*
 * Checks DialogView once the activity has started. Button presses on its alert dialogs must reach
 * native as onDialogButtonPressed with the dialog's id, and the loading and progress dialogs must
 * show and hide.
 */
package com.melrelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DialogViewTest {
    @Before
    public void startApp() {
        Robolectric.buildActivity(MelrelorAndroidActivity.class).setup();
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling the main looper runs any work the click posted before the test looks at the
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dialogsReportThePressedButton() {
        DialogView.showDialog(7, "Desk", "Stand up now?", "Yes", "No");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Desk", shadowOf(dialog).getTitle().toString());
        assertEquals("Stand up now?", shadowOf(dialog).getMessage().toString());
        // The second button's text goes on the neutral button, not the negative one.
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        DialogView.showDialog(7, "Desk", "Stand up now?", "Yes", "No");
        press(DialogInterface.BUTTON_NEUTRAL);
        DialogView.showDialog(8, "Desk", "Done", "OK");
        press(DialogInterface.BUTTON_POSITIVE);

        // resume() comes from the activity start. With two buttons the positive one reports 1 and
        // the neutral one 0, while a one-button dialog's positive reports 0.
        assertEquals(Arrays.asList("resume()", "onDialogButtonPressed(7, 1)", "onDialogButtonPressed(7, 0)",
                "onDialogButtonPressed(8, 0)"), ShadowNativeLibrary.calls());
    }

    @Test
    public void loadingAndProgressIndicatorsShowAndHide() {
        DialogView.showLoadingIndicator("Connecting");
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        DialogView.hideLoadingIndicator();
        assertFalse(loading.isShowing());

        assertEquals(0, DialogView.getProgressVal());
        DialogView.showProgressIndicator("Updating", 12.6f);
        // The start value is a percentage rounded to the nearest whole number, so 12.6 gives 13.
        assertEquals(13, DialogView.getProgressVal());
        DialogView.updateProgressVal(0.42f);
        // An update takes a fraction instead, so 0.42 gives 42.
        assertEquals(42, DialogView.getProgressVal());
        Dialog progress = ShadowDialog.getLatestDialog();
        DialogView.hideProgressIndicator();
        assertFalse(progress.isShowing());
    }
}
