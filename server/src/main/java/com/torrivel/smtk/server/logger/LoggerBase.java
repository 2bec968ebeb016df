/*
 * Subclasses supply only log(String). Every other overload formats its input and ends in that
 * call, and the verbosity-taking ones filter first. Changing the container fires a container
 * property change to registered listeners.
 */
package com.torrivel.smtk.server.logger;

import com.torrivel.smtk.server.Container;
import com.torrivel.smtk.server.Logger;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Base of the Logger implementations: everything but log(String).
 */
public abstract class LoggerBase implements Logger {

	/** the Container with which this Logger is associated **/
	protected Container m_container = null;
	/** messages above this verbosity are not logged **/
	protected int m_verbosity = ERROR;
	/** the property change support for this component **/
	protected PropertyChangeSupport m_support = new PropertyChangeSupport(this);

	public String getInfo() {
		return "com.torrivel.smtk.server.logger.LoggerBase/1.0";
	}

	public Container getContainer() {
		return m_container;
	}

	public void setContainer(Container container) {
		Container oldContainer = m_container;
		m_container = container;
		// PropertyChangeSupport skips the event when the old and new containers are equal and
		// non-null.
		m_support.firePropertyChange("container", oldContainer, m_container);
	}

	public int getVerbosity() {
		return m_verbosity;
	}

	public void setVerbosity(int verbosity) {
		m_verbosity = verbosity;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		m_support.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		m_support.removePropertyChangeListener(listener);
	}

	public abstract void log(String message);

	public void log(Exception exception, String msg) {
		log(msg, exception);
	}

	/**
	 * The message, a newline and the stack trace are printed into one string, so the whole entry
	 * reaches log(String) in a single call.
	 */
	public void log(String message, Throwable throwable) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		pw.println(message);
		throwable.printStackTrace(pw);
		pw.flush();
		log(sw.toString());
	}

	public void log(String message, int verbosity) {
		// Logs only when the level set here is at least the one given, so higher numbers mark less
		// important messages. For example, with the level set to 2, messages at 1 and 2 are logged
		// and 3 is not.
		if (m_verbosity >= verbosity) log(message);
	}

	public void log(String message, Throwable throwable, int verbosity) {
		if (m_verbosity >= verbosity) log(message, throwable);
	}
}
