// Stand-in of the host platform's log factory: hands on to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        Logger logger = Logger.getLogger(name);
        return new Log() {
            private String fill(String msg, Object... args) {
                if (msg == null || args == null) {
                    return msg;
                }
                StringBuilder sb = new StringBuilder();
                int i = 0;
                int from = 0;
                int at;
                while ((at = msg.indexOf("{}", from)) >= 0 && i < args.length) {
                    sb.append(msg, from, at).append(args[i++]);
                    from = at + 2;
                }
                return sb.append(msg.substring(from)).toString();
            }

            private void log(Level level, String msg, Object... args) {
                Throwable t = args != null && args.length > 0 && args[args.length - 1] instanceof Throwable
                        ? (Throwable) args[args.length - 1] : null;
                logger.log(level, fill(msg, args), t);
            }

            public void info(String msg) { log(Level.INFO, msg); }
            public void info(String msg, Object... args) { log(Level.INFO, msg, args); }
            public void warn(String msg) { log(Level.WARNING, msg); }
            public void warn(String msg, Object... args) { log(Level.WARNING, msg, args); }
            public void warn(Throwable t) { logger.log(Level.WARNING, String.valueOf(t), t); }
            public void error(String msg) { log(Level.SEVERE, msg); }
            public void error(String msg, Object... args) { log(Level.SEVERE, msg, args); }
            public void error(Throwable t) { logger.log(Level.SEVERE, String.valueOf(t), t); }
            public void error(String msg, Throwable t) { logger.log(Level.SEVERE, msg, t); }
            public void debug(String msg) { log(Level.FINE, msg); }
            public void debug(String msg, Object... args) { log(Level.FINE, msg, args); }
            public boolean isDebugEnabled() { return logger.isLoggable(Level.FINE); }
            public boolean isInfoEnabled() { return logger.isLoggable(Level.INFO); }
        };
    }
}
