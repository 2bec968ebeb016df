/*
 * Holds a settable protocol string and a Container reference.
 */
package com.torrivel.smtk.server;

public interface Mapper {
  public String getProtocol();

  public void setProtocol(String protocol);

  public Container getContainer();

  public void setContainer(Container container);
}
