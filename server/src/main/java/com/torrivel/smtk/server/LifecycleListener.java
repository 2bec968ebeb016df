/*
 * Callback interface notified through lifecycleEvent with a LifecycleEvent.
 */
package com.torrivel.smtk.server;

public interface LifecycleListener {
  public void lifecycleEvent(LifecycleEvent event);
}
