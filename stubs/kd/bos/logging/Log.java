/* Stand-in for the platform: the log the product writes to (see LogFactory). */
package kd.bos.logging;

public interface Log {

    void info(String format, Object... args);

    void warn(String format, Object... args);

    void debug(String format, Object... args);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(Throwable t);

    boolean isDebugEnabled();
}
