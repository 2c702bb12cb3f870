// Stand-in for the host platform type kd.bos.dataentity.entity.ILocaleString (the host cannot be had here).
package kd.bos.dataentity.entity;

public interface ILocaleString {
}
