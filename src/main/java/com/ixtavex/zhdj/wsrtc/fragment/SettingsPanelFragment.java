/*
 * Shows a settings panel by inflating a fixed layout, with no arguments or saved state. It keeps
 * the host activity from onCreate, and its click handler and teardown overrides add nothing to the
 * base class.
 */
package com.ixtavex.zhdj.wsrtc.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixtavex.zhdj.R;

public class SettingsPanelFragment extends Fragment implements View.OnClickListener {

    public static SettingsPanelFragment newInstance() {
        return new SettingsPanelFragment();
    }

    private Activity mActivity = null;

    public SettingsPanelFragment() {
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Taken here, so mActivity stays null until onCreate runs.
        mActivity = getActivity();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the container, as Fragment expects.
        return inflater.inflate(R.layout.fragment_settings_panel, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

    }

}
