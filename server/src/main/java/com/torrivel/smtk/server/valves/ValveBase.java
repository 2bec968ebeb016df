/*
 * Abstract base for valves: it supplies a default info string and holds the container the valve is
 * attached to, leaving request handling in invoke to subclasses.
 */
package com.torrivel.smtk.server.valves;

import com.torrivel.smtk.server.Contained;
import com.torrivel.smtk.server.Container;
import com.torrivel.smtk.server.Request;
import com.torrivel.smtk.server.Response;
import com.torrivel.smtk.server.Valve;
import com.torrivel.smtk.server.ValveContext;
import com.torrivel.smtk.server.utils.MessageBundle;

import java.io.IOException;

public abstract class ValveBase 
	implements Valve, Contained 
{
	protected String m_info = "com.torrivel.smtk.server.valves.ValveBase/1.0";

	/**
	 * Null until setContainer is called.
	 */
	protected Container m_container;

	/**
	 * One static bundle, keyed by this package's name, is shared by every subclass.
	 */
	protected static final MessageBundle mb =
		MessageBundle.getBundle(Constants.PACKAGE);
	
	public String getInfo() {
		return (m_info);
	}

	public abstract void invoke(
		Request req, Response rep, ValveContext valveCtx) 
		throws IOException;
	
	public Container getContainer() {
		return (m_container);
	}

	public void setContainer(Container container) {
		m_container = container;
	}

}
