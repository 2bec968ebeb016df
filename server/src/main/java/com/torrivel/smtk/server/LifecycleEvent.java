/*
 * Event handed to lifecycle listeners: the firing component, a type string (the engine and server
 * fire start and stop) and optional data.
 */
package com.torrivel.smtk.server;

import java.util.EventObject;

public class LifecycleEvent extends EventObject {
  private Object m_data;
  private String m_type;
  private Lifecycle m_lifecycle;

  public LifecycleEvent(Lifecycle lifecycle, String type, Object data) {
    super(lifecycle);
    m_lifecycle = lifecycle;
    m_type = type;
    m_data = data;
  }

  public Object getData() {
    return m_data;
  }

  public Lifecycle getLifecycle() {
    return m_lifecycle;
  }

  public String getType() {
    return m_type;
  }
}
