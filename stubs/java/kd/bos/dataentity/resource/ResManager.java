// Stand-in for the host platform type kd.bos.dataentity.resource.ResManager (the host cannot be had here).
package kd.bos.dataentity.resource;

/** Texts are not translated here: the given text is the text. */
public class ResManager {
    /** The text as it is; with arguments, {@code String.format(text, args)} (texts use %s placeholders). */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
