/*
 * Plays back a recorded camera event: video frames from the camera session are drawn into a
 * zoomable Monitor, with an overlay holding a time seek bar and a cut/export bar on top. onCreate
 * reads the device and event extras, builds the seek bar from the event list, and then startPlay
 * opens the camera and asks it to start record playback at the event time. Camera callbacks arrive
 * through the IOTC listener methods and are forwarded as Messages to a Handler. When the
 * play-start response arrives, that Handler takes the returned channel, starts and shows it, and
 * attaches the Monitor. Seeking, reconnecting and cut export all go through changePlayPosition or
 * restartPlayBack, which rewrite mCurrentPlaySTimeDay and resend a play-control command.
 */
package com.dorvania;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.dorvania.base.BaseActionBarActivity;
import com.dorvania.bean.DeviceInfo;
import com.dorvania.bean.EventInfo;
import com.dorvania.camera.R;
import com.dorvania.manager.CameraManager;
import com.dorvania.service.CutTaskManager;
import com.dorvania.util.AntsUtil;
import com.dorvania.util.DateUtil;
import com.dorvania.widget.CameraMyProgressBar;
import com.dorvania.widget.VideoSeekBar;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Monitor;
import com.tutk.IOTC.MyCamera;
import com.tutk.IOTC.Packet;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * The activity is registered as the camera's IOTC listener in startPlay and unregistered in close.
 * Each callback below checks the camera against mCamera before acting, so other cameras sharing
 * the listener mechanism are ignored.
 */
public class PlaybackActivity extends BaseActionBarActivity implements IRegisterIOTCListener {

    private static final String TAG = "PlaybackActivity";
    private static final int STS_CHANGE_CHANNEL_STREAMINFO = 99;

    private final int MEDIA_STATE_OPENING = 3;
    private final int MEDIA_STATE_PAUSED = 2;
    private final int MEDIA_STATE_PLAYING = 1;
    private final int MEDIA_STATE_STOPPED = 0;
    private static final int PLAY_TIME_CHANGED = 201301;
    private final int OPT_MENU_ITEM_PLAY = 0;
    private static final int Build_VERSION_CODES_ICE_CREAM_SANDWICH = 14;
    private static final int CONNECT_FAILED = 2001;
    private static final int CONNECT_RETRY = 2002;
    private MyCamera mCamera = null;
    /**
     * mMediaState becomes OPENING on every play or seek request, PLAYING when a start response
     * carries a usable channel, and STOPPED when playback reaches its end.
     */
    private int mMediaState = MEDIA_STATE_STOPPED;

