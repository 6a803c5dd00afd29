/*
 * Keeps the chosen beauty type, filter type, four sticker slots and two mirror flags in fields,
 * shows them as radio buttons and check boxes built at runtime, and on each user change stores the
 * new value and passes it to the FilterChangeListener with a type code from 0 to 3.
 * setInitialFilter may run before or after the view exists, because updateViews copies the fields
 * into the widgets either at once or at the end of onCreateView. Sticker and mirror arrays are
 * replaced, never written in place, and the listener gets its own clone. The music and settings
 * child fragments are created once and reattached on every view creation.
 */
package com.ixtavex.zhdj.wsrtc.fragment;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ixtavex.zhdj.R;
import com.alberio.wsrtcsdk.sdk.common.WSCameraCapture;
import com.alberio.wsrtcsdk.sdk.common.WSRTCRemixManager;
import com.alberio.wsrtcsdk.sdk.common.WSVideoProcess;

/**
 * The assist panel of the meeting screen: beauty, filter, four stickers and the two mirror flags,
 * each change reported to the listener; below them the music of the remix manager
 * (MusicPickFragment) and the settings panel. PanelUtils shows and hides it.
 */
public class FilterPanelFragment extends Fragment {

    public interface FilterChangeListener {
        /**
         * @param type  0 beauty (WSVideoProcess.BeautyType), 1 filter (WSVideoProcess.FilterType),
         *              2 stickers (WSVideoProcess.StickerController[4], null where none),
         *              3 mirror (boolean[2]: preview, source)
         */
        void onFilterChange(int type, Object param);
    }

