/*
 * Processing step that handles a Request and Response, given a ValveContext to continue.
 */
package com.torrivel.smtk.server;

import java.io.IOException;

public interface Valve {
	public String getInfo();
	
	public void invoke(Request req, Response res, ValveContext valveContext) throws IOException;
}
