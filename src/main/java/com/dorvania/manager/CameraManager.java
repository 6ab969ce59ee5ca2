/*
 * Keeps one MyCamera per device UID in a static map, creating it from a DeviceInfo on first
 * request, and brings its connection and selected channel up on demand. OpenCamera works only on a
 * camera already obtained from getCamera. closeAllCamera disconnects every cached camera but
 * leaves it in the map, so a later getCamera returns the same object.
 */
package com.dorvania.manager;

import com.dorvania.bean.DeviceInfo;
import com.tutk.IOTC.MyCamera;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 视频对象管理
 */
public class CameraManager {
	
	/**
	 * camera对象集合;
	 * UID-MyCamera
	 */
	private static Map<String,MyCamera> cameraMap = new HashMap<String,MyCamera>();
	
	/**
	 * 网络连接状态有发生变化（记录影响是否重新侦听连接）
	 */
	private static boolean networkConnectionbChannged = false;
	
	/**
	 * 获取MyCamera，不存在时按设备信息创建并缓存
	 */
	public static MyCamera getCamera(DeviceInfo deviceInfo){
		if(deviceInfo == null){
			return null;
		}
		MyCamera camera = cameraMap.get(deviceInfo.UID);
		if(camera == null){
			camera = new MyCamera(deviceInfo.nickName, deviceInfo.UID, deviceInfo.viewAccount, deviceInfo.viewAccount,deviceInfo.channelIndex);
			cameraMap.put(deviceInfo.UID, camera);
		}
		// Written back on every call, so the DeviceInfo always carries the UUID of the cached
		// camera, even when another DeviceInfo with the same UID created it.
		deviceInfo.UUID = camera.getUUID();
		return camera;
	}
	
	/**
	 * 打开连接
	 */
	public static void OpenCamera(MyCamera camera){
		// An already open selected channel returns early, so repeated calls do no reconnect work.
		if(camera.isCameraOpen(camera.getSelectChannel())){
			return ;
		}
		// 如果没有连接,则重连
		if (!camera.isConnectAlive()) {
			// 停止连接
			camera.stopConnect();				
			camera.connect(camera.getUID());
		}

		// 如果通道未连接,则重新启动通道
		if (!camera.isChannelConnected(camera.getSelectChannel())) {				
			// 观看密码取UID偶数位上的前10个字符
			String viewPwd = "";
			// Needs a UID of at least 19 characters, or charAt throws; e.g. UID
			// ABCDEFGHIJKLMNOPQRST gives ACEGIKMOQS from indexes 0, 2 up to 18.
			for (int i = 0; i < 10; i++) {
				viewPwd += camera.getUID().charAt(i*2);
			}
			camera.stop(camera.getSelectChannel());
			camera.start(camera.getSelectChannel(), camera.getAccount(), viewPwd);
		}
	}
	
	public static void closeAllCamera(){
		Iterator<MyCamera> iterator = cameraMap.values().iterator();
		while(iterator.hasNext()){
			MyCamera myCamera = iterator.next();
			myCamera.disconnect();
		}
	}
	
	
	/**
	 * 网络连接状态有发生变化（记录影响是否重新侦听连接）
	 */
	public static void setNetworkConnectionbChannged(boolean networkConnectionbChannged) {
		CameraManager.networkConnectionbChannged = networkConnectionbChannged;
	}
	
}