    private static final int STICKER_COUNT = 4;
    private static final int[] STICKER_COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};

    /**
     * Set only by newInstance and held in a field rather than in the arguments bundle; while it is
     * null, changes are stored but reported to no one.
     */
    private FilterChangeListener mListener;
    private WSRTCRemixManager mRemixManager;
    private boolean mIsCreate;
    private WSCameraCapture mCameraCapture;

    private WSVideoProcess.BeautyType mBeautyType = WSVideoProcess.BeautyType.WSRTC_BEAUTY_NONE;
    private WSVideoProcess.FilterType mFilterType = WSVideoProcess.FilterType.WSRTC_FILTER_NONE;
    /**
     * A null slot means no sticker in that place; a non-null slot is either a ColorSticker made
     * when the user ticked its box or whatever setInitialFilter passed in.
     */
    private WSVideoProcess.StickerController[] mStickers = new WSVideoProcess.StickerController[STICKER_COUNT];
    private boolean[] mMirror = new boolean[2];

    private MusicPickFragment mMusicPickFragment;
    private SettingsPanelFragment mSettingsPanelFragment;
    /**
     * True while updateViews copies the fields into the widgets, so the check-box listeners, which
     * also fire on setChecked, do not report that state back as a user change.
     */
    private boolean mUpdatingViews;

    public static FilterPanelFragment newInstance(FilterChangeListener listener, WSRTCRemixManager remixManager, boolean isCreate) {
        FilterPanelFragment fragment = new FilterPanelFragment();
        fragment.mListener = listener;
        fragment.mRemixManager = remixManager;
        fragment.mIsCreate = isCreate;
        return fragment;
    }

    /**
     * The state the panel starts from (same types as onFilterChange); arrays are copied.
     */
    public void setInitialFilter(int type, Object value) {
        // A value of the wrong class for its type throws ClassCastException; a type outside 0 to 3
        // changes nothing but still refreshes the views.
        switch (type) {
            case 0:
                mBeautyType = (WSVideoProcess.BeautyType) value;
                break;
            case 1:
                mFilterType = (WSVideoProcess.FilterType) value;
                break;
            case 2:
                mStickers = ((WSVideoProcess.StickerController[]) value).clone();
                break;
            case 3:
                mMirror = ((boolean[]) value).clone();
                break;
        }
        // Before onCreateView, or after the view is gone, only the fields change, and onCreateView
        // applies them when it ends.
        if (getView() != null) {
            updateViews(getView());
        }
    }

    public void setWSCameraCapture(WSCameraCapture capture) {
        mCameraCapture = capture;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_filter_panel, container, false);

        RadioGroup beautyGroup = root.findViewById(R.id.beauty_group);
        for (final WSVideoProcess.BeautyType type : WSVideoProcess.BeautyType.values()) {
            // The label is the enum name without its prefix, e.g. WSRTC_BEAUTY_NONE shows as NONE.
            // A click listener is used instead of a checked-change listener, so RadioGroup.check
            // in updateViews does not notify.
            addChoice(beautyGroup, type.name().replace("WSRTC_BEAUTY_", ""), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mBeautyType = type;
                    notifyChange(0, type);
                }
            });
        }
        RadioGroup filterGroup = root.findViewById(R.id.filter_group);
        for (final WSVideoProcess.FilterType type : WSVideoProcess.FilterType.values()) {
            addChoice(filterGroup, type.name().replace("WSRTC_FILTER_", ""), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mFilterType = type;
                    notifyChange(1, type);
                }
            });
        }
        LinearLayout stickerGroup = root.findViewById(R.id.sticker_group);
        for (int i = 0; i < STICKER_COUNT; i++) {
            final int index = i;
            CheckBox box = new CheckBox(getActivity());
            box.setText(String.valueOf(i + 1));
            box.setTextColor(getResources().getColor(R.color.rtc_text));
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Returns early while updateViews runs, and also when the box already matches
                    // its slot, e.g. ticking the box labelled 2 while mStickers[1] is already set,
                    // so no duplicate sticker is made or reported.
                    if (mUpdatingViews || isChecked == (mStickers[index] != null)) {
                        return;
                    }
                    // Copy, change, then swap in the copy, so an array already handed to the
                    // listener is never modified; the listener again receives a separate clone.
                    WSVideoProcess.StickerController[] stickers = mStickers.clone();
                    stickers[index] = isChecked ? new ColorSticker(index) : null;
                    mStickers = stickers;
                    notifyChange(2, stickers.clone());
                }
            });
            stickerGroup.addView(box);
        }
        CompoundButton.OnCheckedChangeListener mirrorListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mUpdatingViews) {
                    return;
                }
                boolean[] mirror = mMirror.clone();
                // Any button other than mirror_preview, which here can only be mirror_source,
                // writes slot 1.
                mirror[buttonView.getId() == R.id.mirror_preview ? 0 : 1] = isChecked;
                mMirror = mirror;
                notifyChange(3, mirror.clone());
            }
        };
        ((CheckBox) root.findViewById(R.id.mirror_preview)).setOnCheckedChangeListener(mirrorListener);
        ((CheckBox) root.findViewById(R.id.mirror_source)).setOnCheckedChangeListener(mirrorListener);

        // The child fragments are made only on the first view creation, so a recreated view
        // reattaches the same instances.
        if (mMusicPickFragment == null) {
            mMusicPickFragment = MusicPickFragment.newInstance(mRemixManager);
            mSettingsPanelFragment = SettingsPanelFragment.newInstance();
        }
        getChildFragmentManager().beginTransaction()
                .replace(R.id.music_container, mMusicPickFragment)
                .replace(R.id.settings_container, mSettingsPanelFragment)
                .commit();

        updateViews(root);
        return root;
    }

    private void addChoice(RadioGroup group, String label, View.OnClickListener listener) {
        RadioButton button = new RadioButton(getActivity());
        // A unique id lets updateViews select this button through RadioGroup.check.
        button.setId(View.generateViewId());
        button.setText(label);
        button.setTextColor(getResources().getColor(R.color.rtc_text));
        button.setOnClickListener(listener);
        group.addView(button);
    }

    private void updateViews(View root) {
        mUpdatingViews = true;
        RadioGroup beautyGroup = root.findViewById(R.id.beauty_group);
        // Buttons were added in values() order, so the child at the enum's ordinal is its button.
        beautyGroup.check(beautyGroup.getChildAt(mBeautyType.ordinal()).getId());
        RadioGroup filterGroup = root.findViewById(R.id.filter_group);
        filterGroup.check(filterGroup.getChildAt(mFilterType.ordinal()).getId());
        LinearLayout stickerGroup = root.findViewById(R.id.sticker_group);
        for (int i = 0; i < STICKER_COUNT; i++) {
            ((CheckBox) stickerGroup.getChildAt(i)).setChecked(mStickers[i] != null);
        }
        ((CheckBox) root.findViewById(R.id.mirror_preview)).setChecked(mMirror[0]);
        ((CheckBox) root.findViewById(R.id.mirror_source)).setChecked(mMirror[1]);
        mUpdatingViews = false;
    }

    private void notifyChange(int type, Object param) {
        if (mListener != null) {
            mListener.onFilterChange(type, param);
        }
    }

    /**
     * A placeholder sticker: a small square of one colour, each of the four in its own corner.
     */
    private static class ColorSticker extends WSVideoProcess.StickerController {
        private final int mIndex;

        ColorSticker(int index) {
            mIndex = index;
            zOrder = index;
            width = 0.15f;
            height = 0.15f;
            // Even indexes go left and odd ones right, and indexes 0 and 1 get the smaller y, so
            // index 3 gets x = 0.80 and y = 0.80. With a size of 0.15 the far edge lands at 0.95,
            // the same 0.05 inset as the near side.
            x = (index % 2 == 0) ? 0.05f : 0.80f;
            y = (index < 2) ? 0.05f : 0.80f;
        }

        @Override
        public boolean onDrawSticker(int videoW, int videoH) {
            // False before onInit has set the bitmap and after onDestroy has cleared it.
            return getSticker() != null;
        }

        @Override
        public void onInit() {
            Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(STICKER_COLORS[mIndex]);
            setSticker(bitmap);
        }

        @Override
        public void onDestroy() {
            setSticker(null);
        }
    }
}
