// Stand-in for the host platform type kd.bos.form.IPageCache (the host cannot be had here).
package kd.bos.form;

/** Text values kept for one open page. */
public interface IPageCache {
    String get(String key);
    void put(String key, String value);
}
