// Stand-in for the host platform type kd.bos.entity.operate.result.IOperateInfo (the host cannot be had here).
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();
}
