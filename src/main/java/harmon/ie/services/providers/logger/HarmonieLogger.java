/*
 * Each of the twelve level methods passes its arguments to one synchronized log method. That
 * method filters by Level ordinal, formats the text, prints it to logcat and then appends a
 * timestamped line to the file. The writer opens lazily on the first record that comes after
 * HarmonieMain has an instance. close drops the writer, so a later record reopens the file in
 * append mode.
 */
package harmon.ie.services.providers.logger;

import android.util.Log;

import harmon.ie.HarmonieMain;
import harmon.ie.core.IOUtils;
import harmon.ie.services.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes to Android's log and appends to name.log in the logs folder. Records below the level,
 * INFO at first, are dropped. Until the app has a context only Android's log is written.
 */
public class HarmonieLogger implements Logger {

	/**
	 * Indexed by the record level's ordinal, so the Nth constant of Level gets the Nth logcat
	 * priority listed here.
	 */
	private static final int[] PRIORITIES = { Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR };

	private final String name;
	/**
	 * SimpleDateFormat keeps mutable state; it is only used inside the synchronized log, so two
	 * threads never format at once.
	 */
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
	private Level level = Level.INFO_LEVEL;
	private Writer writer;

	public HarmonieLogger(String name) {
		this.name = name;
	}

	@Override
	public void setLevel(Level level) {
		this.level = level;
	}

	@Override
	public void debug(String msg) { log(Level.DEBUG_LEVEL, msg, null, null); }

	@Override
	public void debug(String msg, Object[] params) { log(Level.DEBUG_LEVEL, msg, params, null); }

	@Override
	public void debug(String msg, Throwable t) { log(Level.DEBUG_LEVEL, msg, null, t); }

	@Override
	public void info(String msg) { log(Level.INFO_LEVEL, msg, null, null); }

	@Override
	public void info(String msg, Object[] params) { log(Level.INFO_LEVEL, msg, params, null); }

	@Override
	public void info(String msg, Throwable t) { log(Level.INFO_LEVEL, msg, null, t); }

	@Override
	public void error(String msg) { log(Level.ERROR_LEVEL, msg, null, null); }

	@Override
	public void error(String msg, Object[] params) { log(Level.ERROR_LEVEL, msg, params, null); }

	@Override
	public void error(String msg, Throwable t) { log(Level.ERROR_LEVEL, msg, null, t); }

	@Override
	public void warn(String msg) { log(Level.WARNING_LEVEL, msg, null, null); }

	@Override
	public void warn(String msg, Object[] params) { log(Level.WARNING_LEVEL, msg, params, null); }

	@Override
	public void warn(String msg, Throwable t) { log(Level.WARNING_LEVEL, msg, null, t); }

	private synchronized void log(Level recordLevel, String msg, Object[] params, Throwable t) {
		// Records below the current level are dropped before any formatting work; with the
		// starting INFO_LEVEL, a debug call returns here.
		if (recordLevel.ordinal() < level.ordinal())
			return;
		// MessageFormat runs only when params are given, so a plain message with braces or
		// apostrophes prints as written. For example, "Opened {0}" with ["a.txt"] becomes "Opened
		// a.txt".
		String text = params == null ? msg : MessageFormat.format(msg, params);
		if (t != null)
			text += "\n" + Log.getStackTraceString(t);
		Log.println(PRIORITIES[recordLevel.ordinal()], name, text);

		try {
			// If the open throws, writer stays null and the next record tries again.
			if (writer == null && HarmonieMain.getMainContext() != null) {
				File file = IOUtils.getFile(IOUtils.getLogsPath(), name + ".log");
				writer = new OutputStreamWriter(IOUtils.getFileOutputStream(file, true), StandardCharsets.UTF_8);
			}
			if (writer != null) {
				String time = timeFormat.format(new Date());
				// Each line holds the time, the level's string form and the text; a stack trace,
				// if any, follows on its own lines.
				writer.write(time + " " + recordLevel + " " + text + "\n");
				writer.flush();
			}
		} catch (IOException e) {
			// A file failure is reported to logcat only and never reaches the caller.
			Log.e(name, "Failed to write the log file", e);
		}
	}

	@Override
	public synchronized void close() {
		try {
			if (writer != null)
				writer.close();
		} catch (IOException e) {
			Log.e(name, "Failed to close the log file", e);
		}
		// Cleared even when closing failed, so the next record opens a fresh writer.
		writer = null;
	}
}
