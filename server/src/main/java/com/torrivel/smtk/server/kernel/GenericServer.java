/*
 * Holds one container and a growing array of connectors. It keeps every connector pointed at the
 * current container whichever of the two is set first. initialize prepares the connectors, and
 * start brings up the container before the connectors, while stop goes in reverse order. await
 * blocks the calling thread on a loopback port until the shutdown string arrives.
 */
package com.torrivel.smtk.server.kernel;

import com.torrivel.smtk.server.Connector;
import com.torrivel.smtk.server.Container;
import com.torrivel.smtk.server.Globals;
import com.torrivel.smtk.server.Lifecycle;
import com.torrivel.smtk.server.LifecycleException;
import com.torrivel.smtk.server.LifecycleListener;
import com.torrivel.smtk.server.Server;
import com.torrivel.smtk.server.utils.LifecycleSupport;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The Server: holds the connectors and the engine, and waits on the
 * shutdown port for the shutdown string.
 */
public class GenericServer implements Server, Lifecycle {
	private String m_name = "ServiceManager";
	/** the port that await() listens on for the shutdown string **/
	private int m_port = 8005;
	private String m_shutdown = "SHUTDOWN";
	private Container m_container = null;
	private Connector[] m_connectors = new Connector[0];
	protected LifecycleSupport m_lifecycle = new LifecycleSupport(this);

	public String getinfo() {
		return Globals.SERVER_INFO;
	}

	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		m_name = name;
	}

	public int getPort() {
		return m_port;
	}

	public void setPort(int port) {
		m_port = port;
	}

	public String getShutdown() {
		return m_shutdown;
	}

	public void setShutdown(String shutdown) {
		m_shutdown = shutdown;
	}

	public Container getContainer() {
		return m_container;
	}

	/** Sets the engine and hands it to the connectors. **/
	public void setContainer(Container container) {
		// Connectors added before the container get it here; connectors added later get it in
		// addConnector.
		m_container = container;
		for (int i = 0; i < m_connectors.length; i++)
			m_connectors[i].setContainer(container);
	}

	public void addConnector(Connector connector) {
		connector.setServer(this);
		// May be null if no container is set yet; setContainer hands it on later.
		connector.setContainer(m_container);

		Connector[] result = new Connector[m_connectors.length + 1];
		System.arraycopy(m_connectors, 0, result, 0, m_connectors.length);
		result[m_connectors.length] = connector;
		m_connectors = result;
	}

	public Connector[] findConnectors() {
		// Returns the live array, not a copy. Adding or removing a connector replaces the array
		// rather than changing it.
		return m_connectors;
	}

	public void removeConnector(Connector connector) {
		// Removes only the first match by identity. A connector that is not present leaves the
		// array as it is.
		for (int i = 0; i < m_connectors.length; i++) {
			if (m_connectors[i] == connector) {
				Connector[] result = new Connector[m_connectors.length - 1];
				System.arraycopy(m_connectors, 0, result, 0, i);
				System.arraycopy(m_connectors, i + 1, result, i, m_connectors.length - i - 1);
				m_connectors = result;
				return;
			}
		}
	}

	public void initialize() throws LifecycleException {
		for (int i = 0; i < m_connectors.length; i++)
			m_connectors[i].initialize();
	}

	/**
	 * Waits on 127.0.0.1:port and returns when the shutdown string is read.
	 */
	public void await() {
		ServerSocket serverSocket = null;
		try {
			serverSocket = new ServerSocket(m_port, 1, InetAddress.getByName("127.0.0.1"));
		} catch (IOException e) {
			System.out.println("GenericServer.await: create[" + m_port + "]: " + e);
			return;
		}

		while (true) {
			StringBuffer command = new StringBuffer();
			Socket socket = null;
			try {
				socket = serverSocket.accept();
				// A client that sends nothing times out after ten seconds, and the text read so
				// far is still compared below.
				socket.setSoTimeout(10000);
				InputStream stream = socket.getInputStream();
				int ch;
				// Stops at the first control character, at end of stream (read gives -1), or at
				// 1024 characters. For example, SHUTDOWN followed by a newline reads as SHUTDOWN
				// and matches, while SHUTDOWN NOW keeps the space and does not.
				while (command.length() < 1024 && (ch = stream.read()) >= 32)
					command.append((char) ch);
				socket.close();
			} catch (IOException e) {
				System.out.println("GenericServer.await: read: " + e);
				try {
					if (socket != null) socket.close();
				} catch (IOException ce) {
				}
			}

			// Any other text, empty included, is reported and the loop waits for the next
			// connection.
			if (command.toString().equals(m_shutdown)) break;
			System.out.println("GenericServer.await: Invalid shutdown command '" + command + "' received");
		}

		try {
			serverSocket.close();
		} catch (IOException e) {
		}
	}

	public void addLifecycleListener(LifecycleListener listener) {
		m_lifecycle.addLifecycleListener(listener);
	}

	public void removeLifecycleListener(LifecycleListener listener) {
		m_lifecycle.removeLifecycleListener(listener);
	}

	/** Starts the engine, then the connectors. **/
	public void start() throws LifecycleException {
		// Listeners hear start before anything is started.
		m_lifecycle.fireLifecycleEvent("start", null);
		if (m_container instanceof Lifecycle)
			((Lifecycle) m_container).start();
		for (int i = 0; i < m_connectors.length; i++) {
			if (m_connectors[i] instanceof Lifecycle)
				((Lifecycle) m_connectors[i]).start();
		}
	}

	/** Stops the connectors, then the engine. **/
	public void stop() throws LifecycleException {
		// Listeners hear stop before anything is stopped. Connectors stop first, then the
		// container.
		m_lifecycle.fireLifecycleEvent("stop", null);
		for (int i = 0; i < m_connectors.length; i++) {
			if (m_connectors[i] instanceof Lifecycle)
				((Lifecycle) m_connectors[i]).stop();
		}
		if (m_container instanceof Lifecycle)
			((Lifecycle) m_container).stop();
	}
}