    /**
     * mPlaybackChannel is -1 while no channel is open. It is taken from the start response (0 to
     * 31), or fixed at 2 when the camera is already back-recording, and reset to -1 on play end.
     * close and the pause branch check that it is at least 0 before using it.
     */
    private int mPlaybackChannel = -1;
    /**
     * mCurrentPlaySTimeDay is the position sent with every start, seek and stop command.
     * changePlayPosition and restartPlayBack overwrite it, so a reconnect resumes from the last
     * requested position.
     */
    private AVIOCTRLDEFs.STimeDay mCurrentPlaySTimeDay;
    private int mCameraChannel;
    private String mViewAcc;
    private String mViewPwd;
    /**
     * mIsRecordingProgress is true from saving a cut until the record-finished callback. While it
     * is set, tapping the video does not bring back the bottom controls.
     */
    protected boolean mIsRecordingProgress;
    private DeviceInfo mDeviceInfo;
    private EventInfo mEventInfo;
    private RelativeLayout mPlaybackView;
    private VideoSeekBar mVideoSeekBar;
    private Monitor monitor = null;
    private LinearLayout mProgressView;
    private View mProgressLayout;
    private View mCutLayout;
    private View mCameraButtomLayout;
    private View mBtnCut;
    private View mBtnSave;
    /**
     * mSeekBarEvents stays null when EventListActivity.Events is null, and it is then handed to
     * the seek bar as null.
     */
    private ArrayList<VideoSeekBar.Event> mSeekBarEvents;
    private CameraMyProgressBar mCameraMyProgressBar;
    private TextView mCameraRecTextView;
    private static final int MaxReConnectTime = 2;
    private int mStartTryTime;
    private int mConnectTryTime;
    /**
     * mStopShowLoading is set once a connection error is shown. While it is set, the loading
     * indicator is not shown again, and the next tap on the indicator or move of the seek bar does
     * a full reconnect instead of a plain seek.
     */
    private boolean mStopShowLoading;
    /**
     * mCurPlayTime holds the timestamp of the latest frame and mLastPlayTime the one before it.
     * Their difference is posted as PLAY_TIME_CHANGED, and mCurPlayTime is also the restart point
     * on a session retry.
     */
    private long mCurPlayTime;
    private long mLastPlayTime;
    /**
     * mIsPlaybackStoped is set by the end-of-record response and cleared by the next start
     * response. While it is set, changePlayPosition reconnects and restarts, because the old
     * channel has been stopped.
     */
    private boolean mIsPlaybackStoped;
    private int mVideoWidth;
    private int mVideoHeight;
    protected long mLastTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.title_event);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        Bundle extras = getIntent().getExtras();
        mDeviceInfo = (DeviceInfo) extras.getSerializable("deviceInfo");
        mEventInfo = (EventInfo) extras.getSerializable("eventInfo");

        // Nothing is built when either extra is missing, so the activity then shows no content.
        // The order of the calls matters: the events come before the seek bar that takes them, the
        // overlay layout before the bars that look up views inside it, and startPlay last because
        // it uses the monitor and the progress indicator.
        if (mDeviceInfo != null && mEventInfo != null) {
            initEvents();
            initPlayBackView();
            setUpProgressBar();
            setUpCutBar();
            startPlay();
        }

    }

    /**
     * Each listed event becomes a seek-bar span from its start to start plus length seconds. For
     * example, a start of 10:00:00 with a length of 30 gives an end of start + 30000 ms, which is
     * 10:00:30.
     */
    private void initEvents() {
        if (EventListActivity.Events != null) {
            mSeekBarEvents = new ArrayList<>();
            for (EventInfo event : EventListActivity.Events) {
                VideoSeekBar.Event evt = new VideoSeekBar.Event();
                evt.startTime = event.sTimeDay.getTimeInMillis();
                evt.endTime = evt.startTime + event.length * 1000;
                mSeekBarEvents.add(evt);
            }
        }
    }

    private void initPlayBackView() {
        // The overlay is inflated before the Monitor so that its child views can be looked up. The
        // Monitor is set as the content view and the overlay is then added above it at full size,
        // so the controls draw on top of the video.
        mPlaybackView = (RelativeLayout) View.inflate(this, R.layout.playback, null);
        mCameraRecTextView = (TextView) mPlaybackView.findViewById(R.id.cameraRecTextView);
        mCameraButtomLayout = mPlaybackView.findViewById(R.id.CameraButtomLayout);

        monitor = new Monitor(this);
        monitor.setMaxZoom(4.0f);
        setContentView(monitor);
        mCameraMyProgressBar = new CameraMyProgressBar(this, mPlaybackView);
        addContentView(mPlaybackView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        // When frames are playing, the loading indicator is hidden. Otherwise it is shown only
        // outside cut mode and when no connection error or end message is up, so those states keep
        // their text.
        monitor.setOnPlayStateChangeListener(new Monitor.OnPlayStateChangeListener() {
            @Override
            public void stateChange(boolean playing) {
                if (playing) {
                    mCameraMyProgressBar.hide();
                } else {
                    if ((mVideoSeekBar == null || !mVideoSeekBar.isCutMode()) && !mStopShowLoading && !mIsPlaybackStoped) {
                        mCameraMyProgressBar.show();
                    }
                }
            }

            @Override
            public void timeChange(long time) {
                if (mLastTime == 0) {
                    mLastTime = time;
                } else {
                    mLastTime = time;
                }
            }

        });

        // A tap on the video toggles the bottom controls and hides the export text with them.
        // While an export is recording, the controls stay hidden.
        monitor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCameraButtomLayout.getVisibility() == View.VISIBLE) {
                    mCameraButtomLayout.setVisibility(View.GONE);
                    mCameraRecTextView.setVisibility(View.GONE);
                } else {
                    if (!mIsRecordingProgress) {
                        mCameraButtomLayout.setVisibility(View.VISIBLE);
                    }
                }
                mPlaybackView.invalidate();
            }
        });

        mCameraMyProgressBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The indicator only reacts after a connection error. It then reconnects the
                // camera and resends play start on channel 0 from the last requested position.
                if (mStopShowLoading) {
                    mStopShowLoading = false;
                    mCameraMyProgressBar.show();
                    if (mCamera != null) {
                        mCamera.disconnect();
                        CameraManager.OpenCamera(mCamera);
                        mCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL, AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(mCameraChannel,
                                AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START, 0, mCurrentPlaySTimeDay.toByteArray()));
                    }
                }
            }
        });
    }

    private void setUpProgressBar() {
        mProgressLayout = mPlaybackView.findViewById(R.id.progressLayout);
        mProgressView = (LinearLayout) mPlaybackView.findViewById(R.id.progressView);
        // The seek bar starts at the event's start time on the one-minute scale. Its scale buttons
        // and the cut button share mCutBarOnClickListener with the cut bar.
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(mEventInfo.sTimeDay.getTimeInMillis());
        mVideoSeekBar = new VideoSeekBar<>(cal, VideoSeekBar.ONE_MINUTE_MODE, this);
        mProgressView.addView(mVideoSeekBar);

        mProgressLayout.findViewById(R.id.five_minutes).setOnClickListener(mCutBarOnClickListener);
        mProgressLayout.findViewById(R.id.one_hour).setOnClickListener(mCutBarOnClickListener);
        mProgressLayout.findViewById(R.id.one_minute).setOnClickListener(mCutBarOnClickListener);
        mBtnCut = mProgressLayout.findViewById(R.id.btnCut);
        mBtnCut.setOnClickListener(mCutBarOnClickListener);

        mVideoSeekBar.setOnProgressChangeListener(mOnProgressChangeListener);
        mVideoSeekBar.setOnRangeSeekBarChangeListener(mOnRangeSeekBarChangeListener);

        mVideoSeekBar.setEvents(mSeekBarEvents);
    }

    private void setUpCutBar() {
        // The cut bar's save, cancel and scale buttons use the same listener as the progress bar.
        // Its second set of scale ids maps to the same scale modes.
        mCutLayout = mPlaybackView.findViewById(R.id.cutLayout);
        mBtnSave = mCutLayout.findViewById(R.id.btnSave);
        mBtnSave.setOnClickListener(mCutBarOnClickListener);
        mCutLayout.findViewById(R.id.btnCancel).setOnClickListener(mCutBarOnClickListener);

        mCutLayout.findViewById(R.id.one_minute2).setOnClickListener(mCutBarOnClickListener);
        mCutLayout.findViewById(R.id.five_minutes2).setOnClickListener(mCutBarOnClickListener);
        mCutLayout.findViewById(R.id.twenty_second).setOnClickListener(mCutBarOnClickListener);
    }

    /**
     * The device's channel, view account and password are copied into fields here, because later
     * restarts and the start response read them from these fields.
     */
    private void startPlay() {
        mCameraChannel = mDeviceInfo.channelIndex;
        mViewAcc = mDeviceInfo.viewAccount;
        mViewPwd = mDeviceInfo.viewPassword;
        mCurrentPlaySTimeDay = mEventInfo.sTimeDay;

        mCamera = CameraManager.getCamera(mDeviceInfo);
        // The listener is registered before OpenCamera, so the session and channel results of this
        // open are delivered to this activity.
        mCamera.registerIOTCListener(this);
        mCamera.resetEventCount();
        CameraManager.OpenCamera(mCamera);

        Configuration configuration = getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.i(TAG, "选择竖屏");
            setupViewInLandscapeLayout();
        } else {
            Log.i(TAG, "选择横屏");
            setupViewInPortraitLayout();
        }

        if (mCamera != null) {
            // When the camera is not back-recording, this asks for playback at the event time, and
            // the channel comes back later in the start response. When it is back-recording,
            // channel 2 is shown and attached directly.
            if (!mCamera.isBackRecording()) {
                mCamera.sendIOCtrl(mCamera.getSelectChannel(), AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL,
                        AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(mCameraChannel, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START, 0, mCurrentPlaySTimeDay.toByteArray()));
            } else {
                mPlaybackChannel = 2;
                mCamera.startShow(mPlaybackChannel);
                monitor.attachCamera(mCamera, mPlaybackChannel);
            }
            mMediaState = MEDIA_STATE_OPENING;
            mCameraMyProgressBar.show();
        }
        if (mPlaybackChannel >= 0) {
            monitor.attachCamera(mCamera, mPlaybackChannel);
        }
    }

    /**
     * One handler serves both bars, dispatching on view id. The scale buttons only change the seek
     * bar's zoom, while save, cancel and cut switch between the two bars.
     */
    private View.OnClickListener mCutBarOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.one_minute:
                case R.id.one_minute2:
                    mVideoSeekBar.setScaleMode(VideoSeekBar.ONE_MINUTE_MODE);
                    break;
                case R.id.one_hour:
                    mVideoSeekBar.setScaleMode(VideoSeekBar.HOUR_MODE);
                    break;
                case R.id.five_minutes:
                case R.id.five_minutes2:
                    mVideoSeekBar.setScaleMode(VideoSeekBar.FIVE_MINUTE_MODE);
                    break;
                case R.id.btnSave:
                    doSaveCutVideo();
                    break;
                case R.id.btnCancel:
                    doCancelCut();
                    break;
                case R.id.btnCut:
                    dostartCut();
                    break;
                case R.id.twenty_second:
                    mVideoSeekBar.setScaleMode(VideoSeekBar.TWENTY_SECOND_MODE);
                    break;

            }
        }

    };
    /**
     * Dragging the start handle seeks to the new start and dragging the end handle seeks to the
     * new end, so the video previews whichever edge moved.
     */
    private VideoSeekBar.OnRangeSeekBarChangeListener mOnRangeSeekBarChangeListener = new VideoSeekBar.OnRangeSeekBarChangeListener() {

        @Override
        public void onRangeSeekBarValuesChanged(VideoSeekBar seekBar, long minValue, long maxValue, boolean isStartChanged) {
            Log.d(TAG, "startTime=" + DateUtil.formatToNormalStyle(minValue));
            Log.d(TAG, "startTime=" + DateUtil.formatToNormalStyle(maxValue));
            if (isStartChanged) {
                changePlayPosition(minValue);
            } else {
                changePlayPosition(maxValue);
            }
        }
    };

    /**
     * Cutting is refused while the loading indicator shows. Otherwise the seek bar switches to the
     * twenty-second scale in cut mode, the cut bar replaces the progress bar, and frame drawing
     * stops until cancel or a seek restarts it.
     */
    private void dostartCut() {
        if (mCameraMyProgressBar.isShowing()) {
            getHelper().showMessage(R.string.video_is_loading_wait_cut);
        } else {
            mVideoSeekBar.setScaleMode(VideoSeekBar.TWENTY_SECOND_MODE);
            mVideoSeekBar.setCutMode(true);
            mCutLayout.setVisibility(View.VISIBLE);
            mProgressLayout.setVisibility(View.GONE);
            mCameraRecTextView.setVisibility(View.GONE);
            mCamera.stopShow(mPlaybackChannel);
        }
    }

    /**
     * Cancelling restores the progress bar and restarts drawing on the same playback channel
     * without seeking.
     */
    protected void doCancelCut() {
        mVideoSeekBar.setCutMode(false);
        mCutLayout.setVisibility(View.GONE);
        mProgressLayout.setVisibility(View.VISIBLE);
        mCamera.startShow(mPlaybackChannel);
    }

    /**
     * The task covers the selected range: a cut starting at 10:00:00 with a range of 20000 ends at
     * 10:00:20. The player seeks to the start, and mCutTask is kept so that the seek response
     * begins recording endTime - startTime, here 20000, from there.
     */
    protected void doSaveCutVideo() {
        mCutLayout.setVisibility(View.GONE);
        mProgressLayout.setVisibility(View.VISIBLE);
        CutTaskManager.CutTask cutTask = new CutTaskManager.CutTask();
        cutTask.UID = mCamera.getUID();
        cutTask.startTime = mVideoSeekBar.getRealCutStartTime();
        cutTask.endTime = mVideoSeekBar.getRealCutStartTime() + mVideoSeekBar.getRealCutRangeLength();
        CutTaskManager.addTask(cutTask);
        mVideoSeekBar.setCutMode(false);
        mCameraButtomLayout.setVisibility(View.GONE);
        mCameraRecTextView.setText(R.string.tips_export_video);
        mCameraRecTextView.setVisibility(View.VISIBLE);
        Log.d(TAG, "startTime=" + DateUtil.formatToNormalStyle(cutTask.startTime));
        Log.d(TAG, "cutRangeLength=" + mVideoSeekBar.getRealCutRangeLength());
        changePlayPosition(cutTask.startTime);

        // mCutTask is read and cleared by the SEEKTIME response, so one saved cut starts at most
        // one recording.
        mCutTask = cutTask;
        mIsRecordingProgress = true;
    }

    private CutTaskManager.CutTask mCutTask;

    private static final int MENU_CUT = 99;

    /**
     * Returns null when the SD card is not valid, or when building the file name throws. Otherwise
     * it creates the video folder and a per-device subfolder named by UID, then appends a
     * time-based file name. A null result is passed on to startRecord as it is.
     */
    private String getFilePath() {
        if (!getHelper().isSDCardValid()) {
            return null;
        }
        String filePath = null;
        String videoFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.ants/home/video/";

        File folder = new File(videoFolder);
        File folderChild = new File(folder.getAbsolutePath() + "/" + mDeviceInfo.UID);
        if (!folder.exists())

        {
            folder.mkdirs();
        }
        if (!folderChild.exists())

        {
            folderChild.mkdirs();
        }
        try

        {
            filePath = folderChild.getAbsoluteFile() + "/" + AntsUtil.getVedioFileNameWithTime();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return filePath;
    }

    /**
     * After a connection error the whole playback is restarted at the chosen time. Otherwise only
     * a seek is sent.
     */
    private VideoSeekBar.OnProgressChangeListener mOnProgressChangeListener = new VideoSeekBar.OnProgressChangeListener() {

        @Override
        public void onProgressChanged(VideoSeekBar seekbar, long progress) {
            Log.d(TAG, "curTime=" + DateUtil.formatToNormalStyle(progress));
            if (mStopShowLoading) {
                mStopShowLoading = false;
                mCameraMyProgressBar.show();
                restartPlayBack(progress);
            } else {
                changePlayPosition(progress);
            }
        }
    };

    /**
     * Splits the milliseconds into GMT calendar fields. Month gets +1 because Calendar months
     * count from 0. For example, 0 ms gives 1970, 1, 1, day of week 5, 0:00:00.
     */
    private AVIOCTRLDEFs.STimeDay covertToSTimeDay(long curTime) {
        GregorianCalendar startCal = new GregorianCalendar(TimeZone.getTimeZone("gmt"));
        startCal.setTimeInMillis(curTime);
        return new AVIOCTRLDEFs.STimeDay(AVIOCTRLDEFs.STimeDay.parseContent(startCal.get(Calendar.YEAR), startCal.get(Calendar.MONTH) + 1, startCal.get(Calendar.DAY_OF_MONTH), startCal
                .get(Calendar.DAY_OF_WEEK), startCal.get(Calendar.HOUR_OF_DAY), startCal.get(Calendar.MINUTE), startCal.get(Calendar.SECOND)));
    }

    /**
     * Drawing stops first, and the SEEKTIME response restarts it. After play end the old channel
     * is closed, so the camera is reconnected and a START is sent on channel 0; otherwise a
     * SEEKTIME is sent on the device channel. Both paths set OPENING and show the loading
     * indicator.
     */
    private void changePlayPosition(long curTime) {
        mCamera.stopShow(mPlaybackChannel);
        mCurrentPlaySTimeDay = covertToSTimeDay(curTime);
        Log.d(TAG, "curTime=" + DateUtil.formatToNormalStyle(curTime));
        Log.d(TAG, "mEvtTime2=" + DateUtil.formatToNormalStyle(mCurrentPlaySTimeDay.getTimeInMillis()));
        if (mIsPlaybackStoped) {
            mCamera.disconnect();
            CameraManager.OpenCamera(mCamera);
            mCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL, AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(mCameraChannel,
                    AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START, 0, mCurrentPlaySTimeDay.toByteArray()));
        } else {
            mCamera.sendIOCtrl(mCameraChannel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL,
                    AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(mCameraChannel, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_SEEKTIME, 0, mCurrentPlaySTimeDay.toByteArray()));
        }
        mMediaState = MEDIA_STATE_OPENING;
        mCameraMyProgressBar.show();
    }

    /**
     * Reconnects fully and restarts playback at curTime. Unlike changePlayPosition it does not
     * change mMediaState, and it does nothing when there is no camera.
     */
    private void restartPlayBack(long curTime) {
        if (mCamera != null) {
            mCamera.disconnect();
            CameraManager.OpenCamera(mCamera);
            mCurrentPlaySTimeDay = covertToSTimeDay(curTime);
            mCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL, AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(mCameraChannel,
                    AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START, 0, mCurrentPlaySTimeDay.toByteArray()));
        }
    }

    /**
     * Leaving is refused while the camera is back-recording, so that recording and its channel
     * stay open.
     */
    private void quit() {
        if (mCamera != null && mCamera.isBackRecording()){
            getHelper().showMessage(R.string.in_back_recording);
        }else {
            close();
            finish();
        }
    }

    /**
     * The channel is stopped and a PLAY_STOP sent only when a playback channel is open and the
     * camera is not back-recording. The listener is always removed, so no callbacks reach a
     * finished activity.
     */
    private void close() {
        if (monitor != null) monitor.deattachCamera();
        if (mCamera != null) {
            if (mPlaybackChannel >= 0 && !mCamera.isBackRecording()) {
                mCamera.stopShow(mPlaybackChannel);
                mCamera.stop(mPlaybackChannel);
                mCamera.sendIOCtrl(mCameraChannel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL,
                        AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(mCamera.getSelectChannel(), AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_STOP, 0, mCurrentPlaySTimeDay.toByteArray()));
            }
        }
        if (mCamera != null) {
            mCamera.unregisterIOTCListener(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;
        switch (item.getItemId()) {
            // The home button goes through quit, the same path as back.
            case android.R.id.home:
                quit();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    // 横屏设置
    private void setupViewInLandscapeLayout() {
        // Both orientations keep the screen on. Landscape also goes fullscreen and hides the
        // action bar, so the video gets the whole display.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getSupportActionBar().hide();
    }

    // 竖屏设置
    private void setupViewInPortraitLayout() {
        // Portrait clears fullscreen and shows the action bar again, undoing the landscape setup.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getSupportActionBar().show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Applies the same orientation choice as startPlay whenever the configuration changes.
        Configuration configuration = getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.i(TAG, "选择竖屏");
            setupViewInLandscapeLayout();
        } else {
            Log.i(TAG, "选择横屏");
            setupViewInPortraitLayout();
        }
    }

    private void showConnectError() {
        // Besides showing the failure text, this sets mStopShowLoading, which turns the next
        // indicator tap or seek into a reconnect.
        mCameraMyProgressBar.showText(getString(R.string.failed_to_connecting));
        mStopShowLoading = true;
    }

    private void showPlayEndMessage() {
        // Setting mIsPlaybackStoped makes the next seek reconnect and send START instead of
        // SEEKTIME.
        mCameraMyProgressBar.showText(getString(R.string.tips_play_record_end));
        mIsPlaybackStoped = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The channel is released and the listener removed when the activity is destroyed, unless
        // a back recording keeps the channel.
        close();
    }

    @Override
    protected void onPause() {
        Log.i("onPause", "onPause===================================");
        super.onPause();
        // Drawing stops in the background unless the camera is back-recording.
        if (mCamera != null) {
            if (!mCamera.isBackRecording()){
                mCamera.stopShow(mPlaybackChannel);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs right after onCreate, when mPlaybackChannel may still be -1 because the start
        // response has not arrived yet.
        if (monitor != null) monitor.attachCamera(mCamera, mPlaybackChannel);
        if (mCamera != null) {
            mCamera.startShow(mPlaybackChannel);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        quit();
    }

    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {

        Log.i(TAG, "receiveChannelInfo,channel:" + avChannel + ",ret:" + resultCode);
        if (mCamera != camera)
            return;

        // Only a failure on the device's configured channel is reported as a connection error.
        if (avChannel == mDeviceInfo.channelIndex) {
            if (resultCode < 0) {
                handler.sendEmptyMessage(CONNECT_FAILED);
            }
        }
    }

    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {
        Log.d("receiveSessionInfo", resultCode + "");
        if (camera == mCamera) {
            // Result -42 is handled with a restart from the last frame timestamp, and any other
            // negative result shows the connection error.
            if (resultCode == -42) {
                handler.sendEmptyMessage(CONNECT_RETRY);
            } else if (resultCode < 0) {
                handler.sendEmptyMessage(CONNECT_FAILED);
            }
        }
    }

    @Override
    public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp, long timestamp) {
        // Frame size is recorded only for this camera's playback channel, but the timestamp is
        // taken from every frame. Timestamps 5000 then 5040 post a PLAY_TIME_CHANGED with arg1 =
        // 40. No delta is posted for the first frame, while mLastPlayTime is still 0.
        if (mCamera == camera && avChannel == mPlaybackChannel && bmp != null) {
            mVideoWidth = bmp.getWidth();
            mVideoHeight = bmp.getHeight();
        }
        mCurPlayTime = timestamp;

        if (mLastPlayTime != 0) {
            int length = (int) (mCurPlayTime - mLastPlayTime);
            Message msg = Message.obtain();
            msg.what = PLAY_TIME_CHANGED;
            msg.arg1 = length;
            handler.sendMessage(msg);
        }
        mLastPlayTime = mCurPlayTime;
    }

    @Override
    public void receiveErrorState(Camera camera, int avChannel, int resultCode) {
        if (mCamera != camera)
            return;
        // Any negative error state on this camera shows the connection error, whatever the
        // channel.
        if (resultCode < 0) {
            handler.sendEmptyMessage(CONNECT_FAILED);
        }
    }

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
        if (mCamera != camera)
            return;
        // The payload and channel travel in a Bundle, and the IOCtrl type becomes msg.what, so the
        // handler can switch on it.
        Bundle bundle = new Bundle();
        bundle.putInt("sessionChannel", avChannel);
        bundle.putByteArray("data", data);
        Message msg = new Message();
        msg.what = avIOCtrlMsgType;
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * The handler runs the UI updates that the camera callbacks cannot do directly. It handles
     * IOCtrl responses by type and the three internal message codes.
     */
    private Handler handler = new Handler() {

        private int mTotalTime;

        @Override
        public void handleMessage(Message msg) {
            // Messages without a bundle payload give null here. data is only read in the
            // play-control response branch.
            Bundle bundle = msg.getData();
            byte[] data = bundle.getByteArray("data");
            super.handleMessage(msg);
            if (msg.what == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_RESP) {
                // The response holds two little-endian ints: the command at offset 0 and the
                // session channel at offset 4.
                int command = Packet.byteArrayToInt_Little(data, 0);
                int sessionChannel = Packet.byteArrayToInt_Little(data, 4);

                switch (command) {
                    case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_PAUSE:
                        System.out.println("AVIOCTRL_RECORD_PLAY_PAUSE");
                        if (mPlaybackChannel >= 0 && mCamera != null) {
                            if (mMediaState == MEDIA_STATE_PAUSED) {
                                mMediaState = MEDIA_STATE_PLAYING;
                            }
                            if (mMediaState == MEDIA_STATE_PAUSED) {
                                monitor.deattachCamera();
                            }
                        }
                        break;
                    case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_STOP:
                        System.out.println("AVIOCTRL_RECORD_PLAY_STOP");
                        break;
                    // At the end of the record, the end text is shown, the channel is stopped and
                    // released, and the state is reset. The next seek then reconnects through the
                    // stopped path.
                    case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_END:
                        System.out.println("AVIOCTRL_RECORD_PLAY_END");
                        showPlayEndMessage();
                        if (mPlaybackChannel >= 0 && mCamera != null) {
                            mCamera.stopShow(mPlaybackChannel);
                            mCamera.stop(mPlaybackChannel);
                        }
                        mPlaybackChannel = -1;
                        mMediaState = MEDIA_STATE_STOPPED;

                        break;
                    // The seek has been accepted, so drawing resumes. If a cut is pending, its
                    // length is recorded from this new position once and the task is cleared.
                    case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_SEEKTIME:
                        System.out.println("AVIOCTRL_RECORD_PLAY_SEEKTIME");
                        mCamera.startShow(mPlaybackChannel);
                        if (mCutTask != null) {
                            mCamera.startRecord(mPlaybackChannel, getFilePath(), mCutTask.endTime - mCutTask.startTime, mOnRecordFinishedListener);
                            mCutTask = null;
                        }
                        break;
                    // A session channel from 0 to 31 is taken as the playback channel, which is
                    // started, shown and attached to the Monitor. Any other value reports failure,
                    // unless playback was already running.
                    case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START:
                        System.out.println("AVIOCTRL_RECORD_PLAY_START");
                        mIsPlaybackStoped = false;
                        if ((sessionChannel >= 0) && (sessionChannel <= 31)) {
                            mPlaybackChannel = sessionChannel;
                            Log.d("mPlaybackChannel", mPlaybackChannel + "");
                            mMediaState = MEDIA_STATE_PLAYING;
                            if (mCamera != null) {
                                // the playback channel password is every other character of the UID
                                String decodePwd = "";
                                for (int k = 0; k < 10; k++) {
                                    decodePwd += mCamera.getUID().charAt(k * 2);
                                }
                                mCamera.start(mPlaybackChannel, mViewAcc, decodePwd);
                                mCamera.startShow(mPlaybackChannel);
                                monitor.attachCamera(mCamera, mPlaybackChannel);
                            }
                        } else {
                            if (mMediaState != MEDIA_STATE_PLAYING) {
                                getHelper().showMessage(R.string.tips_play_record_failed);
                            } else {
                                System.out.println("AVIOCTRL_RECORD_PLAY_STOP");
                            }
                        }
                        break;
                }
            } else if (msg.what == PLAY_TIME_CHANGED) {

            } else if (msg.what == CONNECT_FAILED) {
                showConnectError();
            } else if (msg.what == CONNECT_RETRY) {
                // The restart position is the timestamp of the latest frame received.
                restartPlayBack(mCurPlayTime);
            }
        }
    };
    /**
     * Once the export recording finishes, the export text and flag are updated on the UI thread,
     * so the bottom controls can be brought back by tapping.
     */
    public Camera.OnRecordFinishedListener mOnRecordFinishedListener = new Camera.OnRecordFinishedListener() {

        @Override
        public void onRecordFinished() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mCameraRecTextView.setText(R.string.video_export_finished);
                    mIsRecordingProgress = false;
                }
            });
        }
    };

}
