/* Stand-in for the platform: hands the log on to slf4j ({} placeholders). */
package kd.bos.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        Logger logger = LoggerFactory.getLogger(clazz);
        return new Log() {
            @Override
            public void info(String format, Object... args) {
                logger.info(format, args);
            }

            @Override
            public void warn(String format, Object... args) {
                logger.warn(format, args);
            }

            @Override
            public void debug(String format, Object... args) {
                logger.debug(format, args);
            }

            @Override
            public void error(String msg) {
                logger.error(msg);
            }

            @Override
            public void error(String msg, Throwable t) {
                logger.error(msg, t);
            }

            @Override
            public void error(Throwable t) {
                logger.error(String.valueOf(t), t);
            }

            @Override
            public boolean isDebugEnabled() {
                return logger.isDebugEnabled();
            }
        };
    }
}
