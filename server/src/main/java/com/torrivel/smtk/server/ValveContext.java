/*
 * Lets a valve hand the request and response on to the next stage.
 */
package com.torrivel.smtk.server;

import java.io.IOException;

public interface ValveContext {
	public void invokeNext(Request req, Response res) throws IOException;
}
