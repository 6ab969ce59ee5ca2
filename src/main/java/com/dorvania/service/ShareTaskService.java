/*
 * Works through CutTaskManager's queued clip tasks one at a time on a worker thread. For each task
 * it finds the device, opens its camera and asks it to play back its recording from the task's
 * start minute. Camera replies arrive in receiveIOCtrlData and go to the handler. A playback-start
 * reply makes the handler open the playback channel and record it to a file named by the task id
 * for ten seconds, after which stopRecordRunnable stops playback. Every path ends in
 * notifyEndRecord, which wakes the worker for the next task; an empty queue stops the service.
 */
package com.dorvania.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.dorvania.AntsApplication;
import com.dorvania.bean.DeviceInfo;
import com.dorvania.manager.CameraManager;
import com.dorvania.util.ActivityHelper;
import com.dorvania.util.DateUtil;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.MyCamera;
import com.tutk.IOTC.Packet;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * 视频剪辑任务
 */
public class ShareTaskService extends Service implements IRegisterIOTCListener{
	
	/**
	 * Playback channel from the camera's start reply; only values 0 to 31 are stored.
	 */
	private int mPlaybackChannel;
	private MyCamera mCamera;
	private CutTaskManager.CutTask mCurTask;
	private ActivityHelper mhelper;
	private AVIOCTRLDEFs.STimeDay mEvtTime;
	/**
	 * Monitor shared by the worker thread and notifyEndRecord; it guards mRecordEnded and is the
	 * object the worker waits on.
	 */
	public static Object REC = new Object();
	/** Set under REC when a task's recording ends, so an end signalled before the wait is kept. */
	private boolean mRecordEnded;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mhelper = new ActivityHelper(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With no queued task the service stops at once instead of starting the worker.
		if(CutTaskManager.hasTask()){
			startCutTask();
		}else{
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * 开始剪辑任务
	 */
	private void startCutTask(){
		new Thread(){
			public void run() {
				super.run();
				//按顺序处理录制任务
				do{
					CutTaskManager.CutTask task = CutTaskManager.getTask();
					// Cleared before doRecord, because doRecord can signal the end synchronously
					// when the device is not found.
					synchronized(REC){
						mRecordEnded = false;
					}
					doRecord(task);		//现在就只按顺序比较笨，未考虑多设备情况
					synchronized(REC){	//等待录制结束
						try {
							// The loop repeats the wait on a wakeup without the flag set; an
							// interrupt abandons the wait and the loop moves on to the next task.
							while(!mRecordEnded)
								REC.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}while(!CutTaskManager.isEmpty());
				// Reached only after a task has ended and the queue is empty.
				stopSelf();		//结束服务
			}
		}.start();
	}
	
	
	/**
	 * 任务录制
	 */
	private void doRecord(CutTaskManager.CutTask task){
		DeviceInfo device = findDeviceInfo(task.UID);
		if(device == null){			//无效的任务
			notifyEndRecord();
			return;
		}
		mCamera = CameraManager.getCamera(device);
		// Registration routes this camera's replies to receiveIOCtrlData, which passes on only
		// replies from mCamera.
		mCamera.registerIOTCListener(this);
		CameraManager.OpenCamera(mCamera);
		// Set before any reply can need it, since the handler builds the file path from mCurTask.
		mCurTask = task;
		
		// The start time is split into GMT fields with a 1-based month and seconds forced to 0;
		// e.g. startTime 90061000 ms gives 1970-01-02 01:01:00 with day of week 6.
		Calendar c = new GregorianCalendar(TimeZone.getTimeZone("gmt"));
		c.setTimeInMillis(task.startTime);
		mEvtTime = new AVIOCTRLDEFs.STimeDay(AVIOCTRLDEFs.STimeDay.parseContent(
			c.get(Calendar.YEAR),
			c.get(Calendar.MONTH) + 1,
			c.get(Calendar.DAY_OF_MONTH),
			c.get(Calendar.DAY_OF_WEEK),
			c.get(Calendar.HOUR_OF_DAY),
			c.get(Calendar.MINUTE),
			0
		));
		
		Log.d("evtTime", DateUtil.formatToNormalStyle(mEvtTime.getTimeInMillis()));
		
		// 请求开始录像回放
		mCamera.sendIOCtrl(mCamera.getSelectChannel(), AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL, 
				AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent( mCamera.getSelectChannel(), 
														AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START,
														0,
														mEvtTime.toByteArray()));
	}
	
	/**
	 * Created with the service, so it runs on that thread's looper; it reads the raw reply payload
	 * stored under data by receiveIOCtrlData.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			
			Bundle bd = msg.getData();
			byte[] data = bd.getByteArray("data");
			
			switch (msg.what) {
				case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_RESP:
					// The reply payload holds the command in bytes 0 to 3 and the channel in bytes
					// 4 to 7, both little-endian.
					int command 		= Packet.byteArrayToInt_Little(data, 0);
					int dataChannel 	= Packet.byteArrayToInt_Little(data, 4);
					
					switch(command){
					case AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START: // 录像回放开始
						// A channel outside 0 to 31 is ignored and no recording starts.
						if(dataChannel<0 || dataChannel>31){
							break;
						}
						mPlaybackChannel = dataChannel;
						if (mCamera != null) {
							mCamera.start(mPlaybackChannel, mCamera.getAccount(), mCamera.getPassword());
							
							String filePath = getFilePath(mCurTask);
							if(filePath != null){
								mCamera.startRecord(mPlaybackChannel, filePath);
								// The clip length is fixed at 10000 ms; the stop runs later on
								// this same handler.
								handler.postDelayed(stopRecordRunnable, 10000);
							}else{
								notifyEndRecord();		//创建文件失败
							}
						}
						break;
					}
					break;
			}
		}
	}; 
	
	private Runnable stopRecordRunnable = new Runnable(){
		public void run() {
			if(mCamera != null && mPlaybackChannel >= 0){
				// The stop request repeats the task's start time from mEvtTime, then local
				// recording and the playback channel are closed.
				mCamera.sendIOCtrl(mCamera.getSelectChannel(), AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL, 
						AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent( mCamera.getSelectChannel(), 
																AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_STOP,
																0,
																mEvtTime.toByteArray()));
				mCamera.stopRecord(mPlaybackChannel);
				mCamera.stop(mPlaybackChannel);
			}
			
			//通知录制结束
			notifyEndRecord();
		}
	};
	
	/**
	 * 通知下载任务的录制结束
	 */
	private void notifyEndRecord(){
		// notify wakes the one worker waiting on REC; setting the flag first keeps the signal if
		// the worker is not waiting yet.
		synchronized(REC){
			mRecordEnded = true;
			REC.notify();
		}
	}
	
	/**
	 * 查找DeviceInfo
	 */
	private DeviceInfo findDeviceInfo(String UID){
		// Linear search of the application's device list by exact UID; the first match wins, none
		// gives null.
		Iterator<DeviceInfo> iterator = AntsApplication.myDeviceList.iterator();
		while(iterator.hasNext()){
			DeviceInfo deviceInfo = iterator.next();
			if(UID.equals(deviceInfo.UID)){
				return deviceInfo;
			}
		}
		return null;
	}

	/**
	 * Returns a path named by the task id inside video/cuttask under external storage, or null
	 * when no usable SD card is reported, which makes the handler end the task.
	 */
	private String getFilePath(CutTaskManager.CutTask task){
		String path = null;
		if(mhelper.isSDCardValid()){
			File videoFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/.ants/home/video/");
			File file = new File(videoFolder.getAbsolutePath()+"/"+"cuttask");
			if(!videoFolder.exists()){
				videoFolder.mkdirs();
			}
			
			if(!file.exists()){
				// The cuttask entry is made as a directory; the recording path is one level below
				// it.
				file.mkdirs();
			}
			
			try{
				path = file.getAbsoluteFile()+"/"+task.id;
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return path;
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering stops this service from receiving the camera's replies after it is
		// destroyed.
		if (mCamera != null) {
			mCamera.unregisterIOTCListener(this);
		}
	}
	
	@Override
	public void receiveChannelInfo(Camera camera, int channel, int code) {
		
	}
	
	@Override
	public void receiveFrameData(Camera camera, int channel, Bitmap bitmap, long timestamp) {
		
	}
	
	@Override
	public void receiveErrorState(Camera camera, int channel, int type) {
		
	}
	
	@Override
	public void receiveIOCtrlData(Camera camera, int channel, int type, byte[] data) {
		//根据type处理消息，获得相应的请求结果
		Bundle bd = new Bundle();
		bd.putInt("sessionChannel", channel);
		bd.putByteArray("data", data);
		Message msg = Message.obtain();
		msg.what = type;
		msg.setData(bd);
		// Comparison is by reference, so replies from any other camera are dropped.
		if(mCamera == camera)
			handler.sendMessage(msg);
	}
	
	@Override
	public void receiveSessionInfo(Camera camera, int state) {
		
	}

	
}
