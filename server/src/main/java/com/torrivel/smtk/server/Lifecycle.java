/*
 * A component that can be started and stopped, with listeners for its lifecycle events.
 */
package com.torrivel.smtk.server;

public interface Lifecycle {
  public void addLifecycleListener(LifecycleListener listener);

  public void removeLifecycleListener(LifecycleListener listener);

  public void start() throws LifecycleException;

  public void stop() throws LifecycleException;
}
