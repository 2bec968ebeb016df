/*
 * Holds this package's name as a string constant.
 */
package com.torrivel.smtk.server.jdbc;

public class Constants {

	public final static String PACKAGE = "com.torrivel.smtk.server.jdbc";
		
}
