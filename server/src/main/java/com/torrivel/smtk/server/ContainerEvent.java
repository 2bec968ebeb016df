/*
 * Event object carrying a Container, a string type and arbitrary data; the container is both the
 * EventObject source and a separate field.
 */
package com.torrivel.smtk.server;

import java.util.EventObject;

public class ContainerEvent extends EventObject {
  private Object m_data;
  private String m_type;
  private Container m_container;
  
  /**
   * EventObject rejects a null source, so the container is never null when toString later calls
   * getName on it.
   */
  public ContainerEvent(Container container, String type, Object data) {
    super(container);
    m_container = container;
    m_type = type;
    m_data = data;
  }
  
  public Object getData() {
    return m_data;
  }
  
  public String getType() {
    return m_type;
  }
  
  public String toString() {
    return "ContainerEvent['" + getContainer().getName() + "','" +
           getType() + "']";
  }

  public Container getContainer() {
    return m_container;
  }
}
