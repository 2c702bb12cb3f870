// Stand-in for the host platform type kd.bos.entity.AppMenuInfo (the host cannot be had here).
package kd.bos.entity;

/** A menu of an app. */
public class AppMenuInfo {
    private final String shortcutIcon;

    public AppMenuInfo(String shortcutIcon) {
        this.shortcutIcon = shortcutIcon;
    }

    public String getShortcutIcon() {
        return shortcutIcon;
    }
}
