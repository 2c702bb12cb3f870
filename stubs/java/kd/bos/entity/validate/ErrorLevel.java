// Stand-in for the host platform type kd.bos.entity.validate.ErrorLevel (the host cannot be had here).
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error
}
