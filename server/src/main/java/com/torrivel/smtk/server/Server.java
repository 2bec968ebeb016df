/*
 * Server contract: name, port and shutdown string, an initialize step and await, one Container,
 * and a set of Connectors that can be added, listed and removed.
 */
package com.torrivel.smtk.server;

public interface Server {
	public String getinfo();
	
	public String getName();
	
	public void setName(String name);
	
	public void initialize() throws LifecycleException;


  public int getPort();
  
  public void setPort(int port);
  
  public String getShutdown();
  
  public void setShutdown(String shutdown);
	
  public void await();

  public Container getContainer();


  public void setContainer(Container container);

  public void addConnector(Connector connector);


  public Connector[] findConnectors();
  
  public void removeConnector(Connector connector);
}
