// Stand-in for the host platform type kd.bos.dataentity.utils.StringUtils (the host cannot be had here).
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** False for null and for a value whose text is blank. */
    public static boolean isNotBlank(Object s) {
        return s != null && !isBlank(s.toString());
    }

    /** True when the text is one or more digits. */
    public static boolean isNumeric(String s) {
        return s != null && !s.isEmpty() && s.chars().allMatch(Character::isDigit);
    }
}
