package com.torrivel.smtk.server.logger;

import com.torrivel.smtk.server.Globals;
import com.torrivel.smtk.server.Lifecycle;
import com.torrivel.smtk.server.LifecycleException;
import com.torrivel.smtk.server.LifecycleListener;
import com.torrivel.smtk.server.utils.LifecycleSupport;
import com.torrivel.smtk.server.utils.MessageBundle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.util.Date;

import javax.swing.Timer;

/**
 * Writes one file per day under the directory, named prefix + date + suffix, for example torrivel,
 * then the date, then .log. A relative directory resolves against Globals.GATERUNNER_BASE. log()
 * does not check whether the logger has been started.
 */
public class FileLogger extends LoggerBase implements Lifecycle, ActionListener {

	/** the directory in which log files are created **/
	private String m_directory = "logs";
	/** a descriptive name of this Loger Implementation **/
	protected static final String info = "com.torrivel.smtk.server.logger.FileLogger/1.0";

	/*** The prefix that will be added to the log file name. **/
	private String m_prefix = "torrivel";
	private boolean m_started = false;
	/** The suffix that will be added to the log file name. **/
	private String m_suffix = ".log";
	/** Should we include a timestamp for each log file entry? **/
	private boolean m_timestamp = false;
	/** The auto delete flag for setting auto delete **/
	private boolean m_autoDelete = false;
	/** The time period for automatic delete **/
	private String m_timeperiod = null;
	/** the Lifecycle subsystem **/
	protected LifecycleSupport m_lifecycle = new LifecycleSupport(this);
	/** the message bundle for this Package **/
	private MessageBundle m_mb = MessageBundle.getBundle(Constants.PACKAGE);

	/** fires once a day to delete old log files **/
	private Timer m_timer = new Timer(86400000, this);
	private PrintWriter m_writer;
	/**
	 * The empty value never matches a date, so the first log() opens a file. close() sets it back
	 * so the next log() reopens.
	 */
	private String m_date = "";

	/** Returns the directory in which log files are created. **/
	public String getDirectory() {
		return m_directory;
	}

	/** Sets the directory in which log files are created. **/
	public void setDirectory(String directory) {
		String oldDirectory = m_directory;
		m_directory = directory;
		m_support.firePropertyChange("directory", oldDirectory, m_directory);
	}

	/** Get the prefix that will be added to the log file name. **/
	public String getPrefix() {
		return m_prefix;
	}

	/** Sets the prefix that will be added to the log file name. **/
	public void setPrefix(String prefix) {
		String oldPrefix = m_prefix;
		m_prefix = prefix;
		m_support.firePropertyChange("prefix", oldPrefix, m_prefix);
	}

	/** Get the suffix that will be added to the log file name. **/
	public String getSuffix() {
		return m_suffix;
	}

	/** Sets the suffix that will be added to the log file name. **/
	public void setSuffix(String suffix) {
		String oldSuffix = m_suffix;
		m_suffix = suffix;
		m_support.firePropertyChange("suffix", oldSuffix, m_suffix);
	}

	/** Sets the auto-delete flag **/
	public void setAutoDelete(boolean isAuto) {
		boolean oldAutoDelete = m_autoDelete;
		m_autoDelete = isAuto;
		m_support.firePropertyChange("AutoDelete", oldAutoDelete, m_autoDelete);
	}

	/** Returns the auto-delete flag **/
	public boolean getAutoDelete() {
		return m_autoDelete;
	}

	/**
	 * Sets the time period for automatic delete
	 * 
	 * @param period the time period in Days
	 */
	public void setTimeperiod(String period) {
		String oldTimePeriod = m_timeperiod;
		m_timeperiod = period;
		m_support.firePropertyChange("TimePeriod", oldTimePeriod, m_timeperiod);
	}

	/** Gets the time period for automatic delete **/
	public String getTimeperiod() {
		return m_timeperiod;
	}

	/** Should we include a timestamp for each log file entry? **/
	public boolean getTimestamp() {
		return m_timestamp;
	}

	/** Sets a timestamp for each log file entry? **/
	public void setTimestamp(boolean timestamp) {
		boolean oldTimestamp = m_timestamp;
		m_timestamp = timestamp;
		m_support.firePropertyChange("timestamp", new Boolean(oldTimestamp),
				new Boolean(m_timestamp));
	}

