/* Stand-in for the share library's SDK entry point: keeps the list of share platforms while started. */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

    private static Platform[] platforms;

    /** Starts the SDK: the platforms offered by the share list (ids 1, 2, 3 and 7). */
    public static synchronized void initSDK(Context context) {
        if (platforms == null) {
            platforms = new Platform[] {
                    new Platform(1, "Microblog"),
                    new Platform(2, "Microblog 2"),
                    new Platform(3, "Social space"),
                    new Platform(7, "Chat")
            };
        }
    }

    public static synchronized void stopSDK(Context context) {
        platforms = null;
    }

    /** The platforms of the started SDK; starts it when needed. */
    public static synchronized Platform[] getPlatformList(Context context) {
        initSDK(context);
        return platforms.clone();
    }
}
