/*
 * Stand-in for the one-key share module: lists the platforms in a plain dialog and, for the chosen
 * one, builds the share parameters, lets the customize callback adjust them and reports completion
 * (or an error when the image to share cannot be read). Nothing is sent anywhere.
 */
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

public class OnekeyShare {

    private final Platform.ShareParams params = new Platform.ShareParams();
    private String notificationTitle;
    private PlatformActionListener callback;
    private ShareContentCustomizeCallback customizeCallback;

    /**
     * This stub ignores the icon and uses the title only as the platform dialog's heading; the
     * real module shows a status notification with both while sharing.
     */
    public void setNotification(int icon, String title) {
        notificationTitle = title;
    }

    public void setTitle(String title) {
        params.title = title;
    }

    public void setTitleUrl(String titleUrl) {
        params.titleUrl = titleUrl;
    }

    public void setText(String text) {
        params.text = text;
    }

    public void setImagePath(String imagePath) {
        params.imagePath = imagePath;
    }

    public void setUrl(String url) {
        params.url = url;
    }

    public void setSite(String site) {
        params.site = site;
    }

    public void setSiteUrl(String siteUrl) {
        params.siteUrl = siteUrl;
    }

    /** Without an edit page in this stand-in, silent and non-silent shares behave alike. */
    public void setSilent(boolean silent) {
    }

    public void setCallback(PlatformActionListener callback) {
        this.callback = callback;
    }

    public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
        customizeCallback = callback;
    }

    /** Shows the platform list; picking one shares to it. */
    public void show(Context context) {
        final Platform[] platforms = ShareSDK.getPlatformList(context);
        String[] names = new String[platforms.length];
        for (int i = 0; i < platforms.length; i++) {
            names[i] = platforms[i].getName();
        }
        new AlertDialog.Builder(context)
                .setTitle(notificationTitle)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        share(platforms[which]);
                    }
                })
                .show();
    }

    private void share(Platform platform) {
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.title = params.title;
        sp.titleUrl = params.titleUrl;
        sp.text = params.text;
        sp.imagePath = params.imagePath;
        sp.url = params.url;
        sp.site = params.site;
        sp.siteUrl = params.siteUrl;
        if (customizeCallback != null) {
            customizeCallback.onShare(platform, sp);
        }
        // Completion is reported at once with an empty result map, whereas the real module reports
        // after the platform's request returns.
        if (sp.imagePath != null && !new File(sp.imagePath).canRead()) {
            if (callback != null) {
                callback.onError(platform, Platform.ACTION_SHARE, new FileNotFoundException(sp.imagePath));
            }
        } else if (callback != null) {
            callback.onComplete(platform, Platform.ACTION_SHARE, new HashMap<String, Object>());
        }
    }
}