	/**
	 * With no open file this does nothing, so stop() may run before any message was logged.
	 */
	private synchronized void close() {
		if (m_writer == null) return;

		m_writer.flush();
		m_writer.close();
		m_writer = null;
		m_date = "";
	}

	private void open() {
		File dir = new File(m_directory);
		if (!dir.isAbsolute())
			dir = new File(Globals.GATERUNNER_BASE, m_directory);

		if (!dir.exists())
			dir.mkdirs();

		try {
			String pathname = dir.getAbsolutePath() + File.separator + m_prefix
					+ m_date + m_suffix;
			// Appends to an existing file for the same day and flushes on every println.
			m_writer = new PrintWriter(new FileWriter(pathname, true), true);
		} catch (IOException e) {
			// With no writer, messages are dropped until the date changes and another open is
			// tried.
			m_writer = null;
		}
	}

	// ----------------------------------------------------- Methods

	/**
	 * Writes the specified message to the current day's log file.
	 * 
	 * @param message a <code>String</code> specifying the message to be written to the log file
	 */
	public void log(String message) {
		// Construct the timestamp we will use, if requested
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		// Timestamp.toString gives the date, the time, then fractions of a second. The first 19
		// characters keep date and time to the second; the first 10 keep the date.
		String tsString = ts.toString().substring(0, 19);
		String tsDate = tsString.substring(0, 10); // YYYY-MM-DD

		// If the date has changed, switch log files
		if (!m_date.equals(tsDate)) {
			synchronized (this) {
				if (!m_date.equals(tsDate)) {
					close();
					m_date = tsDate;
					open();
				}
			}
		}

		// Log this message, timestamp it if necessary
		synchronized (this) {
			if (m_writer != null) {
				if (m_timestamp)
					m_writer.println(tsString + " " + message);
				else
					m_writer.println(message);
			}
		}
	}

	// --------------------------------------------------------- Lifecycle

	public void addLifecycleListener(LifecycleListener listener) {
		m_lifecycle.addLifecycleListener(listener);
	}

	public void removeLifecycleListener(LifecycleListener listener) {
		m_lifecycle.removeLifecycleListener(listener);
	}

	public void start() throws LifecycleException {
		if (m_started) throw new LifecycleException(m_mb
				.getMessage("FileLogger.start.alreadyStarted"));

		m_lifecycle.fireLifecycleEvent("start", null);
		m_started = true;
		// The delete timer runs only if auto-delete was set before start; setting it later has no
		// effect until the next start.
		if (m_autoDelete) m_timer.start();
	}

	public void stop() throws LifecycleException {
		if (!m_started) throw new LifecycleException(m_mb
				.getMessage("FileLogger.stop.notStarted"));

		m_lifecycle.fireLifecycleEvent("stop", null);
		m_started = false;

		close();
		m_timer.stop();
	}

	/**
	 * Called by the Swing timer on the event dispatch thread, every 86400000 ms (24 hours) after
	 * start.
	 */
	public void actionPerformed(ActionEvent evt) {
		final Date current = new Date();
		// Converts days to milliseconds: a period of 7 gives 604800000. A null or non-numeric
		// period throws NumberFormatException.
		final long period = 24 * 60 * 60 * 1000 * Long.parseLong(getTimeperiod());

		File dir = new File(m_directory);
		if (!dir.isAbsolute())
			dir = new File(Globals.GATERUNNER_BASE, m_directory);

		if (!dir.exists()) return;

		File[] logs = dir.listFiles(new FileFilter() {
			public boolean accept(File logfile) {
				String name = logfile.getName();
				// Only plain files with this logger's prefix and suffix, not modified within the
				// period, are selected.
				if (logfile.isFile() && logfile.lastModified() < current.getTime() - period
						&& name.startsWith(FileLogger.this.m_prefix)
						&& name.endsWith(FileLogger.this.m_suffix))
					return true;
				else
					return false;
			}
		});

		for (int i = 0; i < logs.length; i++) {
			// Each successful deletion is logged; a file that cannot be deleted is skipped without
			// a message.
			if (logs[i].delete()) log(m_mb.getMessage("FileLogger.actionPerformed.logDeleted",
					logs[i].getName(), getTimeperiod(), current.toString()));
		}

	}

}
