/*
 * A named handler of one request and its response, with an attached logger.
 */
package com.torrivel.smtk.server;

import java.io.IOException;

public interface Container {
  public String getName();

  public Logger getLogger();

  public void setLogger(Logger logger);

  public void invoke(Request req, Response res) throws IOException;
}
