// Stand-in of the host platform's logger interface.
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void info(String msg, Object... args);

    void warn(String msg);

    void warn(String msg, Object... args);

    void warn(Throwable t);

    void error(String msg);

    void error(String msg, Object... args);

    void error(Throwable t);

    void error(String msg, Throwable t);

    void debug(String msg);

    void debug(String msg, Object... args);

    boolean isDebugEnabled();

    boolean isInfoEnabled();
}
