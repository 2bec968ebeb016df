/*
 * Callback interface that receives ContainerEvent notifications through containerEvent.
 */
package com.torrivel.smtk.server;

public interface ContainerListener {

  public void containerEvent(ContainerEvent event);
}
