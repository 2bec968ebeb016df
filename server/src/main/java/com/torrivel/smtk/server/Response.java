/*
 * Connector-side response over an OutputStream that can be flushed, recycled and viewed as an
 * SVCResponse.
 */
package com.torrivel.smtk.server;

import java.io.IOException;
import java.io.OutputStream;

public interface Response {
  public void flush() throws IOException;
  
  public void recycle();
  
  public void setOutputStream(OutputStream os);
  
  public SVCResponse getResponse();
}
