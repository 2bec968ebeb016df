/*
 * Integer column type codes; ResponseImpl writes STRING or BLOB into column descriptors, and each
 * S-prefixed code equals its base code plus 0xF0.
 */
package com.torrivel.smtk.server.connector.dataset;

public final class Type {

	public static final int STRING = 1;
	public static final int INT = 2;
	public static final int DECIMAL = 4;
	public static final int BLOB = 9;
	public static final int URL = 10;
	
	public static final int SSTRING  = 0xF1;
	public static final int SINT     = 0xF2;
	public static final int SDECIMAL = 0xF4;
	public static final int SBLOB    = 0xF9;
	public static final int SURL     = 0xFA;
	
}
