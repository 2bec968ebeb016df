/*
 * A request handler to which valves can be added in order.
 */
package com.torrivel.smtk.server;

public interface Pipeline {
  public void addValve(Valve valve);
}
