/*
 * Hands out Logger instances by name, lists the log files and closes the logs. Three string
 * constants are declared alongside.
 */
package harmon.ie.services.logger;

import java.io.File;

public interface LoggerProvider {
    static final String NATIVE = "native";
    static final String NETWORK = "network";
    static final String JS = "js";
    public abstract Logger getLogger(String name);
    public abstract File[] getLogFiles();
    public void closeLogs();
}
