/*
 * Drives the dialogs DialogUtils builds in a Robolectric activity. The tests fill their EditTexts,
 * click OK (button1) or Cancel (button2), and check whether the dialog stays open, which toast it
 * shows and which values reach the DialogRunable. The runnable collects every value it is given
 * into handed, in order, so an empty list means it was never run.
 */
package com.ixtavex.zhdj.wsrtc.view;

import android.app.Dialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import com.ixtavex.zhdj.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DialogUtilsTest {
    private AppCompatActivity activity;
    /**
     * JUnit makes a new instance for each test, so this list starts empty in every test; tests
     * that open a second dialog clear it first.
     */
    private final List<Object> handed = new ArrayList<>();
    private final DialogUtils.DialogRunable collect = new DialogUtils.DialogRunable() {
        @Override
        public void run(Object... data) {
            handed.addAll(Arrays.asList(data));
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /** Clicks OK; an empty string means the dialog must stay open and show that message. */
    private void okRefused(Dialog dialog, int message) {
        dialog.findViewById(android.R.id.button1).performClick();
        assertTrue(dialog.isShowing());
        // The refusal must be the latest toast shown, matched against the string resource's text.
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
        // A refused OK must not run the callback.
        assertTrue(handed.isEmpty());
    }

    @Test
    public void startPullDialogRefusesEachMissingFieldAndHandsBackValidOnes() {
        Dialog dialog = DialogUtils.showStartPullDialog(activity, collect);
        okRefused(dialog, R.string.single_enter_valid_channel_id);
        // Surrounding spaces are accepted; the channel id is handed back trimmed as "ch1".
        type(dialog, R.id.dialog_edittext1, " ch1 ");
        okRefused(dialog, R.string.single_enter_valid_user_id);
        type(dialog, R.id.dialog_edittext2, "u1");
        // Lower-case "cn" is refused with the area message, while "CN" is accepted below.
        type(dialog, R.id.dialog_edittext3, "cn");
        okRefused(dialog, R.string.single_enter_valid_area_info);
        type(dialog, R.id.dialog_edittext3, "CN");
        dialog.findViewById(android.R.id.button1).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.<Object>asList("ch1", "u1", "CN"), handed);
    }

    @Test
    public void requestChatAndMultiAnchorDialogsRefuseEmptyIdsAndCancelHandsNothing() {
        Dialog chat = DialogUtils.showRequestChatDialog(activity, collect);
        okRefused(chat, R.string.join_channel_enter_valid_anchor_id);
        type(chat, R.id.dialog_edittext, "anchor1");
        chat.findViewById(android.R.id.button1).performClick();
        assertFalse(chat.isShowing());
        assertEquals(Arrays.<Object>asList("anchor1"), handed);

        handed.clear();
        Dialog multi = DialogUtils.showMultiAnchorDialog(activity, collect);
        // An id of spaces only is refused like an empty one.
        type(multi, R.id.dialog_edittext, "   ");
        okRefused(multi, R.string.create_channel_enter_valid_multi_channel_id);
        type(multi, R.id.dialog_edittext, "room9");
        // Cancel closes the dialog without running the callback, even with a valid id typed in.
        multi.findViewById(android.R.id.button2).performClick();
        assertFalse(multi.isShowing());
        assertTrue(handed.isEmpty());
    }

    @Test
    public void tempSettingDialogParsesNumbersAndResolutionWithZerosForBadText() {
        Dialog dialog = DialogUtils.showTempSettingDialog(activity, collect);
        type(dialog, R.id.dialog_edittext1, "800");
        type(dialog, R.id.dialog_edittext2, "20");
        type(dialog, R.id.dialog_edittext3, "1280x720");
        type(dialog, R.id.dialog_edittext4, "1");
        dialog.findViewById(android.R.id.button1).performClick();
        // "1280x720" is split into width 1280 and height 720, giving five values in all.
        assertEquals(Arrays.<Object>asList(800, 20, 1280, 720, 1), handed);

        handed.clear();
        dialog = DialogUtils.showTempSettingDialog(activity, collect);
        // Text that does not parse gives 0: "fast" for the first field, "1280X720" with a capital
        // X for both width and height, and the untouched fourth field.
        type(dialog, R.id.dialog_edittext1, "fast");
        type(dialog, R.id.dialog_edittext2, "20");
        type(dialog, R.id.dialog_edittext3, "1280X720");
        dialog.findViewById(android.R.id.button1).performClick();
        assertEquals(Arrays.<Object>asList(0, 20, 0, 0, 0), handed);
    }
}
