/*
 * Caches loggers by name under the provider's lock, so each name maps to one instance and one
 * writer on its file. closeLogs closes each cached logger's file but keeps the logger, which
 * reopens its file on its next record.
 */
package harmon.ie.services.providers.logger;

import harmon.ie.core.IOUtils;
import harmon.ie.services.logger.Logger;
import harmon.ie.services.logger.LoggerProvider;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The default logger provider: one HarmonieLogger per name, each writing to name.log in the logs
 * folder.
 */
public class HarmonieLoggerProvider implements LoggerProvider {

	private final Map<String, HarmonieLogger> loggers = new HashMap<>();

	@Override
	public synchronized Logger getLogger(String name) {
		HarmonieLogger logger = loggers.get(name);
		if (logger == null) {
			logger = new HarmonieLogger(name);
			loggers.put(name, logger);
		}
		return logger;
	}

	@Override
	public File[] getLogFiles() {
		// File.listFiles gives null when the logs folder is missing or cannot be listed.
		return IOUtils.getLogsPath().listFiles();
	}

	@Override
	public synchronized void closeLogs() {
		for (HarmonieLogger logger : loggers.values()) {
			logger.close();
		}
	}
}
