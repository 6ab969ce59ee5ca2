/*
 * Drives the "more" settings screen: onCreateView points every row at onClick, which dispatches by
 * view id to device setup, QR scanning, app update, sharing and logout. A QR scan returns through
 * onActivityResult and continues to AddDeviceActivity with the scanned code as a device UID.
 * Sharing the app first writes the launcher icon to external storage on a background thread, then
 * hands the text and image to ShareSDK with this fragment as the callback. ShareSDK is started in
 * onCreate and stopped in onDestroy. The progress bar is created in onActivityCreated and is shown
 * or dismissed by the share task and the share callbacks.
 */
package com.dorvania.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.dorvania.AboutActivity;
import com.dorvania.AddDeviceActivity;
import com.dorvania.AntsApplication;
import com.dorvania.CameraInitSettingActivity;
import com.dorvania.CameraUpgradeActivity;
import com.dorvania.CameraWifiSettingActivity;
import com.dorvania.DeviceListActivity;
import com.dorvania.SnsBindActivity;
import com.dorvania.UmengAppListActivity;
import com.dorvania.WelcomeActivity;
import com.dorvania.WelcomeGuideActivity;
import com.dorvania.base.BaseContentFragment;
import com.dorvania.bean.DeviceSearchResult;
import com.dorvania.camera.R;
import com.dorvania.db.DatabaseManager;
import com.dorvania.manager.UserManager;
import com.dorvania.util.ShowDialogCallback;
import com.dorvania.widget.MyProgressBar;
import com.google.zxing.CaptureActivity;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

