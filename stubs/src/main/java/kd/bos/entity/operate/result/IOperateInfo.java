// Stand-in of the host platform's operation message interface.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();

    String getTitle();

    Object getPkValue();

    String getErrorCode();
}
