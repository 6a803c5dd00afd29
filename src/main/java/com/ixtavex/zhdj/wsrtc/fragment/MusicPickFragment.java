/*
 * Lets the user pick an audio file and drive its mixing through a WSRTCRemixManager: load, play,
 * pause, resume, stop and unload. The track list is filled once, from a fixed external-storage
 * directory or, if that yields nothing, from a MediaStore query, and each MusicItem keeps its own
 * state, mix type, repeat count and start point. mCurrentMusicItemPos picks the item that the
 * buttons, radio groups and seek bar act on. Each state change goes through updateItemState, which
 * logs to the activity and re-syncs the controls. A main-thread runnable, live only between
 * onResume and onPause, refreshes the progress display about once a second.
 */
package com.ixtavex.zhdj.wsrtc.fragment;

import android.Manifest;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.content.PermissionChecker;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtavex.zhdj.R;
import com.ixtavex.zhdj.wsrtc.activity.BaseActivity;
import com.alberio.wsrtcsdk.sdk.common.WSRTCRemixManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MusicPickFragment extends Fragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>,
                                                           SeekBar.OnSeekBarChangeListener, AdapterView.OnItemSelectedListener,
                                                           WSRTCRemixManager.RemixListener {

    /**
     * 引用LiveActivity
     */
    private BaseActivity mLiveActivity;

    /**
     * WSRTC混音Manager对象
     */
    private WSRTCRemixManager mRemixManager;

    /**
     * 布局中需要动态改变属性的Widget的引用。
     */
    private Spinner mSongSpinner = null;
    private SeekBar mProgressSeekBar = null;
    private TextView mDurationTextView = null;
    private TextView mProgressTextView = null;
    private Button mStopBtn = null;
    private Button mPlayBtn = null;
    private Button mLoadBtn = null;
    private Button mUnloadBtn = null;
    private RadioGroup mPlayTypeRg = null;
    private RadioGroup mPlayTimesRg = null;

    /**
     * 创建Fragment并注册为混音Manager的回调。
     */
    public static MusicPickFragment newInstance(WSRTCRemixManager remixManager) {
        MusicPickFragment fragment = new MusicPickFragment();
        // The manager is set only here, so an instance made any other way keeps it null, which
        // onClick and updateProgress check before use. Registering the fragment as listener sends
        // finished-playback events to onRemixFinished.
        fragment.mRemixManager = remixManager;
        fragment.mRemixManager.setRemixListener(fragment);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter wraps mTotalMusicList itself, so later changes to the list show up once
        // notifyDataSetChanged is called.
        mMusicAdapter = new MusicPickAdapter(getActivity(), mTotalMusicList);
        mBgmProgressUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                // The refresh is skipped while the selected item is only LOADED, leaving the bar
                // at the start point the user dragged to. With no selection it still runs and
                // shows zeros.
                if ((mCurrentMusicItemPos != -1 && mTotalMusicList.get(mCurrentMusicItemPos).remixState == RemixState.LOADED) == false) {
                    updateProgress();
                }
                long now = SystemClock.uptimeMillis();
                // Scheduling from the expected time rather than from now keeps drift from building
                // up: if a tick meant for 5000 ms runs at 5020, delay is 980 and the next is set
                // for 6000. A tick more than a second late gets delay 0 and runs at once.
                long delay = 1000 - (now - mExpectedUpdateTime);
                // make to run the updating every second
                if (delay <= 0)
                    delay = 0;
                mExpectedUpdateTime = now + delay;
                // The chain stops re-posting once onPause clears mResumed, and onResume starts it
                // again.
                if (mResumed)
                    mUiHandler.postAtTime(mBgmProgressUpdateRunnable, mExpectedUpdateTime);
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
    }

    @Override
    public void onResume() {
        super.onResume();

        mResumed = true;
        // Reset so that the first tick after resuming measures its one-second spacing from now.
        mExpectedUpdateTime = SystemClock.uptimeMillis();
        // A tick still pending from before the pause would otherwise start a second chain.
        mUiHandler.removeCallbacks(mBgmProgressUpdateRunnable);
        mUiHandler.postAtTime(mBgmProgressUpdateRunnable, mExpectedUpdateTime);
    }


    @Override
    public void onPause() {
        super.onPause();

        mResumed = false;
    }

    @Override
    public void onDestroyView() {
        // Loader id 0 is the MediaStore query that onCreateView starts when the directory scan
        // finds no files.
        getLoaderManager().destroyLoader(0);

        super.onDestroyView();
    }

    /**
     * WSRTCRemixManager回调函数，混音文件播放完时触发。
     *
     * @param remixPosInTotalList 完成播放的音乐文件的序号
     */
    @Override
    public void onRemixFinished(int remixPosInTotalList) {
        // Only a valid index is logged, but unload and the state update run for any index, and
        // updateItemState checks the range itself.
        if (remixPosInTotalList > -1 && remixPosInTotalList < mTotalMusicList.size()) {
            MusicItem item = mTotalMusicList.get(remixPosInTotalList);
            mLiveActivity.appendContentLog(mLiveActivity.getString(R.string.remix_stop_playing_music, item.musicTitle));
        }
        mRemixManager.unloadRemix(remixPosInTotalList);
        updateItemState(remixPosInTotalList, RemixState.UNINITIALIZED);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The host is cast to BaseActivity before any click or callback can use mLiveActivity, so
        // the fragment must be hosted by one.
        mLiveActivity = (BaseActivity) getActivity();
        View rootView = inflater.inflate(R.layout.wsrtc_music_pick_content_view, container, false);

        mSongSpinner = rootView.findViewById(R.id.spinner_songs);
        mSongSpinner.setAdapter(mMusicAdapter);
        mSongSpinner.setOnItemSelectedListener(this);

        mProgressSeekBar = rootView.findViewById(R.id.progress_seek_bar);
        mProgressSeekBar.setOnSeekBarChangeListener(this);

        mProgressTextView = rootView.findViewById(R.id.text_progress);
        mDurationTextView = rootView.findViewById(R.id.text_duration);

        mPlayBtn = rootView.findViewById(R.id.play);
        mPlayBtn.setOnClickListener(this);

        mStopBtn = rootView.findViewById(R.id.stop);
        mStopBtn.setOnClickListener(this);

        mLoadBtn = rootView.findViewById(R.id.load);
        mLoadBtn.setOnClickListener(this);

        mUnloadBtn = rootView.findViewById(R.id.unload);
        mUnloadBtn.setOnClickListener(this);


        mPlayTypeRg = rootView.findViewById(R.id.play_type);
        mPlayTypeRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // notifyItemPositionChanged calls check() even with no selection, which fires this
                // listener, so the guard keeps it from indexing the list at -1.
                if (mCurrentMusicItemPos < 0) {
                    return;
                }
                // The checked button's index among the group's children is used as a RemixType
                // ordinal, so the child order in the layout must match PUSH then PREVIEW.
                mTotalMusicList.get(mCurrentMusicItemPos).remixType =
                        RemixType.values()[mPlayTypeRg.indexOfChild(mPlayTypeRg.findViewById(checkedId))];
            }
        });

        mPlayTimesRg = rootView.findViewById(R.id.play_times);
        mPlayTimesRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                if (mCurrentMusicItemPos < 0) {
                    return;
                }
                // The same index-to-ordinal mapping for RemixTime: first child TIME_1, then
                // TIME_3, then TIME_MAX.
                mTotalMusicList.get(mCurrentMusicItemPos).remixTimes =
                        RemixTime.values()[mPlayTimesRg.indexOfChild(mPlayTimesRg.findViewById(checkedId))];
            }
        });

        // Without read access, the list is emptied and the view returned before
        // notifyItemPositionChanged, so the controls keep their layout defaults.
        int result = PermissionChecker.checkCallingOrSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            mTotalMusicList.clear();
            Toast.makeText(getActivity(), R.string.remix_failed_to_get_music_list, Toast.LENGTH_SHORT).show();
            return rootView;
        }

        // The list outlives the view, so a recreated view reuses the tracks already found and
        // their states instead of scanning again.
        if (mTotalMusicList.isEmpty()) {
            mTotalMusicList.clear();

            File musicFileDir = new File("/sdcard/StreamPusherMusic");
            if (musicFileDir.exists() && musicFileDir.isDirectory()) {
                File[] musicFiles = musicFileDir.listFiles();
                // listFiles can return null, which the loop condition covers. Every entry becomes
                // an item, with the file name as its title.
                for (int j = 0; musicFiles != null && j < musicFiles.length; j++) {
                    MusicItem item = new MusicItem();
                    item.musicFilePath = musicFiles[j].getAbsolutePath();
                    item.musicTitle = musicFiles[j].getName();
                    mTotalMusicList.add(item);
                }
            }

            if (mTotalMusicList.size() > 0) {
                mMusicAdapter.notifyDataSetChanged();
                mCurrentMusicItemPos = 0;
            } else {
                // Falls back to the MediaStore query, and onLoadFinished later fills the list and
                // selects the first item.
                getLoaderManager().initLoader(0, null, this);
            }
        } else {
            mMusicAdapter.notifyDataSetChanged();
        }

        // Sets every control to match the current selection, or disables them when there is none.
        notifyItemPositionChanged();
        return rootView;
    }

    @Override
    public void onClick(View view) {
        if (mRemixManager == null) {
            return;
        }

        if(mCurrentMusicItemPos < 0) {
            return;
        }

        MusicItem currentMusic = mTotalMusicList.get(mCurrentMusicItemPos);
        // A branch that sets no state writes this default, for example a play click while the item
        // is in ERROR.
        RemixState state = RemixState.UNINITIALIZED;
        switch (view.getId()) {
        case R.id.load:
            // The list index doubles as the manager's id for the track, so later calls and
            // onRemixFinished refer to it by the same position.
            if (!mRemixManager.loadRemix(currentMusic.musicFilePath, mCurrentMusicItemPos)) {
                // 返回值为false，表示混音音乐数量超限或者文件格式不支持播放。
                state = RemixState.ERROR;
                Toast.makeText(mLiveActivity, R.string.remix_failed_to_load_for_limit_or_invalid_format, Toast.LENGTH_LONG).show();
            } else {
                state = RemixState.LOADED;
            }
            break;

        case R.id.play:
            if (currentMusic.remixState == RemixState.LOADED) {
                // 音乐加载过后的初始状态是未播放，可以通过播放控制播放音乐。
                int duration = mRemixManager.getRemixDuration(mCurrentMusicItemPos);
                // startPos is a percentage of the duration: 25 with a 200000 ms track starts at
                // 50000.
                int pos = currentMusic.startPos * duration / 100;
                // The repeat count comes from RemixTime, and the flag is true for PUSH and false
                // for PREVIEW. Volume is set to 0.3 after every fresh start.
                mRemixManager.playRemix(mCurrentMusicItemPos, currentMusic.remixTimes.getPlayTimes(), (currentMusic.remixType == RemixType.PUSH), pos);
                mRemixManager.setRemixVolume(mCurrentMusicItemPos, 0.3f);
                state = RemixState.PLAYING;
            } else if (currentMusic.remixState == RemixState.PLAYING) {
                // 当音乐处于播放状态，可以通过播放控制暂停播放音乐。
                mRemixManager.pauseRemix(mCurrentMusicItemPos);
                state = RemixState.PAUSE;
            } else if (currentMusic.remixState == RemixState.PAUSE) {
                // 当音乐处于暂停状态，可以通过播放控制恢复播放音乐。
                mRemixManager.resumeRemix(mCurrentMusicItemPos);
                state = RemixState.PLAYING;
            }
            break;

        case R.id.stop:
            mRemixManager.stopRemix(mCurrentMusicItemPos);
            // Stop returns the item to LOADED, so play starts again from startPos without
            // reloading.
            state = RemixState.LOADED;
            break;

        case R.id.unload:
            // 卸载音乐，再次播放音乐需要重新加载。
            mRemixManager.unloadRemix(mCurrentMusicItemPos);
            state = RemixState.UNINITIALIZED;
            break;
        }

        // updateItemState ignores an unchanged state, so a click that ends in the same state logs
        // nothing.
        updateItemState(mCurrentMusicItemPos, state);
    }

    /**
     * 拖动进度条时回调。
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user change startPos. The setProgress calls from updateProgress also
        // reach this method and are ignored.
        if (fromUser && mCurrentMusicItemPos > -1) {
            // 记录拖动的起始位置，播放时需要传递到WSRTC。
            mTotalMusicList.get(mCurrentMusicItemPos).startPos = progress;
        }
    }

    /**
     * 选择音乐回调。
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Guards against a spinner position past the end of the list.
        if (position > mTotalMusicList.size()-1) {
            return;
        }

        // 更新当前选择的音乐文件序号，主要用来播放控制。
        mCurrentMusicItemPos = position;
        notifyItemPositionChanged();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // ignore
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // ignore
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // ignore
    }

    /**
     * 当音乐状态发生变化时更新UI控件的显示。
     */
    void updateItemState(int remixPosInTotalList, RemixState targetState) {
        // 添加参数有效性检查，防止数组越界访问列表
        if (remixPosInTotalList > -1 && remixPosInTotalList < mTotalMusicList.size()) {
            MusicItem currentMusic = mTotalMusicList.get(remixPosInTotalList);
            // 如果设置状态和目标状态相等，则不需继续刷新UI界面
            if (targetState == currentMusic.remixState) {
                return;
            }

            currentMusic.remixState = targetState;
            // Any state not listed below, that is UNINITIALIZED, logs the not-loaded text.
            int resId = R.string.remix_music_not_loaded;

            switch (currentMusic.remixState) {
            case LOADED:
                resId = R.string.remix_loaded;
                break;
            case PLAYING:
                resId = R.string.remix_start_playing;
                break;
            case PAUSE:
                resId = R.string.remix_pause_the_music;
                break;
            case ERROR:
                resId = R.string.remix_failed_to_load_for_limit_or_invalid_format;
                break;
            default:
                break;
            }

            // 更新Activity的ContentView内容
            mLiveActivity.appendContentLog(currentMusic.musicTitle + mLiveActivity.getString(resId));
        }

        // 音乐状态发生变化，需要刷新UI界面内容。
        if (remixPosInTotalList == mCurrentMusicItemPos) {
            // This also runs when the index was out of range. A change to any item other than the
            // selected one leaves the controls alone.
            notifyItemPositionChanged();
        }
    }

    /**
     * 音乐状态发生变化时，刷新UI控件的状态显示。
     * 因为只会有一个item能够被用户操作，所以只需要处理最后一个被选择的item即可。
     */
    private void notifyItemPositionChanged() {
        if (mCurrentMusicItemPos < 0) {
            // 用户没有选择音乐文件
            mLoadBtn.setEnabled(false);
            mUnloadBtn.setEnabled(false);
            mPlayTypeRg.check(mPlayTypeRg.getChildAt(0).getId());
            mPlayTimesRg.check(mPlayTimesRg.getChildAt(0).getId());
            mProgressSeekBar.setEnabled(false);
            mPlayBtn.setText(R.string.remix_play);
            mPlayBtn.setEnabled(false);
            mStopBtn.setEnabled(false);

        } else {
            MusicItem item = mTotalMusicList.get(mCurrentMusicItemPos);
            // Load is enabled for ERROR and UNINITIALIZED, and unload for LOADED and every later
            // state.
            mLoadBtn.setEnabled(item.remixState.ordinal() < RemixState.LOADED.ordinal());
            mUnloadBtn.setEnabled(item.remixState.ordinal() > RemixState.UNINITIALIZED.ordinal());
            // This is the reverse of the radio listeners: the enum ordinal picks which child to
            // check.
            mPlayTypeRg.check(mPlayTypeRg.getChildAt(item.remixType.ordinal()).getId());
            mPlayTimesRg.check(mPlayTimesRg.getChildAt(item.remixTimes.ordinal()).getId());
            mProgressSeekBar.setEnabled(true);

            if (item.remixState == RemixState.LOADED || item.remixState == RemixState.PAUSE) {
                mPlayBtn.setEnabled(true);
                mPlayBtn.setText(R.string.remix_play);
            } else if (item.remixState == RemixState.PLAYING) {
                mPlayBtn.setEnabled(true);
                mPlayBtn.setText(R.string.remix_pause);
            } else {
                mPlayBtn.setEnabled(false);
                mPlayBtn.setText(R.string.remix_play);
            }


            // Type and repeat count can be changed only while the item is LOADED, because
            // playRemix reads them when playback starts.
            setRadioGroupEnable(mPlayTypeRg, item.remixState == RemixState.LOADED);
            setRadioGroupEnable(mPlayTimesRg, item.remixState == RemixState.LOADED);
            // This overrides the enabling above with the same outcome: play is enabled from LOADED
            // onwards. Stop is enabled only for PLAYING and PAUSE.
            mPlayBtn.setEnabled(item.remixState.ordinal() > RemixState.UNINITIALIZED.ordinal());
            mStopBtn.setEnabled(item.remixState.ordinal() > RemixState.LOADED.ordinal());
        }
        // Shows the bar and times for the newly selected item at once, rather than waiting for the
        // next tick.
        updateProgress();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] CURSOR_COLS = {
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.TITLE};

        // Asks for the file path and title of every audio entry flagged as music, ordered by _ID.
        return new CursorLoader(getActivity(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, CURSOR_COLS,
                        MediaStore.Audio.Media.IS_MUSIC + "= ?",
                        new String[]{"1"},
                        MediaStore.Audio.Media._ID);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (cursor == null) {
            return;
        }

        // Clearing before filling makes a repeated delivery replace the list rather than append to
        // it.
        mTotalMusicList.clear();
        if (cursor.getCount() == 0) {
            return;
        }

        while (cursor.moveToNext()) {
            MusicItem item = new MusicItem();
            item.musicFilePath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
            item.musicTitle = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
            mTotalMusicList.add(item);
        }

        if (mTotalMusicList.size() > 0) {
            // Selects the first track, as the directory scan does.
            mCurrentMusicItemPos = 0;
        }

        mMusicAdapter.notifyDataSetChanged();
        notifyItemPositionChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // ignore
    }

    private Handler mUiHandler = new Handler(Looper.getMainLooper());
    private boolean mResumed = false;
    private Runnable mBgmProgressUpdateRunnable;
    private long mExpectedUpdateTime;
    private int mProgressFromUser;

    /**
     * 更新进度条。
     */
    private void updateProgress() {
        long total = 0;
        long current = 0;
        String totalText = "";
        String currentText = "";
        // With no selection or no manager both values stay 0, which takes the blank-display branch
        // below.
        if (mCurrentMusicItemPos >= 0 && mRemixManager != null) {
            if (mTotalMusicList.get(mCurrentMusicItemPos).remixState != RemixState.LOADED) {
                // 非仅加载状态时取当前读取的文件的位置
                total = mRemixManager.getRemixDuration(mCurrentMusicItemPos);
                current = mRemixManager.getRemixPos(mCurrentMusicItemPos);
            } else {
                // 在加载过后，取用户选择的播放位置作为初始播放位置和当前位置
                total = mRemixManager.getRemixDuration(mCurrentMusicItemPos);
                // startPos is a percentage, so 40 with a 180000 ms duration shows a position of
                // 72000 ms.
                current = mTotalMusicList.get(mCurrentMusicItemPos).startPos * total / 100;
            }
        }
        // Durations are cut to whole seconds, so a track under 1000 ms counts as 0 and shows
        // 00:00.
        total /= 1000;
        if (total == 0) {
            // 如果没有音乐文件加载，或者音乐文件的时长为0，则将显示的内容都清空
            mProgressSeekBar.setProgress(0);
            mDurationTextView.setText("00:00");
            mProgressTextView.setText("00:00");
            return;
        }
        current /= 1000;
        // The bar shows whole seconds as a percent: 73 of 245 s gives 7300 / 245 = 29.
        mProgressSeekBar.setProgress((int) (current * 100 / total));

        // 更新播放时长和当前播放开始的位置显示。
        while(total > 0) {
            long totalDivMod = total % 60;
            long currentDivMod = current % 60;
            totalText = (totalDivMod > 9 ? ":" : ":0") + totalDivMod + totalText;
            currentText = (currentDivMod > 9 ? ":" : ":0") + currentDivMod + currentText;
            total /= 60;
            current /= 60;
        }

        // More than one field drops the leading colon, giving 04:05, and 3725 s gives 01:02:05. A
        // single field, such as 45 s, gets a 00 prefix to read 00:45.
        if (totalText.length() > "00:00".length()) {
            mDurationTextView.setText(totalText.substring(1));
            mProgressTextView.setText(currentText.substring(1));
        } else {
            mDurationTextView.setText("00" + totalText);
            mProgressTextView.setText("00" + currentText);
        }
    }

    /**
     * Sets each child button so that the whole group follows the flag.
     */
    private void setRadioGroupEnable(RadioGroup group, boolean enable) {
        for (int i = 0; i < group.getChildCount(); i++) {
            group.getChildAt(i).setEnabled(enable);
        }
    }

    /**
     * 音乐文件类，用以存放扫描到的音乐文件信息。
     */
    private class MusicItem {
        /**
         * Per-track settings live here rather than in the controls, so switching tracks restores
         * each track's type, repeat count, state and start point.
         */
        String musicFilePath;
        String musicTitle;

        RemixType remixType = RemixType.PUSH; // 默认播放到推流
        RemixTime remixTimes = RemixTime.TIME_1; // 默认播放1次
        RemixState remixState = RemixState.UNINITIALIZED; // 默认为未加载
        int startPos = 0; // 默认起始点为0%

        @Override
        public String toString() {
            // ArrayAdapter uses toString for the drop-down rows, so a null title shows as empty
            // text.
            return (musicTitle == null) ? "" : musicTitle;
        }
    }

    /**
     * 音乐播放保存状态的类。
     */
    enum RemixState {
        /**
         * Ordinals are compared in notifyItemPositionChanged, so this declaration order decides
         * which buttons are enabled.
         */
        ERROR,
        UNINITIALIZED,
        LOADED,
        PLAYING,
        PAUSE
    }

    /**
     * 混音类型
     */
    enum RemixType {
        PUSH,
        PREVIEW
    }

    /**
     * 重播次数
     */
    enum RemixTime {
        /**
         * Each constant carries the repeat count handed to playRemix, and TIME_MAX passes -1.
         */
        TIME_1(1),
        TIME_3(3),
        TIME_MAX(-1);

        private int playTimes = 1;

        RemixTime(int time) {
            playTimes = time;
        }

        public int getPlayTimes() {
            return playTimes;
        }
    }

    // 使用自定义的MusicPickAdapter，为了设置Spinner Item的自定义样式。
    private MusicPickAdapter mMusicAdapter = null;
    /**
     * The list is owned by the fragment, not the view, so items and their states persist when the
     * view is recreated. The adapter shares this same list.
     */
    private ArrayList<MusicItem> mTotalMusicList = new ArrayList<MusicItem>();
    /**
     * -1 means no selection. It becomes 0 when a list is filled and the spinner position on
     * selection, and each handler checks it before indexing.
     */
    private int mCurrentMusicItemPos = -1;

    /**
     * 自定义MusicPickAdapter对象实现混音文件选择。
     */
    private class MusicPickAdapter extends ArrayAdapter<MusicItem> {

        LayoutInflater mInflater = null;

        public MusicPickAdapter(Context context, List<MusicItem> objects) {
            // The item layout and tv_name id are given to ArrayAdapter so that its default
            // drop-down view also finds the text field.
            super(context, R.layout.wsrtc_music_pick_item, R.id.tv_name, objects);

            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }


        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Reuses a recycled row when the spinner supplies one, and inflates only otherwise.
            if (view == null) {
                view = mInflater.inflate(R.layout.wsrtc_music_pick_item, null);
            }

            TextView textView = view.findViewById(R.id.tv_name);
            MusicItem item = getItem(position);
            textView.setText(item.musicTitle);

            return view;
        }
    }
}