public class MoreFragment extends BaseContentFragment implements View.OnClickListener, PlatformActionListener, ShareContentCustomizeCallback
{
	/**
	 * File name for the cached share image under the external-storage temp directory; once the
	 * file exists it is reused and never rewritten.
	 */
	protected static final String TEMP_FILE_NAME = "logo.jpg";
	private MyProgressBar mProgressBar;
	/**
	 * Request code that onActivityResult checks to recognise the QR scanner's answer.
	 */
	private static final int CAMERA_SCAN_REQUEST = 101;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.menu_more);
		// Started here and stopped in onDestroy, so the SDK stays active only while this fragment
		// exists.
		ShareSDK.initSDK(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = View.inflate(getActivity(), R.layout.more, null);
		v.findViewById(R.id.btnLogout).setOnClickListener(this);
		v.findViewById(R.id.rlAccountSetting).setOnClickListener(this);
		v.findViewById(R.id.rlInitSetting).setOnClickListener(this);
		v.findViewById(R.id.rlAutoFirstWifiSetting).setOnClickListener(this);
		v.findViewById(R.id.rlAbout).setOnClickListener(this);
		v.findViewById(R.id.rlUserFeekback).setOnClickListener(this);
		v.findViewById(R.id.rlVersionUpdate).setOnClickListener(this);
		v.findViewById(R.id.rlAppRecommend).setOnClickListener(this);
		v.findViewById(R.id.rlAppIntroduce).setOnClickListener(this);
		v.findViewById(R.id.rlCameraUpgrade).setOnClickListener(this);
		v.findViewById(R.id.rlAddDeviceByScan).setOnClickListener(this);
		v.findViewById(R.id.rlAddDeviceByWifi).setOnClickListener(this);
		v.findViewById(R.id.rlAppUpgrade).setOnClickListener(this);
		// Guests do not see the logout button; every other row stays clickable.
		if(!UserManager.getInstance().getUser().isLogin())
		{
			v.findViewById(R.id.btnLogout).setVisibility(View.GONE);
		}
		v.findViewById(R.id.rlAppRecommendToUser).setOnClickListener(this);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Created after the view exists; the share task and share callbacks assume this has
		// already run.
		mProgressBar = new MyProgressBar(getActivity());
	}

	

	/**
	 * Opens the Wi-Fi setup screen directly, without the access-point check that
	 * doFirstWifiSetting performs.
	 */
	private void doAutoFirstWifiSetting()
	{
		Intent intent = new Intent(getActivity(), CameraWifiSettingActivity.class);
		startActivity(intent);

	}

	/**
	 * If the phone is not on the camera's access point, a prompt is shown and confirming it opens
	 * the helper's Wi-Fi settings intent; otherwise the camera init screen opens.
	 */
	private void doCameraSetting()
	{
		if (!getHelper().isConnectedToMyAp())
		{
			getHelper().showDialog(getString(R.string.prompt), getString(R.string.please_select_my_ap_first), new ShowDialogCallback()
			{
				@Override
				public void callback(boolean state)
				{
					if (state)
					{
						startActivity(getHelper().getWifiSettingIntent());
					}
				}
			});
		}
		else
		{
			Intent intent = new Intent(getActivity(), CameraInitSettingActivity.class);
			startActivity(intent);
		}
	}

	
	/**
	 * Same check and flow as doCameraSetting; this is the variant the init-setting row calls.
	 */
	private void doFirstWifiSetting()
	{
		if (!getHelper().isConnectedToMyAp())
		{
			getHelper().showDialog(getString(R.string.prompt), getString(R.string.please_select_my_ap_first), new ShowDialogCallback()
			{
				@Override
				public void callback(boolean state)
				{
					if (state)
					{
						startActivity(getHelper().getWifiSettingIntent());
					}
				}
			});
		}
		else
		{
			Intent intent = new Intent(getActivity(), CameraInitSettingActivity.class);
			startActivity(intent);
		}
	}

	@Override
	public void onClick(View v)
	{
		Intent intent;
		switch (v.getId())
		{
		case R.id.rlCameraUpgrade:
			intent = new Intent(getActivity(), CameraUpgradeActivity.class);
			startActivity(intent);
			break;
		case R.id.rlAccountSetting:
			intent = new Intent(getActivity(), SnsBindActivity.class);
			startActivity(intent);
			break;
		case R.id.rlAddDeviceByScan:
			intent = new Intent(getActivity(), CaptureActivity.class);
			// The scanner's answer comes back to onActivityResult under CAMERA_SCAN_REQUEST.
			startActivityForResult(intent, CAMERA_SCAN_REQUEST);
			break;
		case R.id.rlAddDeviceByWifi:
			intent = new Intent(getActivity(), DeviceListActivity.class);
			// Opens the device list with the integer extra "searchType" set to 0.
			intent.putExtra("searchType", 0);
			startActivity(intent);
			break;
		case R.id.rlAutoFirstWifiSetting:
			doAutoFirstWifiSetting();
			break;
		case R.id.rlInitSetting:
			doFirstWifiSetting();
			break;
		case R.id.rlAppRecommend:
			intent = new Intent(getActivity(), UmengAppListActivity.class);
			startActivity(intent);
			break;
		case R.id.rlAppIntroduce:
			intent = new Intent(getActivity(), WelcomeGuideActivity.class);
			intent.putExtra("is_introduce", true);
			startActivity(intent);
			break;
		case R.id.rlAppUpgrade:
			// The listener is registered before forceUpdate so the answer to this check reaches
			// it.
			setupUpdateListener();
			UmengUpdateAgent.forceUpdate(getActivity());
			break;
		case R.id.rlAppRecommendToUser:
			doRecommendAppToUser();
			break;
		case R.id.rlAbout:
			intent = new Intent(getActivity(), AboutActivity.class);
			startActivity(intent);
			break;
		case R.id.btnLogout:
			doLogout();
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled scans and answers to other request codes are ignored.
		if (requestCode == CAMERA_SCAN_REQUEST && resultCode == Activity.RESULT_OK)
		{
			// The scanned text becomes the UID of a new search result, which is passed on as the
			// "searchResult" extra.
			String code = data.getStringExtra("code");
			DeviceSearchResult result = new DeviceSearchResult();
			result.UID = code;
			Intent intent = new Intent(getActivity(), AddDeviceActivity.class);
			intent.putExtra("searchResult", result);
			startActivity(intent);
		}
	}

	private void doRecommendAppToUser()
	{
		// The progress bar is shown on the UI thread, the icon file is prepared in the background,
		// and the share dialog opens in onPostExecute.
		new AsyncTask<Void, Void, Boolean>()
		{

			@Override
			protected void onPreExecute()
			{
				mProgressBar.show();
			}

			@Override
			protected Boolean doInBackground(Void... params)
			{
				File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.ants/home/temp/");
				if (!dir.exists())
					dir.mkdirs();
				String imagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.ants/home/temp/" + TEMP_FILE_NAME;
				File image = new File(imagePath);
				// An existing icon file counts as success, so the icon is encoded only the first
				// time.
				if (image.exists())
				{
					return true;
				}
				try
				{
					FileOutputStream os = new FileOutputStream(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.ants/home/temp/" + TEMP_FILE_NAME);
					Drawable drawable = getResources().getDrawable(R.drawable.ic_launcher);
					// The launcher icon is written as full-quality PNG; a failed cast or write
					// error is caught below and yields false.
					Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
					os.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
					return false;
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean ok)
			{
				mProgressBar.dismiss();
				String imagePath = null;
				// When preparation failed the image path stays null, so the share goes ahead
				// without an image.
				if (ok)
				{
					imagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.ants/home/temp/" + TEMP_FILE_NAME;
				}
				String downUrl = "http://downloads.example/down/down.html";
				String title = getString(R.string.recommend_to_user_title);
				String message = getString(R.string.recommend_to_user_message) + downUrl;
				// This fragment is passed twice: as the action listener that receives onComplete,
				// onError and onCancel, and as the customizer that receives onShare.
				getHelper().shareAppToFriend(title, message, downUrl, imagePath, MoreFragment.this, MoreFragment.this);
			}

		}.execute();
	}

	

	private void setupUpdateListener()
	{
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener()
		{
			@Override
			public void onUpdateReturned(int updateStatus, UpdateResponse res)
			{
				// Only status 1 produces a message; every other status is ignored here.
				switch (updateStatus)
				{
				case 1: // has no update
					Toast.makeText(getActivity(), "没有更新", Toast.LENGTH_SHORT).show();
					break;
				}
			}
		});
	}

	private void doLogout()
	{
		getHelper().showDialog(getString(R.string.prompt), getString(R.string.sure_to_logout), new ShowDialogCallback()
		{
			@Override
			public void callback(boolean state)
			{
				if (state)
				{
					// After confirmation the user is logged out and cleared, then the in-memory
					// device list and the stored devices are removed before leaving the screen.
					UserManager.getInstance().getUser().logout();
					UserManager.getInstance().setUser(null);
					AntsApplication.myDeviceList.clear();
					DatabaseManager dbManager = new DatabaseManager(getActivity());
					dbManager.removeAllDevice();
					// finish does not detach the fragment at once, so getActivity still supplies
					// the context for the welcome intent.
					getActivity().finish();
					Intent intent = new Intent(getActivity(), WelcomeActivity.class);
					startActivity(intent);
				}
			}
		});
	}

	@Override
	public void onCancel(Platform platform, int action)
	{
		// Posted to the UI thread because the progress bar is a view and must be touched there.
		// The answer may come after the user has left this screen.
		if (getActivity() == null)
			return;
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mProgressBar.dismiss();
			}
		});
	}

	@Override
	public void onComplete(final Platform platform, int action, HashMap<String, Object> data)
	{
		// Runs only while attached.
		if (getActivity() == null)
			return;
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mProgressBar.dismiss();
				// A success message appears only for platform ids 1, 2 and 3, the same ids for
				// which onShare showed the progress bar.
				if (platform.getId() == 1 || platform.getId() == 2 || platform.getId() == 3)
					getHelper().showMessage(R.string.op_success);
			}
		});

	}

	@Override
	public void onError(final Platform platform, int action, Throwable throwable)
	{
		if (getActivity() == null)
			return;
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mProgressBar.dismiss();
				// A failure message appears only for those same three platform ids; other
				// platforms fail silently.
				if (platform.getId() == 1 || platform.getId() == 2 || platform.getId() == 3)
					getHelper().showMessage(R.string.op_failed);
			}
		});
	}

	@Override
	public void onShare(Platform platform, Platform.ShareParams paramsToShare)
	{
		// The progress bar is shown only for these ids, while the completion, error and cancel
		// callbacks dismiss it for every platform.
		if (platform.getId() == 1 || platform.getId() == 2 || platform.getId() == 3)
			mProgressBar.show();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Any exception from stopping the SDK is discarded so the fragment's destruction still
		// completes.
		try
		{
			ShareSDK.stopSDK(getActivity());
		}
		catch (Exception e)
		{
		}
	}
}
