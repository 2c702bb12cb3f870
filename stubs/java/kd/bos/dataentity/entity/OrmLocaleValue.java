// Stand-in for the host platform type kd.bos.dataentity.entity.OrmLocaleValue (the host cannot be had here).
package kd.bos.dataentity.entity;

import java.util.HashMap;

/** Texts by language code. */
public class OrmLocaleValue extends HashMap<String, String> implements ILocaleString {
}
