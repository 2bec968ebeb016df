/*
 * One server action: reads an SVCRequest, fills an SVCResponse, may throw CommandException.
 */
package com.torrivel.smtk.server;

public interface Command {
  void doCommand(SVCRequest req, SVCResponse res) throws CommandException;
}
