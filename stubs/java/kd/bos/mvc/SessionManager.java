// Stand-in for the host platform type kd.bos.mvc.SessionManager (the host cannot be had here).
package kd.bos.mvc;

import kd.bos.form.IFormView;

/** The current session (one here); it has no form UI, so no page has an open view. */
public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** The open view of the page: none outside the form UI. */
    public IFormView getView(String pageId) {
        return null;
    }
}
