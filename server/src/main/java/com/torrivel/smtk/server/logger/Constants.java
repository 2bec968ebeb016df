/*
 * Holds the package name that is passed to MessageBundle.getBundle.
 */
package com.torrivel.smtk.server.logger;

public class Constants {
	public static final String PACKAGE = "com.torrivel.smtk.server.logger";
}
