/*
 * Each invoke builds a fresh context that walks the added valves in the order they were added,
 * then the basic valve. No two requests share progress through the chain. Valves are kept in an
 * array that is replaced on each add. start and stop place the listener events inside the logger's
 * own start and stop when the logger is itself a lifecycle component.
 */
package com.torrivel.smtk.server.kernel;

import com.torrivel.smtk.server.Contained;
import com.torrivel.smtk.server.Engine;
import com.torrivel.smtk.server.Lifecycle;
import com.torrivel.smtk.server.LifecycleException;
import com.torrivel.smtk.server.LifecycleListener;
import com.torrivel.smtk.server.Logger;
import com.torrivel.smtk.server.Pipeline;
import com.torrivel.smtk.server.Request;
import com.torrivel.smtk.server.Response;
import com.torrivel.smtk.server.Server;
import com.torrivel.smtk.server.Valve;
import com.torrivel.smtk.server.ValveContext;
import com.torrivel.smtk.server.utils.LifecycleSupport;

import java.io.IOException;

/**
 * The Engine: passes each request through its valves, then through the
 * basic valve that runs the command the request names.
 */
public class GenericEngine implements Engine, Pipeline, Lifecycle {
	private String m_name = "GenericEngine";
	private int m_debug = 0;
	private Logger m_logger = null;
	private Server m_server = null;
	private Valve[] m_valves = new Valve[0];
	/**
	 * Runs after the last added valve. The constructor ties it to this engine so it can reach the
	 * engine's logger.
	 */
	private GenericEngineValve m_basic = new GenericEngineValve();
	protected LifecycleSupport m_lifecycle = new LifecycleSupport(this);

	public GenericEngine() {
		m_basic.setContainer(this);
	}

	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		m_name = name;
	}

	public int getDebug() {
		return m_debug;
	}

	public void setDebug(int debug) {
		m_debug = debug;
	}

	public Logger getLogger() {
		return m_logger;
	}

	public void setLogger(Logger logger) {
		m_logger = logger;
		if (logger != null) logger.setContainer(this);
	}

	public Server getServer() {
		return m_server;
	}

	public void setServer(Server server) {
		m_server = server;
	}

	public void addValve(Valve valve) {
		if (valve instanceof Contained) ((Contained) valve).setContainer(this);

		// Grows by one slot per call, so a valve added twice runs twice.
		Valve[] result = new Valve[m_valves.length + 1];
		System.arraycopy(m_valves, 0, result, 0, m_valves.length);
		result[m_valves.length] = valve;
		m_valves = result;
	}

	public void invoke(Request req, Response res) throws IOException {
		new EngineValveContext().invokeNext(req, res);
	}

	public void addLifecycleListener(LifecycleListener listener) {
		m_lifecycle.addLifecycleListener(listener);
	}

	public void removeLifecycleListener(LifecycleListener listener) {
		m_lifecycle.removeLifecycleListener(listener);
	}

	public void start() throws LifecycleException {
		if (m_logger instanceof Lifecycle) ((Lifecycle) m_logger).start();
		m_lifecycle.fireLifecycleEvent("start", null);
	}

	public void stop() throws LifecycleException {
		m_lifecycle.fireLifecycleEvent("stop", null);
		if (m_logger instanceof Lifecycle) ((Lifecycle) m_logger).stop();
	}

	/** Hands a request on from valve to valve, the basic valve last. **/
	private class EngineValveContext implements ValveContext {
		private int m_stage = 0;

		public void invokeNext(Request req, Response res) throws IOException {
			// The stage advances before the valve runs, so a valve that calls invokeNext reaches
			// the next one. With two valves, stages 0 and 1 run them, 2 runs the basic valve, and
			// any later call does nothing. A valve that does not call invokeNext ends the request
			// there.
			int stage = m_stage++;
			if (stage < m_valves.length)
				m_valves[stage].invoke(req, res, this);
			else if (stage == m_valves.length)
				m_basic.invoke(req, res, this);
		}
	}
}
