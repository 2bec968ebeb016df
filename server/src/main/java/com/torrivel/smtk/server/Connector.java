/*
 * Configuration contract linking a ServerSocketFactory, a Container and a Server, with an
 * initialize step that can fail with LifecycleException.
 */
package com.torrivel.smtk.server;

import com.torrivel.smtk.server.connector.ServerSocketFactory;

public interface Connector {
	public ServerSocketFactory getFactory();
	
  public String getInfo();


  public void initialize() throws LifecycleException;

  public void setFactory(ServerSocketFactory factory);

  public Container getContainer();


  public Server getServer();
  
  public void setContainer(Container container);

  public void setServer(Server server);
}
