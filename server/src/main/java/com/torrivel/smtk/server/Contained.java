/*
 * Anything holding one Container reference that can be read and replaced.
 */
package com.torrivel.smtk.server;

public interface Contained {
  public Container getContainer();
  
  public void setContainer(Container container);
}
