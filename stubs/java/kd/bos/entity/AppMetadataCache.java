// Stand-in for the host platform type kd.bos.entity.AppMetadataCache (the host cannot be had here).
package kd.bos.entity;

public class AppMetadataCache {
    /** The app's menu, or null: the stand-in declares no app menus. */
    public static AppMenuInfo getAppMenuInfo(String appId, String menuId) {
        return null;
    }
}
