// Stand-in for the host platform type kd.bos.lang.Lang (the host cannot be had here).
package kd.bos.lang;

public enum Lang {
    zh_CN
}
