/*
 * Connector-side request taking string or stream properties and an input stream, recyclable,
 * exposing an SVCRequest view.
 */
package com.torrivel.smtk.server;

import java.io.InputStream;

public interface Request {
	public void setProperty(String name, String value) ;
	
	public void setProperty(String name, InputStream is) ;
	
	public String getCommand();
	
  public void setInputStream(InputStream is);
  
  public void recycle();
  
  public SVCRequest getRequest();
}
