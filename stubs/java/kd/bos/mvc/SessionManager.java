// Stand-in for the host platform type kd.bos.mvc.SessionManager (the host cannot be had here).
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;

/** The current session's open views by page id (one session here). */
public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();
    private final Map<String, IFormView> views = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** The open view of the page, or null. */
    public IFormView getView(String pageId) {
        return views.get(pageId);
    }

    /** Opens a view under its page id (what showing a form does). */
    public void addView(String pageId, IFormView view) {
        views.put(pageId, view);
    }
}
