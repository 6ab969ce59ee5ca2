/*
 * Shows the live video of one camera device, with taking snapshots, recording video, toggling
 * audio listening, opening settings and sharing snapshots. onCreate resolves the DeviceInfo from
 * the intent, opens the camera through CameraManager, registers this activity as its IOTC listener
 * and asks for the camera version. onResume attaches the Monitor view and starts the stream after
 * a short delay, and onPause stops it. IOTC callbacks report failures and IO control replies by
 * posting messages to handler, which drives reconnect attempts, the error text and whether the
 * voice button is shown. Leaving always goes through quit(), which saves a last-frame thumbnail on
 * a background thread and returns the device as the result.
 */
package com.dorvania;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.actionbarsherlock.view.MenuItem;
import com.dorvania.base.BaseActivity;
import com.dorvania.bean.DeviceInfo;
import com.dorvania.camera.R;
import com.dorvania.manager.CameraManager;
import com.dorvania.util.AntsUtil;
import com.dorvania.util.DateUtil;
import com.dorvania.widget.CameraMyProgressBar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Monitor;
import com.tutk.IOTC.MyCamera;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;

public class LiveViewActivity extends BaseActivity implements ViewSwitcher.ViewFactory,
		IRegisterIOTCListener, View.OnClickListener, ShareContentCustomizeCallback,
		PlatformActionListener {
	private static final String TAG = "LiveViewActivity";
	
	private static final int STS_CHANGE_CHANNEL_STREAMINFO = 99;
	private static final int STS_SNAPSHOT_SCANED = 98;
	private static final int CONNECT_FAILED = 2001;
	private static final int MaxReConnectTime = 1;
	
	private static final int REQUEST_CODE_ALBUM = 99;
	
	private static final int OPT_MENU_ITEM_ALBUM = Menu.FIRST;
	private static final int OPT_MENU_ITEM_SNAPSHOT = Menu.FIRST + 1;
	private static final int OPT_MENU_ITEM_SUBSTREAM = Menu.FIRST + 2;
	private static final int OPT_MENU_ITEM_AUDIOCTRL = Menu.FIRST + 3;
	private static final int OPT_MENU_ITEM_AUDIO_IN = Menu.FIRST + 4;
	private static final int OPT_MENU_ITEM_AUDIO_OUT = Menu.FIRST + 5;
	private static final int BUILD_VERSION_CODES_ICE_CREAM_SANDWICH = 14;
	private RelativeLayout mCameraView;
	private View mCameraUiOverlay;
	private TextView mCameraTimeTextView;
	private TextView mCameraLiveTextView, mCameraRecTextView;
	private boolean mCameraAudioSupport = false; // 摄像机是否支持音频
	private boolean isRecording = false;
	private int mOnlineNm;
	/**
	 * Created in a field initializer during construction, so it binds to the main thread's looper.
	 * The IOTC callbacks below post here instead of touching views themselves. CONNECT_FAILED
	 * allows MaxReConnectTime automatic retries before the error text is shown. For example, with
	 * the limit of 1 the first failure (count 0) retries and raises the count to 1, and the next
	 * failure shows the error and resets the count to 0.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CONNECT_FAILED:
				if (mRetryConnectTime < MaxReConnectTime) {
					retryConnectingToCamera();
				} else {
					showConnectError();
				}
				break;
			// receiveIOCtrlData posts every IO control reply with its message type as msg.what.
			// Only this type is handled: its data is read as a version string, and AntsUtil
			// decides from it whether the camera has audio.
			case 4630: // 摄像机版本信息应答
				Bundle bundle = msg.getData();
				byte[] data = bundle.getByteArray("data");
				String version = AntsUtil.byteArrayToString(data);
				mCameraAudioSupport = AntsUtil.checkSupportAudio(version.trim());
				// mIsListening can already be true because the voice button toggles the flag even
				// before support is known. Listening therefore starts here once the reply confirms
				// audio.
				if (mCameraAudioSupport && mIsListening) {  //开始时否也监听
					mCamera.startListening(mCamera.getSelectChannel());
				}
				if (mCameraAudioSupport) {
					mVoiceButton.setVisibility(View.VISIBLE);
				} else {
					mVoiceButton.setVisibility(View.GONE);
				}
				break;
			default:
				break;
			}
		}
	};
	private MediaPlayer alarmAudio;
	private ImageView mSettingsButton; // 设置按钮 
	private ImageView mRecordVideoButton;
	private View mLeftButton;// 左边按钮
	private ImageView mVoiceButton;

	private int mSelectedChannel;
	private String mDevUUID, mDevUID;
	private int mRetryConnectTime;
	private int mConnectTryTime;
	private MyCamera mCamera = null;
	private String mConnStatus = "";
	private DeviceInfo mDevice = null;
	private boolean mIsListening = false; // 是否监听声音
	private boolean mIsSpeaking = false; //是否说话
	private Monitor monitor = null;
	private int mVideoWidth;
	private int mVideoHeight;
	private long mVideoBPS;
	private int mVideoFPS;
	private int mFrameCount;
	private int mIncompleteFrameCount;
	private CameraMyProgressBar mCameraMyProgressBar;

	/**
	 * True while the connection error text is shown. It keeps the spinner from coming back on
	 * play-state changes and makes a tap on the progress bar start a new retry.
	 */
	private boolean mStopShowLoading;

	private String mVidePath;

	/**
	 * Set once by quit(). It keeps quit from running twice, which matters because
	 * saveSnapshotInQuitThread can be started only once, and it stops late play events from hiding
	 * the spinner.
	 */
	private boolean mQuitCalled;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyCamera.init();
		ShareSDK.initSDK(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		//设置音量大小
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		monitor = new Monitor(this);
		monitor.setMaxZoom(4.0f);
		setContentView(monitor);
		mCameraView = (RelativeLayout) View.inflate(this, R.layout.live_view, null);
		mCameraMyProgressBar = new CameraMyProgressBar(this ,mCameraView);
		mCameraUiOverlay = mCameraView.findViewById(R.id.cameraUiOverlay);
		mCameraTimeTextView = (TextView) mCameraView.findViewById(R.id.cameraTimeTextView);
		mCameraLiveTextView = (TextView) mCameraView.findViewById(R.id.cameraLiveTextView);
		mCameraRecTextView = (TextView) mCameraView.findViewById(R.id.cameraRecTextView);
		mCameraView.findViewById(R.id.capturePictureButton).setOnClickListener(this);
		mLeftButton = mCameraView.findViewById(R.id.left_button);
		mLeftButton.setOnClickListener(this);
		mRecordVideoButton = (ImageView) mCameraView.findViewById(R.id.recordVideoButton);
		mRecordVideoButton.setOnClickListener(this);
		mSettingsButton = (ImageView) mCameraView.findViewById(R.id.settingsButton);
		mSettingsButton.setOnClickListener(this);
		mVoiceButton = (ImageView) mCameraView.findViewById(R.id.voiceButton);
		mVoiceButton.setOnClickListener(this);
		mVoiceButton.setVisibility(View.GONE);
		alarmAudio = MediaPlayer.create(this, R.raw.kax); //拍照声音
		setListeners();

		// If no DeviceInfo extra is present, none of the camera, listeners or overlay are set up,
		// and only the empty monitor is shown.
		mDevice = (DeviceInfo) this.getIntent().getExtras()
				.getSerializable("deviceInfo");
		if (mDevice != null) {
			//自己的且不公开的设备才显示设置按钮
			if (mDevice.isMy && !mDevice.isPublic) {
				mSettingsButton.setVisibility(View.VISIBLE);
			} else {
				mSettingsButton.setVisibility(View.GONE);
			}
			mDevUID = mDevice.UID;
			mSelectedChannel = mDevice.channelIndex;// 类型
			setTitle(mDevice.nickName);
			// The intent copy is swapped for the entry in AntsApplication.myDeviceList with the
			// same UID, compared ignoring case. The settings-button choice above still used the
			// intent copy's isMy and isPublic values.
			for (DeviceInfo deviceInfo : AntsApplication.myDeviceList) {
				if (mDevUID.equalsIgnoreCase(deviceInfo.UID)) {
					mDevice = deviceInfo;
					break;
				}
			}
			
			// Puts the last saved thumbnail into the monitor before the camera is opened, so
			// something is shown while the stream connects.
			loadLastSnap();

			mCamera = CameraManager.getCamera(mDevice);
			mCamera.registerIOTCListener(this);
			CameraManager.OpenCamera(mCamera);
			mCamera.sendIOCtrl(mCamera.getSelectChannel(),
					4629,
					AVIOCTRLDEFs.SMsgAVIoctrlDeviceVersionReq.parseContent());// 获取摄像机版本信息
			Log.i(TAG, "设备："+mCamera.getUID()+" 流类型"+mSelectedChannel+" 预览");
			// The overlay layout is added on top of the Monitor content view. It must come after
			// setContentView, and it holds every button that is wired up above.
			addContentView(mCameraView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			mCameraMyProgressBar.show();
			Configuration mConfiguration = getResources().getConfiguration();
			int ori = mConfiguration.orientation; // 获取屏幕方向
			if (ori == Configuration.ORIENTATION_LANDSCAPE) {// 横屏
				Log.i(TAG, "选择横屏");
				setupViewInLandscapeLayout();
			} else {// 竖屏
				Log.i(TAG, "选择竖屏");
				setupViewInPortraitLayout();
			}
		}
	}

	private void setListeners() {
		// Tapping the video toggles the whole button overlay between visible and gone.
		monitor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCameraUiOverlay.getVisibility() == View.VISIBLE) {
					mCameraUiOverlay.setVisibility(View.GONE);
				} else {
					mCameraUiOverlay.setVisibility(View.VISIBLE);
				}
				mCameraView.invalidate();
			}
		});
		monitor.setOnPlayStateChangeListener(new Monitor.OnPlayStateChangeListener() {
			@Override
			public void stateChange(boolean isPlaying) {
				// On play the spinner is hidden unless the activity is already quitting. The LIVE
				// label and current time are set only when not recording and the label is not
				// already visible, so a recording keeps its REC label.
				if (isPlaying) {
					if (!mQuitCalled) {
						mCameraMyProgressBar.hide();
					}
					if (!isRecording && mCameraLiveTextView.getVisibility() != View.VISIBLE) {
						mCameraLiveTextView.setVisibility(View.VISIBLE);
						mCameraTimeTextView.setText(DateUtil.formatToNormalStyle(System.currentTimeMillis()));
					}
				} else {
					// Losing playback brings the spinner back, except while the connection error
					// text is shown.
					if (!mStopShowLoading) {
						mCameraMyProgressBar.show();
					}
				}
			}

			@Override
			public void timeChange(long time) {
				mCameraTimeTextView.setText(DateUtil.formatToNormalStyle(time));
			}
		});
		mCameraMyProgressBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks on the progress bar count only in the error state. Clearing the flag
				// first lets the next play-state change show the spinner again.
				if (mStopShowLoading) {
					mStopShowLoading = false;
					retryConnectingToCamera();
				}
			}
		});
	}

	/**
	 * Counts the attempt, then disconnects and reopens the same camera object. The version is
	 * asked for again only while audio support is still unknown or false. The stream, and
	 * listening if it was on, restart on mSelectedChannel.
	 */
	private void retryConnectingToCamera() {
		mRetryConnectTime++;
		mCameraMyProgressBar.show();
		if (mCamera != null) {
			mCamera.disconnect();
			CameraManager.OpenCamera(mCamera);
			if (!mCameraAudioSupport) {
				mCamera.sendIOCtrl(
						mCamera.getSelectChannel(),
						4629,
						AVIOCTRLDEFs.SMsgAVIoctrlDeviceVersionReq
								.parseContent());
			}
			mCamera.startShow(mSelectedChannel);
			if (mIsListening && mCameraAudioSupport) {
				mCamera.startListening(mSelectedChannel);
			}
		}
	}

	/**
	 * Uses the saved last-device snapshot file if it exists, else the bundled camera_thumbnail
	 * drawable. If the load fails, the drawable is decoded directly, so the monitor always gets
	 * some frame.
	 */
	private void loadLastSnap() {
		String pictureFilePath = mDevice.getLastDeviceSnapPath();
		
		File file = new File(pictureFilePath);
		String uri = "drawable://" + R.drawable.camera_thumbnail;
		if (file.exists()) {
			uri = "file://" + pictureFilePath;
		}
		ImageLoader imageLoader = ImageLoader.getInstance();
		
		imageLoader.loadImage(uri, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {

			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				monitor.setLastFrame(((BitmapDrawable)getResources().getDrawable(R.drawable.camera_thumbnail)).getBitmap());
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				monitor.setLastFrame(loadedImage);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {

			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			quit();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * As in receiveErrorState and receiveSessionInfo, any negative result is turned into a
	 * CONNECT_FAILED message and handled on the handler's thread.
	 */
	@Override
	public void receiveChannelInfo(final Camera camera, int sessionChannel,
			int resultCode) {
		Log.i(TAG, "receiveChannelInfo,channel:" + sessionChannel + ",ret:" + resultCode);
		if (resultCode < 0) {
			handler.sendEmptyMessage(CONNECT_FAILED);
		}
	}

	@Override
	public void receiveFrameData(final Camera camera, int sessionChannel, Bitmap bmp, long timestamp) {
		// Frames from other cameras or channels are ignored. Only the cached video size is
		// updated, and only when it differs from the last frame's size.
		if (this.mCamera == camera) {
			if (sessionChannel == mSelectedChannel) {
				if ((bmp.getWidth() != mVideoWidth || bmp.getHeight() != mVideoHeight)) {
					mVideoWidth = bmp.getWidth();
					mVideoHeight = bmp.getHeight();
				}
			}
		}
	}

	@Override
	public void receiveErrorState(Camera camera, int sessionChannel, int errorType) {
		if (errorType < 0) {
			handler.sendEmptyMessage(CONNECT_FAILED);
		}
	}

	/**
	 * Shows the failure text on the progress bar and resets the retry count, so a tap on the bar
	 * starts a fresh round of MaxReConnectTime automatic retries.
	 */
	private void showConnectError() {
		mCameraMyProgressBar.showText(getString(R.string.failed_to_connecting));
		mStopShowLoading = true;
		mRetryConnectTime = 0;
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
		Log.d("receiveSessionInfo", resultCode + "");
		if (resultCode < 0) {
			handler.sendEmptyMessage(CONNECT_FAILED);
		}

	}

	@Override
	public void receiveIOCtrlData(final Camera camera, int sessionChannel, int avIOCtrlMsgType, byte[] data) {
		// Each reply from this camera is copied into a Bundle and handed to handler, keyed by its
		// message type.
		if (this.mCamera == camera) {
			Bundle bundle = new Bundle();
			bundle.putInt("sessionChannel", sessionChannel);
			bundle.putByteArray("data", data);
			Message msg = new Message();
			msg.what = avIOCtrlMsgType;
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}


	@Override
	public View makeView() {
		return null;
	}

	/**
	 * Adds the file's absolute path to the external images table of MediaStore as a JPEG, so
	 * galleries can list it.
	 */
	private void addImageGallery(File file) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	/**
	 * Builds "IMG_" plus year, month, day, "_", hour, minute, second and ".jpg", padding each
	 * field under 10 with a leading zero. For example, month 3, day 7 and 9:05:02 give
	 * "0307_090502". The month is taken from Calendar plus one because Calendar months start at 0.
	 */
	private static String getImageFileNameWithTime() {
		Calendar mCalendar = Calendar.getInstance();
		int mYear = mCalendar.get(Calendar.YEAR);
		int mMonth = mCalendar.get(Calendar.MONTH) + 1;
		int mDay = mCalendar.get(Calendar.DAY_OF_MONTH);
		int mHour = mCalendar.get(Calendar.HOUR_OF_DAY);
		int mMin = mCalendar.get(Calendar.MINUTE);
		int mSecond = mCalendar.get(Calendar.SECOND);
		int mMinSecond = mCalendar.get(Calendar.MILLISECOND);
		StringBuffer mstringBuffer = new StringBuffer();
		mstringBuffer.append("IMG_");
		mstringBuffer.append(mYear);
		if (mMonth < 10)
			mstringBuffer.append('0');
		mstringBuffer.append(mMonth);
		if (mDay < 10) {
			mstringBuffer.append('0');
		}
		mstringBuffer.append(mDay);
		mstringBuffer.append('_');
		if (mHour < 10) {
			mstringBuffer.append('0');
		}
		mstringBuffer.append(mHour);
		if (mMin < 10) {
			mstringBuffer.append('0');
		}
		mstringBuffer.append(mMin);
		if (mSecond < 10) {
			mstringBuffer.append('0');
		}
		mstringBuffer.append(mSecond);
		mstringBuffer.append(".jpg");
		return mstringBuffer.toString();
	}

	private void quit() {
		// Leaving is refused while a recording is in progress, so the user must stop it first.
		// This covers back, home and the left button alike.
		if (isRecording) {
			getHelper().showMessage(R.string.in_recording);
		} else {
			if (!mQuitCalled) {
				mQuitCalled = true;
				if (monitor != null) {
					monitor.deattachCamera();
				}
				if (mCamera != null) {
					// Records the audio mode for the camera object, which outlives this activity
					// through CameraManager: 2 if speaking, else 0.
					mCamera.LastAudioMode = 1;
					if (mIsSpeaking) {
						mCamera.LastAudioMode = 2;
					} else {
						mCamera.LastAudioMode = 0;
					}
				}
				// The thumbnail thread takes a snapshot from mCamera and runs on after finish().
				// onDestroy may disconnect the camera while it works, and a SecurityException
				// there is swallowed.
				if (mCamera != null && mSelectedChannel >= 0) {
					saveSnapshotInQuitThread.start();
				}

				// The caller receives the list-resolved DeviceInfo, not the intent's copy.
				Bundle mBundle = new Bundle();
				mBundle.putSerializable("deviceInfo", mDevice);
				Intent mIntent = new Intent();
				mIntent.putExtras(mBundle);
				setResult(RESULT_OK, mIntent);

				finish();
			}
		}
	}

	/**
	 * False when the bitmap is recycled or the file cannot be written.
	 */
	private boolean saveImage(String filepath, Bitmap bmp) {
		if (bmp.isRecycled()) {
			return false;
		}
		File file = new File(filepath);
		// A failure to create the file is ignored here, because opening the stream below fails and
		// returns false if the file really cannot be written.
		try {
			file.createNewFile();
		} catch (IOException e) {
		}
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		// Writes a lossless PNG at quality 100. Any flush or close failure after that also makes
		// the result false.
		boolean saved = bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
		try {
			fOut.flush();
		} catch (IOException e) {
			e.printStackTrace();
			saved = false;
		}
		try {
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
			saved = false;
		}
		return saved;
	}

	private void setupViewInLandscapeLayout() {
		// Landscape keeps the screen on, goes full screen and hides the action bar. The left
		// button is shown because the action bar's home button is no longer there to leave by.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getSupportActionBar().hide();
		mLeftButton.setVisibility(View.VISIBLE);
	}

	private void setupViewInPortraitLayout() {
		// Portrait also keeps the screen on, but shows the action bar again and hides the left
		// button, since home in onOptionsItemSelected already calls quit.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getSupportActionBar().show();
		mLeftButton.setVisibility(View.GONE);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.i(TAG, "onConfigurationChanged");
		// The orientation is read from the current resources, which hold the new configuration by
		// this point, and picks the same layout setup as onCreate.
		Configuration mConfiguration = this.getResources().getConfiguration();
		int ori = mConfiguration.orientation; // 获取屏幕方向
		if (ori == Configuration.ORIENTATION_LANDSCAPE) {
			Log.i(TAG, "选择横屏");
			setupViewInLandscapeLayout();
		} else {
			Log.i(TAG, "选择竖屏");
			setupViewInPortraitLayout();
		}
	}

	@Override
	public void onBackPressed() {
		quit();
	}

	@Override
	protected void onPause() {
		Log.i(TAG, ">>>>>>>>>>>>>>>>>>>onPause");
		super.onPause();
		// Stops video and audio on every pause. onResume restarts them, including listening only
		// if the user had it on and the camera supports audio.
		if (mCamera != null) {
			Log.i(TAG, ">>>>>>>>>>>>>>>>>>>onPause...........");
			mCamera.stopShow(mSelectedChannel);
			mCamera.stopListening(mSelectedChannel);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The 500 ms delay gives the window time to lay out before the monitor attaches. It runs
		// on a Handler bound to the main thread. mCamera can be null if there was no device extra,
		// and attachCamera then receives null.
		new Handler().postDelayed(new Runnable(){
			public void run() {
				if (monitor != null) {
					monitor.attachCamera(mCamera, mSelectedChannel);
				}
				if (mCamera != null) {
					if (mIsListening && mCameraAudioSupport) {
						mCamera.startListening(mSelectedChannel);
					}
					mCamera.startShow(mSelectedChannel);
				}
            }
		}, 500);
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
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.left_button:
				// Like back and home, this leaves through quit().
				quit();
				break;
			case R.id.capturePictureButton: {
				doCapturePicture();
				break;
			}
			case R.id.recordVideoButton:
				// Recording is refused while the spinner shows, because there is no stream yet.
				// isRecording is set before startRecord and rolled back if no path came back,
				// which leaves the button and labels unchanged.
				if (!isRecording) {
					if(mCameraMyProgressBar.isShowing()){
						getHelper().showMessage(R.string.video_is_loading_wait_record);
						return ;
					}
					isRecording = true;
					mVidePath = startRecord();
					if (mVidePath == null) {
						isRecording = false;
						break;
					}
					mRecordVideoButton.setImageResource(R.drawable.recording_on);
					mCameraRecTextView.setVisibility(View.VISIBLE);
					mCameraLiveTextView.setVisibility(View.GONE);
				} else {
					// Stopping swaps the icon back and shows LIVE again. stopRecord uses the path
					// saved when recording began.
					isRecording = false;
					stopRecord();
					mRecordVideoButton.setImageResource(R.drawable.recording_off);
					mCameraRecTextView.setVisibility(View.GONE);
					mCameraLiveTextView.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.voiceButton:
				if (mCameraMyProgressBar.isShowing()) {
					getHelper().showMessage(R.string.video_is_loading_please_wait);
					return ;
				}
				// The flag flips even when audio is not supported, and in that case the icon is
				// not changed. The camera only starts listening if the version reply reported
				// audio.
				mIsListening = !mIsListening;
				if (!mIsListening) {
					mCamera.stopListening(mCamera.getSelectChannel());
					mVoiceButton.setImageResource(R.drawable.audio_off);
				} else if (mCameraAudioSupport) {
					mCamera.startListening(mCamera.getSelectChannel());
					mVoiceButton.setImageResource(R.drawable.audio_on);
				}
				break;
			case R.id.settingsButton:
				// The camera is handed to settings with ShouldCloseCamera false, so the stream
				// here can go on after returning.
				Intent intent = new Intent(this, CameraSettingActivity.class);
				intent.putExtra("device", mDevice);
				intent.putExtra("ShouldCloseCamera", false); // 不需要关闭摄像机
				startActivity(intent);
				break;
			default:
				break;
		}
	
	}

	private Intent getShareIntent(String filePath) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/*");
		Uri uri = Uri.parse(filePath);
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		return shareIntent;
	}

	/**
	 * Returns the path of the new video file, or null if the SD card is not usable or startRecord
	 * throws. Files go in .ants/home/video/ under a folder named after the device UID, and both
	 * folders are created as needed.
	 */
	private String startRecord() {
		String vidpath = null;
		if (getHelper().isSDCardValid()) {
			// 取得sdcard文件路径
			File path = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/.ants/home/video/");

			// 文件路径不存在时，自动创建路径
			if (!path.exists()) {
				path.mkdirs();
			}

			File pathd = new File(path.getAbsolutePath() + "/" + mDevUID);
			if (!pathd.exists()) {
				pathd.mkdirs();
			}
			try {
				vidpath = pathd.getAbsoluteFile() + "/" + AntsUtil.getVedioFileNameWithTime();
				mCamera.startRecord(mCamera.getSelectChannel(), vidpath);
			} catch (Exception e) {
				e.printStackTrace();
				vidpath = null;
			}
		}
		return vidpath;
	}

	private void stopRecord() {
		// After stopping, the path is shown to the user and the media scanner is asked to index
		// the file.
		mCamera.stopRecord(mCamera.getSelectChannel());
		Uri uri = Uri.parse("file://" + mVidePath);
		getHelper().showMessage(uri.getPath());
		sendBroadcast(new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
	}
	
	private void doCapturePicture() {
		// Nothing happens unless the selected channel is connected. Snapshots go in
		// .ants/home/snapshot/ under a folder for the device UID, and both folders are created
		// first.
		if (mCamera == null || mCamera.isChannelConnected(mSelectedChannel) == false) {
			return;
		}
		if (!getHelper().isSDCardValid()) {
			getHelper().showMessage(R.string.tips_no_sdcard);
			return;
		}
		File pathc = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.ants/home/snapshot/");
		File effectiveFile = null;	
		String prepath = pathc.getAbsolutePath() + "/";
			// 取得sdcard文件路径

			File pathd = new File(prepath);
			effectiveFile = new File(pathd.getAbsolutePath() + "/"
					+ mDevUID);

			// 文件路径不存在时，自动创建路径
			if (!pathc.exists()) {
				pathc.mkdirs();
			}

			if (!effectiveFile.exists()) {
				effectiveFile.mkdirs();
			}
		try{
			String fileName = effectiveFile.getAbsoluteFile() + "/" + getImageFileNameWithTime();
			if (mCamera != null) {
				// The shutter sound is rewound and played before the frame is grabbed, so it plays
				// even when the snapshot or save fails.
				alarmAudio.seekTo(0);
				alarmAudio.start();
				Bitmap bitmap = mCamera.Snapshot(mSelectedChannel);
				
				// Only a saved file is indexed and offered for sharing. This activity is passed as
				// both the customize callback (onShare) and the result listener (onComplete and
				// onError).
				if (bitmap != null && saveImage(fileName, bitmap)) {
					Uri uri = Uri.parse("file://" + fileName);
					sendBroadcast(new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
					getHelper().shareImage(uri.getPath(), this, this);
				}
			}
		}catch(SecurityException e){
			getHelper().showMessage(R.string.tips_snapshot_failed );
		}
	}

	@Override
	protected void onDestroy() {
		if (mCamera != null)  {
			// The listener is unregistered before disconnecting, so no IOTC callback reaches this
			// activity once it is destroyed.
			mCamera.unregisterIOTCListener(this);
			mCamera.disconnect();
		}
		if (alarmAudio != null) {
			alarmAudio.stop();
			alarmAudio.release();
		}
		ShareSDK.stopSDK(this);
		
		super.onDestroy();
	}

	@Override
	public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
		int id = platform.getId();
		// For this one platform id, the shared text is cleared before sending.
		if (id == 7) {
			paramsToShare.text = "";
		}
	}
	
	// 退出时保存最后一帧作为设备缩略图
	private Thread saveSnapshotInQuitThread = new Thread() {
		// Saves the current frame as <UID>.jpg in .ants/home/device_last_snapshot/, overwriting
		// the previous one. loadLastSnap may read it on the next visit, if getLastDeviceSnapPath
		// points to the same file. No SD card or no frame leaves the old file in place.
		public void run() {
			if(getHelper().isSDCardValid()) {
				File sdCardDir = Environment.getExternalStorageDirectory();//SDCard
		    	String pathname = sdCardDir.getAbsolutePath() + "/.ants/home/device_last_snapshot/";
		    	String Filepath = "";
		    	File file = new File(pathname);
		    	if(!file.exists())file.mkdirs();
		
		    	try{
					Filepath = file.getAbsoluteFile() + "/" +  mDevUID + ".jpg";
					Bitmap bitmap = mCamera.Snapshot(mSelectedChannel);
					if (bitmap != null) {
						saveImage(Filepath, bitmap);
					}
		    	}catch(SecurityException e){
		    		
		    	}
			}
		}
	};

	@Override
	public void onCancel(Platform platform, int action) {

	}

	@Override
	public void onComplete(final Platform platform, int action,
			HashMap<String, Object> data) {

		// Share results may come from another thread, so the message is shown through
		// runOnUiThread. A success message is shown only for platform ids 1, 2 and 3.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (platform.getId() == 1 || platform.getId() == 2 || platform.getId() == 3) {
					getHelper().showMessage(R.string.share_success);
				}
			}
		});
	}

	@Override
	public void onError(final Platform platform, final int action, Throwable throwable) {
		throwable.printStackTrace();
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A failed share on platform id 3 is reported to the user as success.
				if (action == Platform.ACTION_SHARE && platform.getId() == 3) {
					getHelper().showMessage(R.string.share_success);
				} else {
					getHelper().showMessage(R.string.share_faild);
				}
			}
		});

	}

}
