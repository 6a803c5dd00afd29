/*
 * Shows and dismisses a fragment panel placed in the activity's content view. It uses a tagged
 * back-stack entry, so the back button removes the panel and each new panel first pops the entry
 * of the previous one.
 */
package com.ixtavex.zhdj.wsrtc.utils;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.annotation.Nullable;

public class PanelUtils {
    private static String PANEL_TAG = "android_content_id_frament";

    public static void showFragmentPanel(FragmentManager fragmentManager, Fragment panel) {
        // The panel is already showing, so return to avoid adding a duplicate back-stack entry.
        if (panel == fragmentManager.findFragmentById(android.R.id.content)) {
            return;
        }
        // Inclusive pop removes the earlier panel entry and anything above it, so back leads under
        // the panels rather than to an older panel.
        fragmentManager.popBackStack(PANEL_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction t = fragmentManager.beginTransaction();
        t.addToBackStack(PANEL_TAG);
        t.replace(android.R.id.content, panel);
        // Allows committing after the state has been saved without an exception, at the risk that
        // this change is not restored.
        t.commitAllowingStateLoss();
    }

    public static void dismissFragmentPanel(FragmentManager fragmentManager, @Nullable Fragment panel) {
        fragmentManager.popBackStack(PANEL_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        if (panel != null) {
            // The explicit remove takes the given panel out even when the pop above did not.
            fragmentManager.beginTransaction().remove(panel).commitAllowingStateLoss();
        }
    }

}
