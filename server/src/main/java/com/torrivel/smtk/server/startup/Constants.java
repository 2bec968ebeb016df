/*
 * Holds the package name used to look up the startup message bundle.
 */
package com.torrivel.smtk.server.startup;

public class Constants {
	public static final String PACKAGE = "com.torrivel.smtk.server.startup";
}
