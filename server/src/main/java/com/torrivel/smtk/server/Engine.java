/*
 * A Container that also holds a settable reference to a Server.
 */
package com.torrivel.smtk.server;

public interface Engine extends Container{
	Server getServer();
	
	void setServer(Server server);
}
