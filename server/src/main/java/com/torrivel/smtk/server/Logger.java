/*
 * Logging contract tied to a Container, with a settable verbosity, overloaded log methods taking
 * text, exceptions and an explicit level, and property-change listener registration.
 */
package com.torrivel.smtk.server;

import java.beans.PropertyChangeListener;

public interface Logger {
	/**
	 * Level values for verbosity arguments, ordered ERROR 1, WARNING 2, INFORMATION 3, DEBUG 4.
	 */
	public final int ERROR			= 1;	// 에러
	public final int WARNING	= 2;	// 경고
	public final int INFORMATION = 3; // 인포메이션
	public final int DEBUG = 4;   // 디버그
	
	public String getInfo();
	
	public int getVerbosity();
	
	public void setVerbosity(int verbosity);
	
	public void addPropertyChangeListener(PropertyChangeListener listener);
	
	public void log(String message);
	
	public void log(Exception exception, String msg);
	
	public void log(String message, Throwable throwable);
	
	public void log(String message, int verbosity);
	
	public void log(String message, Throwable throwable, int verbosity);
	
	public void removePropertyChangeListener(PropertyChangeListener listener);
	
	public Container getContainer();
	
	public void setContainer(Container container);
}
