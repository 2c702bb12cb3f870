// Stand-in for the host platform type kd.bos.dataentity.entity.LocaleString (the host cannot be had here).
package kd.bos.dataentity.entity;

/** A text in the one language the stand-in knows. */
public class LocaleString implements ILocaleString {
    private final String value;

    public LocaleString(String s) {
        this.value = s;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
