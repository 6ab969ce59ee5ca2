/* Stand-in for the share library's platform: an id and a display name; nothing is sent anywhere. */
package cn.sharesdk.framework;

public class Platform {

    /** The action reported for a share. */
    public static final int ACTION_SHARE = 9;

    private final int id;
    private final String name;

    public Platform(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** What is shared; a customize callback may change it before sending. */
    public static class ShareParams {
        public String title;
        public String titleUrl;
        public String text;
        public String imagePath;
        public String url;
        public String site;
        public String siteUrl;
    }
}
