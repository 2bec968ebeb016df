/*
 * Read-only view given to commands: command name, string or stream properties, group, user and
 * password.
 */
package com.torrivel.smtk.server;

import java.io.InputStream;

public interface SVCRequest {
	public String getCommand();
	
	public String getProperty(String name);
	
	public String getGroupName() ;
	
	public String getUserName() ;
	
	public String getPassword() ;
	
	public InputStream getBinaryProperty(String name);
}
