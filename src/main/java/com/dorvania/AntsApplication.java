/*
 * Holds process-wide state: a synchronized device list, the application context, a debug flag and
 * one Otto event bus shared by the screens. onCreate stores the context, registers a connectivity
 * receiver, initialises the preference and notification-tag singletons with the application
 * context, and then configures the image loader. The receiver flags CameraManager when the active
 * network is connected. onTerminate closes all cameras and unregisters the receiver.
 */
package com.dorvania;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.dorvania.base.AntsImageDownloader;
import com.dorvania.bean.DeviceInfo;
import com.dorvania.manager.CameraManager;
import com.dorvania.manager.NotificationTagManager;
import com.dorvania.util.PreferenceUtil;
import com.baidu.frontia.FrontiaApplication;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AntsApplication extends FrontiaApplication {

    /**
     * Single calls are synchronized, but iterating still needs an explicit lock on the list, as
     * Collections.synchronizedList requires.
     */
    public static List<DeviceInfo> myDeviceList = Collections.synchronizedList(new ArrayList<DeviceInfo>());
    public static Context context = null;

    public static Boolean DEBUG = false;
    /**
     * A default Otto Bus accepts register and post calls only from the main thread.
     */
    public static Bus bus = new Bus();

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before the singletons below are initialised.
        context = getApplicationContext();
        registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        PreferenceUtil.getInstance().init(getApplicationContext());
        NotificationTagManager.getInstance().init(getApplicationContext());
        initImageLoader(getApplicationContext());
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        CameraManager.closeAllCamera();
        unregisterReceiver(receiver);
    }

     /**
      * Created along with the Application instance, so it already exists when onCreate registers
      * it.
      */
     private BroadcastReceiver receiver = new BroadcastReceiver() {

         @Override
         public void onReceive(Context context, Intent intent) {
             ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
             NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
             // Only a connected active network sets the flag; disconnects leave it as it is.
             if (null != networkInfo && NetworkInfo.State.CONNECTED == networkInfo.getState()) {
                 CameraManager.setNetworkConnectionbChannged(true);
             }
         }

     };

    public static void initImageLoader(Context context) {

        int memoryCacheSize;
        // getMemoryClass exists from API 5 (ECLAIR), so older devices take the fixed size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
            // Uses one eighth of the per-app memory class in megabytes, converted to bytes; for
            // example, a class of 64 gives 8 MB. The division happens first, so a class under 8
            // gives 0.
            memoryCacheSize = (memClass / 8) * 1024 * 1024;
        } else {
            // Fixed 3 MB fallback for older platforms.
            memoryCacheSize = 3 * 1024 * 1024;
        }

        // Decoding threads run below normal priority, each image is cached in memory at only one
        // size, disk cache names are MD5 hashes, and LIFO serves the most recently requested
        // images first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .memoryCacheSize(memoryCacheSize)
                .denyCacheImageMultipleSizesInMemory()
                .imageDownloader(new AntsImageDownloader(context))
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);
    }

}
