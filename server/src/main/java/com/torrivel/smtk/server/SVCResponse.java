/*
 * Output sink for commands: named properties as text, streams or bytes, plus an accumulate step.
 */
package com.torrivel.smtk.server;

import java.io.InputStream;

public interface SVCResponse {
  public void setProperty(String name, String value);
  
  public void accumulate();
  
  public void setProperty(String name, InputStream is) ;
  
  public void setProperty(String name, byte[] bytes);
}
