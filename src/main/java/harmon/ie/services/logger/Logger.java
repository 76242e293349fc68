/*
 * Leveled logging contract with a settable Level chosen from four values. Each of debug, info,
 * warn and error comes in three forms: a plain message, a message with a parameter array, and a
 * message with a Throwable. close releases the logger.
 */
package harmon.ie.services.logger;

public interface Logger {
    public enum Level {
        DEBUG_LEVEL,
        INFO_LEVEL,
        WARNING_LEVEL,
        ERROR_LEVEL
    }

    public abstract void setLevel(Level level);

    public abstract void debug(String msg);

    public abstract void debug(String msg, Object[] params);
    
    public abstract void debug(String msg, Throwable t);
    
    public abstract void info(String msg);

    public abstract void info(String msg, Object[] params);
    
    public abstract void info(String msg, Throwable t);

    public abstract void error(String msg);

    public abstract void error(String msg, Object[] params);
    
    public abstract void error(String msg, Throwable t);

    public abstract void warn(String msg);

    public abstract void warn(String msg, Object[] params);
    
    public abstract void warn(String msg, Throwable t);
    
    public void close();
}
