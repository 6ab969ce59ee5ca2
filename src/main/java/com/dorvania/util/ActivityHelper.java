/*
 * Wraps a Context to give screens shared helpers: string settings kept in a private "profile"
 * preferences file, toasts and alert dialogs, external storage and network checks, sharing through
 * ShareSDK's OnekeyShare, and email suffix autocompletion. Most dialog overloads fill a
 * ShowDialogParam and pass it to showDialog(ShowDialogParam), which builds and shows the
 * AlertDialog and reports the pressed button to ShowDialogCallback as true or false.
 * isConnectedToMyAp builds on getCurrentNetType and reads the Wi-Fi connection info only after
 * Wi-Fi is found connected. The only shared state is the context and the preferences object
 * created in the constructor.
 */
package com.dorvania.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.dorvania.camera.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ActivityHelper {
	private Context context;
	private SharedPreferences sharedPreferences;
	private static final String FILE_NAME = "/pic.jpg";
	public static String TEST_IMAGE;

	/**
	 * Opens the "profile" preferences in private mode once; saveConfig, getConfig and removeConfig
	 * all use this one instance.
	 */
	public ActivityHelper(Context context){
		this.context = context;
		sharedPreferences = context.getSharedPreferences("profile", context.MODE_PRIVATE);
    }
    
    /**
     * Uses commit, so the write is finished when the method returns.
     */
    public void saveConfig(String key, String value){
    	SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }
    
    /**
     * Returns null for a key that was never saved or was removed with removeConfig.
     */
    public String getConfig(String key){
    	return sharedPreferences.getString(key, null);
    }
    
    public void removeConfig(String key){
    	sharedPreferences.edit().remove(key).commit();
    }
    
    /**
     * The button listener is empty, so pressing it only closes the dialog and nothing is reported
     * back to the caller.
     */
    public void showAlert(CharSequence title, CharSequence msg, CharSequence buttonMsg){
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	builder.setIcon(android.R.drawable.ic_dialog_alert);
    	builder.setTitle(title);
    	builder.setMessage(msg);
    	builder.setPositiveButton(buttonMsg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		}).show();
    }

	public String getString(int resId){
		return context.getString(resId);
	}

    public void showMessage(int resMsg){
    	Toast.makeText(context, getString(resMsg), Toast.LENGTH_SHORT).show();
    }
    
    public void showMessage(String msg){
    	Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Options read by showDialog(ShowDialogParam); the defaults give a cancelable dialog with a
     * negative button and the builder's default theme.
     */
    public  static class ShowDialogParam {
        public String title;
        public String message;
        /**
         * When false, no negative button is added, so the callback can only ever receive true.
         */
        public boolean hasCancle = true;
        public String positiveButtonName;
        public String negativeButtonName;
        public ShowDialogCallback callback;
        public View view;
        /**
         * Passed to setCancelable; no cancel listener is set, so a dialog dismissed this way calls
         * no callback.
         */
        public boolean cancelable = true;
        /**
         * -1 means no theme; any other value is used as a theme resource through
         * ContextThemeWrapper.
         */
        public int style = -1;
    }


    /**
     * Gives OK and Cancel buttons labelled from resources; the callback gets true for OK and false
     * for Cancel.
     */
    public Dialog showDialog(String title, String message, ShowDialogCallback callback) {
        return showDialog(title, message, true, callback);
    }

    /**
     * Uses the prompt title, only an OK button and no callback, for one-way notices.
     */
    public Dialog showDialog(int messageId) {
        return showDialog(getString(R.string.prompt), getString(messageId), false, null);
    }

    public  Dialog showDialog(String message) {
        return showDialog(getString(R.string.prompt), message, false, null);
    }

    /**
     * Both button names come from R.string.ok and R.string.cancel; the negative name is set even
     * when hasCancle is false, but is then never used.
     */
    public Dialog showDialog(String title, String message, boolean hasCancle, ShowDialogCallback callback) {
        ShowDialogParam showDialogParam = new ShowDialogParam();
        showDialogParam.title = title;
        showDialogParam.message = message;
        showDialogParam.callback = callback;
        showDialogParam.hasCancle = hasCancle;
        showDialogParam.negativeButtonName = context.getString(R.string.cancel);
        showDialogParam.positiveButtonName = context.getString(R.string.ok);

        return showDialog(showDialogParam);
    }
    /**
     * Leaves hasCancle at its default true, so the negative button is always shown with the given
     * name.
     */
    public Dialog showDialog(String title, String message, String positiveButtonName, String negativeButtonName, ShowDialogCallback callback){
        ShowDialogParam showDialogParam = new ShowDialogParam();
        showDialogParam.title = title;
        showDialogParam.message = message;
        showDialogParam.callback = callback;
        showDialogParam.positiveButtonName = positiveButtonName;
        showDialogParam.negativeButtonName = negativeButtonName;
        
        return showDialog(showDialogParam);
    }

    /**
     * Builds the dialog without showing it; on a tap the callback gets the zero-based index of the
     * item. The callback is called without a null check.
     */
    public Dialog createItemSelectDialog(String title, String[] stringList, final ShowItemSelectDialogCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title);

        builder.setItems(stringList, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                callback.callback(which);
            }
        });

        return builder.create();
    }

    public Dialog showItemSelectDialog(String title, String[] stringList, ShowItemSelectDialogCallback showItemSelectDialogCallback) {
        Dialog dialog = createItemSelectDialog(title, stringList, showItemSelectDialogCallback);
        dialog.show();
        return dialog;
    }

    /**
     * Both buttons dismiss the dialog before calling the callback. builder.show creates and shows
     * the dialog, and the returned Dialog lets the caller dismiss it later.
     */
    public Dialog showDialog(final ShowDialogParam showDialogParam){
        AlertDialog.Builder builder = null;
        if (showDialogParam.style != -1){
            builder = new AlertDialog.Builder(new ContextThemeWrapper(context, showDialogParam.style));
        } else {
            builder = new AlertDialog.Builder(context);
        }
        if (showDialogParam.title != null) {
            builder.setTitle(showDialogParam.title);
        }
        // A custom view takes the place of the message: when view is set, message is ignored even
        // if given.
        if (showDialogParam.view == null && showDialogParam.message != null) {
            builder.setMessage(showDialogParam.message);
        }

        builder.setPositiveButton( showDialogParam.positiveButtonName, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                if (showDialogParam.callback != null) {
                    showDialogParam.callback.callback(true);
                }
            }
        });
        if (showDialogParam.hasCancle){
            builder.setNegativeButton(showDialogParam.negativeButtonName, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    if (showDialogParam.callback != null) {
                        showDialogParam.callback.callback(false);
                    }
                }
            });
        }
        if (showDialogParam.view != null) {
            builder.setView(showDialogParam.view);
        }
        builder.setCancelable(showDialogParam.cancelable);

        return builder.show();
    }

	/**
	 * Only MEDIA_MOUNTED counts, so a read-only mount gives false.
	 */
	public boolean isSDCardValid() {
		String state = Environment.getExternalStorageState();
		if(state.equals(Environment.MEDIA_MOUNTED))
			return true;
		return false;
	}

	/**
	 * Results of getCurrentNetType; the starting value 0 is always overwritten and never returned.
	 */
	public static final int NETWORK_TYPE_NONE = -1;
	public static final int NETWORK_TYPE_WIFI = 1;
	public static final int NETWOKR_TYPE_MOBILE = 2;
	/**
	 * Wi-Fi is checked first, so with both Wi-Fi and mobile connected the result is
	 * NETWORK_TYPE_WIFI. Only the CONNECTED state counts; a network that is still connecting gives
	 * NETWORK_TYPE_NONE.
	 */
	public int getCurrentNetType() {
		int netType = 0;
		ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetworkInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo gprsNetworkInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if(wifiNetworkInfo != null && wifiNetworkInfo.getState() == NetworkInfo.State.CONNECTED)
		{
			netType = NETWORK_TYPE_WIFI;
			Log.d("", "Current net type: " + " WIFI.");
		}
		else
		{
			if(gprsNetworkInfo != null && gprsNetworkInfo.getState() == NetworkInfo.State.CONNECTED)
			{
				netType = NETWOKR_TYPE_MOBILE;
				Log.d("", "Current net type: " + " MOBILE.");
			}
			else
			{
				netType = NETWORK_TYPE_NONE;
				Log.e("", "Current net type: " + " NONE.");
			}
		}
		return netType;
	}

	public boolean isConnectedToMyAp()	{
		String curssid;
		WifiInfo wifiInfo ;
		boolean ret = false;
		Log.i("first", "getWifiInfo...................");
		// Returns false without asking WifiManager unless Wi-Fi is connected.
		if(getCurrentNetType() != NETWORK_TYPE_WIFI )		return ret;
		WifiManager mWifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wifiInfo = mWifi.getConnectionInfo() ;
		curssid = wifiInfo.getSSID();
		Log.i("first", "getWifiInfo..................." + curssid);

		// The first two tests ignore case and accept the name with or without quotes; the third is
		// a case-sensitive substring match, so "MyAP_2" matches but "myap_2" does not.
		if (curssid.equalsIgnoreCase("MyAP")) {
			ret = true;
		}
		else if (curssid.equalsIgnoreCase("\"MyAP\"")) {
			ret = true;
		}
		else if (curssid.indexOf("MyAP") != -1) {
			ret = true;
		}
		return ret;
	}
	
	public Intent getWifiSettingIntent() {
		Intent intent;
		// API levels above 10 open the general settings screen; 10 and below open the wireless
		// settings screen.
		if(Build.VERSION.SDK_INT > 10) {
			intent = new Intent(Settings.ACTION_SETTINGS);
		}
		else {
			intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
		}
		return intent;
	}
	
	/**
	 * Each share method initialises ShareSDK and then shows OnekeyShare; a null callback or
	 * customCallback leaves that setting at OnekeyShare's default.
	 */
	public void shareImage(String imagePath, ShareContentCustomizeCallback customCallback, PlatformActionListener callback) {
		ShareSDK.initSDK(context);
		OnekeyShare oks = new OnekeyShare();
		oks.setNotification(R.drawable.ic_launcher, getString(R.string.app_name));

		oks.setText("我用云蚁千里眼分享了一张图片");

		oks.setImagePath(imagePath);

		oks.setSilent(false);
		if (callback != null){
			oks.setCallback(callback);
		}
		if (customCallback != null){
			oks.setShareContentCustomizeCallback(customCallback);
		}

		oks.show(context);
	}

	/**
	 * The video link is used as the title link, as the shared URL and inside the text; the image
	 * is optional here, unlike in shareImage.
	 */
	public void shareVideoUrl(String videoUri, String imagePath, ShareContentCustomizeCallback customCallback, PlatformActionListener callback) {
		ShareSDK.initSDK(context);
		OnekeyShare oks = new OnekeyShare();
		oks.setNotification(R.drawable.ic_launcher, getString(R.string.app_name));

		oks.setTitle("视频分享");
		oks.setTitleUrl(videoUri);
		oks.setText("我用云蚁千里眼分享了一个视频，欢迎围观："+videoUri);
		oks.setUrl(videoUri);

		if (imagePath != null){
			oks.setImagePath(imagePath);
		}
		oks.setSite(getString(R.string.app_name));
		oks.setSiteUrl("http://www.vendor.example");

		oks.setSilent(false);
		if (callback != null){
			oks.setCallback(callback);
		}
		if (customCallback != null){
			oks.setShareContentCustomizeCallback(customCallback);
		}

		oks.show(context);
	}

	/**
	 * Unlike shareVideoUrl, the caller supplies the title and text, the image URL serves as the
	 * link, and setSilent is true.
	 */
	public void shareAppToFriend(String shareTitle, String message, String imageUrl, String imagePath, ShareContentCustomizeCallback customCallback, PlatformActionListener callback) {
		ShareSDK.initSDK(context);
		OnekeyShare oks = new OnekeyShare();
		oks.setNotification(R.drawable.ic_launcher, getString(R.string.app_name));

		oks.setTitle(shareTitle);
		oks.setTitleUrl(imageUrl);
		oks.setText(message);
		oks.setUrl(imageUrl);
		oks.setImagePath(imagePath);
		oks.setSite(getString(R.string.app_name));
		oks.setSiteUrl("http://www.vendor.example");


		oks.setSilent(true);
		if (callback != null){
			oks.setCallback(callback);
		}
		if (customCallback != null){
			oks.setShareContentCustomizeCallback(customCallback);
		}

		oks.show(context);
	}

	/**
	 * Two-button prompt; the callback gets true for OK and false for Cancel.
	 */
	public Dialog showNotInWifiPromptDialog(ShowDialogCallback callback){
		return showDialog(getString(R.string.prompt), getString(R.string.not_in_wifi), callback);
	}

    public final void bindEmailSuffixesAutoComplete(final AutoCompleteTextView textView, String account){
        final List<String> emails = new ArrayList<String>();

        String[] mEmailSuffixes = context.getResources()
                .getStringArray(R.array.email_suffixes);
        emails.addAll(Arrays.asList(mEmailSuffixes));


        // Removing before inserting at index 0 keeps the account in the list only once, and always
        // first.
        if (account != null) {
            if (emails.contains(account)) {
                emails.remove(account);
            }
            emails.add(0, account);
        }

        // The adapter gets its own copy of the list, so clearing the adapter later leaves emails
        // intact to rebuild from.
        final ArrayAdapter<String> mAccountAutoCompleteAdapter = new ArrayAdapter<String>(
                context, R.layout.simple_dropdown_item_1line, new ArrayList<String>(emails));
        textView.setAdapter(mAccountAutoCompleteAdapter);

        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                StringBuilder inputName = new StringBuilder(s.toString());
                // The list is rebuilt only when the last character is '@'; the suggestions made
                // then stay in the adapter while the user keeps typing.
                if (inputName.length() > 0
                        && inputName.charAt(inputName.length() - 1) == '@') {
                    mAccountAutoCompleteAdapter.clear();
                    for (String str : emails) {
                        mAccountAutoCompleteAdapter.add(inputName
                                + str.substring(1, str.length()));
                    }
                    mAccountAutoCompleteAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

	/**
	 * Projection of the MediaStore video data path and the thumbnail's video id.
	 */
	private String[] thumbColumns = { MediaStore.Video.VideoColumns.DATA,
			MediaStore.Video.Thumbnails.VIDEO_ID };
}
