package com.torrivel.smtk.server.connector.dataset;

import com.torrivel.smtk.server.Connector;
import com.torrivel.smtk.server.Container;
import com.torrivel.smtk.server.Lifecycle;
import com.torrivel.smtk.server.LifecycleException;
import com.torrivel.smtk.server.LifecycleListener;
import com.torrivel.smtk.server.Logger;
import com.torrivel.smtk.server.Request;
import com.torrivel.smtk.server.Response;
import com.torrivel.smtk.server.Server;
import com.torrivel.smtk.server.connector.DefaultServerSocketFactory;
import com.torrivel.smtk.server.connector.ServerSocketFactory;
import com.torrivel.smtk.server.utils.LifecycleSupport;
import com.torrivel.smtk.server.utils.MessageBundle;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.AccessControlException;
import java.util.Stack;
import java.util.Vector;

/**
 * Implementation of a Connector that receives requests from and
 * returns responses to Client according to the Torrivel data transfer protocol.
 */

public class GdtpConnector
	implements Connector, Lifecycle, Runnable
{

	//===========================================================================================
	//	Properties
	//===========================================================================================

	/**
	 * The number of accepted socket connections that can be queued
	 * for this Connector (server socket backlog).
	 */
	private int m_acceptCount = 10;

	/**
	 * Adds a listener for the <code>LifecycleEvent</code>. 
	 * @param listener Listener that is notified about LifeCycle changes
	 */
	public void addLifecycleListener(LifecycleListener listener) {
		m_lifecycle.addLifecycleListener(listener);
	}

	/**
	 * 바인드할 IP 주소.
	 */
	private String m_address = null;

	/**
	 * The chunk size.
	 */
	private int m_chunkSize = 100;

	/**
	 * Compression flag.
	 */
	private boolean m_compressed = false;

	/**
	 * Returns the connection timeout for this Connector.
	 */
	public int getConnectionTimeout() {
		return (this.m_connectionTimeout);
	}

	/**
	 * Sets the connection timeout for this Connector.
	 *
	 * @param connectionTimeoutMillis The new timeout in milliseconds
	 */
	public void setConnectionTimeout(int connectionTimeoutMillis) {
		this.m_connectionTimeout = connectionTimeoutMillis;
	}

	/**
	 * The connection timeout for this Connector.
	 */
	private int m_connectionTimeout = Constants.DEFAULT_CONNECTION_TIMEOUT;

	/**
	 * Returns the Container with which we are associated.
	 */
	public Container getContainer() {
		return (this.m_container);
	}

	/**
	 * Returns the <code>ServerSocketFactory</code> to use for this server
	 * socket, constructing a default one if necessary.
	 */
	public ServerSocketFactory getFactory() {
		if (m_factory == null) {
			synchronized (this) {
				m_factory = new DefaultServerSocketFactory();
			}
		}
		return (m_factory);
	}

	/**
	 * Return descriptive information about this Connector implementation and
	 * the corresponding version number, in the format
	 * <code>&lt;description&gt;/&lt;version&gt;</code>.
	 */
	public String getInfo() {
		return (info);
	}

	/**
	 * Gets the maximum number of request processing threads
	 * to be created by this Connector.
	 * 
	 * @return The maximum number of processors which will be started
	 */
	public int getMaxProcessors() {
		return (this.m_maxProcessors);
	}

	/**
	 * Sets the maximum number of request processing threads
	 * to be created by this Connector, which also determines the number
	 * of requests that can be handled simultaneously.
	 *
	 * @param processors The new maximum number of processors
	 */
	public void setMaxProcessors(int processors) {
		m_maxProcessors = processors;
	}

	/**
	 * Maximum number of Processors that will be created
	 * by this Connector
	 */
	private int m_maxProcessors = 20;

	/**
	 * Gets the minimum number of request processing threads
	 * to be created by this Connector.
	 * 
	 * @return The Minimum number of processors which will be started
	 */
	public int getMinProcessors(){
		return (this.m_minProcessors);
	}

	/**
	 * Sets the Minimum number of request processing threads
	 * to be created by this Connector.
	 *
	 * @param processors The new minimum number of processors
	 */
	public void setMinProcessors(int processors) {
		m_minProcessors = processors;
	}

	/**
	 * Minimum number of Processors that will be created
	 * when this Connector starts
	 */
	protected int m_minProcessors = 5;

	/**
	 * Return the port number on which this connector listens for requests.
	 */
	public int getPort() {
		return (this.m_port);
	}

	/**
	 * 바인드할 포트번호.
	 */
	private int m_port = 9090;

	/**
	 * Gets the server with which this connector is associated.
	 */
	public Server getServer() {
		return (m_server);
	}

	/**
	 * The tcp socket tcp_nodelay valuse.
	 */
	private boolean m_tcpNoDelay = true;

	//===========================================================================================
	//	Lifecycles
	//===========================================================================================
	/**
	 * Initialize this Connector by opening the server socket on
	 * the configured port.
	 */
	public void initialize() throws LifecycleException {
		// The flag is set before opening, so a failed open still counts as initialized and cannot
		// be retried.
		if (m_initialized)
			throw new LifecycleException(m_mb.getMessage("GdtpConnector.initialize.alreadyInitialized"));

		m_initialized = true;

		//  Establish a server socket on the specified port
		try {
			m_serverSocket = open();
		} catch (IOException ioe) {
			throw new LifecycleException(m_threadName + ".open", ioe);
		}
	}

	/**
	 * Removes a listener for the <code>LifecycleEvent</code>.
	 *
	 * @param listener Listener that will not be notified about LifeCycle changes anymore
	 */
	public void removeLifecycleListener(LifecycleListener listener) {
		m_lifecycle.removeLifecycleListener(listener);
	}

	/**
	 * Start processing requests via this Connector.
	 * @exception LifecycleException If this Connector is already started
	 */
	public void start() throws LifecycleException {
		if (m_started) {
			throw new LifecycleException(m_mb.getMessage("GdtpConnector.start.alreadyStarted"));
		}

		//start 관련  이벤트 리스너들을 실행한다.
		m_lifecycle.fireLifecycleEvent("start", null); 
		m_started = true;

		m_threadName = "GdtpConnector[" + m_port + "]";
		threadStart();

		// ---Start socket processors---
		// Creates a designated minimum of socket processors 
		synchronized (m_processors) {
			// Creates processors up to the minimum, capped by the maximum unless it is 0 or less.
			// Each attempt increments m_curProcessors even if its start fails, so the loop always
			// ends.
			while (m_curProcessors < m_minProcessors && (m_maxProcessors <= 0 || m_curProcessors <
			m_maxProcessors)) {
				GdtpProcessor processor = newProcessor();
				// New processors go onto the idle stack, ready for createProcessor.
				if (processor != null)
					recycle(processor);
			}
		}
	}

	/**
	 * Stop processing requests via this Connector.
	 * @exception LifecycleException If this Connector is not currently started
	 */
	public void stop() throws LifecycleException {
		if (!m_started) {
			throw new LifecycleException(m_mb.getMessage("GdtpConnector.stop.notStarted"));
		}
		
		//stop 관련 이벤트 리스너를 작동시킨다.
		m_lifecycle.fireLifecycleEvent("stop", null);
		// Processors are stopped in reverse order of creation, after the started flag is cleared.
		m_started = false;

		// ---Stop socket processors---
		// Stops all created socket processors
		int i = m_created.size();
		for (i = i-1; i >=0; i--)
		{
			GdtpProcessor processor = (GdtpProcessor)m_created.elementAt(i);
			if (processor instanceof Lifecycle) {
				try {
					processor.stop();
				} catch (LifecycleException e) {
					e.printStackTrace();
				}
			}
		}

		// Closing the socket under m_threadSync wakes accept() with an exception. The run loop
		// then sees m_stopped and cannot reopen, because reopening takes the same monitor.
		synchronized (m_threadSync) {
			if( m_serverSocket != null) {
				try {
					m_serverSocket.close();
				}catch (IOException ioe) {
				}				
			}
			threadStop();
		}
		m_serverSocket = null;
	}

	//===========================================================================================
	//	Methods
	//===========================================================================================

	/**
	 * The Container used for processing requests received by this Connector.
	 */
	protected Container m_container = null;

	/**
	 * The descriptive information string for this implementation.
	 */
	private static final String info =
		"com.torrivel.smtk.server.connector.dataset.GdtpConnector/1.0";

	/**
	 * The debugging detail level for this Connector.
	 */
	private int m_debug;

	/**
	 * Has this component been initialized?
	 */
	private boolean m_initialized = false;

	/**
	 * The lifecycle event support for this component.
	 */
	protected LifecycleSupport m_lifecycle = new LifecycleSupport(this);
	
	/** 
	 * Error Message bundle.
	 */
	private MessageBundle m_mb = MessageBundle.getBundle(Constants.PACKAGE);

	/**
	 * Has this component been started?
	 */
	private boolean m_started = false;

	/**
	 * The Server Socket.
	 */
	private ServerSocket m_serverSocket = null;

	/**
	 * The shutdown signal to our background thread
	 */
	private boolean m_stopped = false;

	/**
	 * The background thread.
	 */
	private Thread m_thread = null;

	/**
	 * The name to register for the background thread.
	 */
	private String m_threadName = null;

	/**
	 * A Threadsync monitor used to tell the blocked thread (blocked on accept())
	 * that the ServerSocket is being closed.
	 */
	private Object m_threadSync = new Object();

	/**
	 * The server Scoket Factory.
	 */
	private ServerSocketFactory m_factory = null;

	/**
	 * The server with which we are associated.
	 */
	private Server m_server = null;

	//===========================================================================================
	//	Privates
	//===========================================================================================

	/**
	 * Log a message on the Logger associated with our container (if any)
	 *
	 * @param message Message to be logged
	 */
	private void log(String message) {
		// Logging dereferences m_container, so a container must be set before initialize, start or
		// stop.
		Logger logger = m_container.getLogger();
		String localName = m_threadName;
		if (localName == null) {
			localName = "GdtpConnector";
		}

		if (logger != null) {
			logger.log(localName + " " + message);
		} else {
			System.out.println(localName + " " + message);
		}

	}

	/**
	 * Log a message on the Logger associated with our container (if any)
	 *
	 * @param message Message to be logged
	 * @param throwable Associated exception
	 */
	private void log(String message, Throwable throwable) {

		Logger logger = m_container.getLogger();
		String localName = m_threadName;
		if (localName == null)
			localName = "GdtpConnector";

		if (logger != null)
			logger.log(localName + " " + message, throwable);
		else {
			System.out.println(localName + " " + message);
			throwable.printStackTrace(System.out);
		}
	}

	/**
	 * Open and return a new server socket for the current
	 * settings of <code>port</code> and <code>address</code> properties.
	 *
	 * @exception IOException if an input/output error occurs
	 */
	private ServerSocket open() throws IOException {
		// Acquire the server socket factory for this Connector
		ServerSocketFactory factory = getFactory();

		// If no address is specified, open a connection on all addresses
		if (m_address == null) {
			// Any failure with the configured address falls back to binding all addresses on the
			// same port. That includes a failed lookup and a failed bind on that address.
			log(m_mb.getMessage("GdtpConnector.open.allAddresses"));
			try {
				return (factory.createSocket(m_port, m_acceptCount));
			} catch (BindException be) {
				// The port is appended so the bind error says which port was taken.
				throw new BindException(be.getMessage() + ":" + m_port);
			}

		}

		try {
			InetAddress is = InetAddress.getByName(m_address);
			log(m_mb.getMessage("GdtpConnector.open.anAddress", m_address));
			try {
				return (factory.createSocket(m_port, m_acceptCount, is));
			} catch (BindException be) {
				throw new BindException(be.getMessage() + ":" + m_address + ":" + m_port);
			}
		}
		//address에 지정된 주소로 열지 못할경우 IP바인드를 하지 않도록 한다.
		catch(Exception e) {
			e.printStackTrace();
		  	   log(m_mb.getMessage("GdtpConnector.open.noAddress", m_address));
			try {
				return (factory.createSocket(m_port, m_acceptCount));
			} catch (BindException be) {
				throw new BindException(be.getMessage() + ":" +   m_port);
			}			
		}
	}

	/**
	 * Background thread that listens for incoming TCP/IP connections and
	 * hands them over to an appropriate processor.
	 */
	public void run() {
		// Loop until we receive a shutdown signal
		while (!m_stopped) {
			// Accept the next incoming connection from the server socket
			Socket socket = null;
			try {
				socket = m_serverSocket.accept();
				// A timeout of 0 or less leaves the accepted socket without a read timeout.
				if ( m_connectionTimeout > 0)
					socket.setSoTimeout( m_connectionTimeout );
				socket.setTcpNoDelay(m_tcpNoDelay);
			}catch (AccessControlException  ace) {
				log("socket accept security exception", ace);
				continue;
			} catch (IOException e) {
				// the accepted socket failed: close it, the server socket is fine
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException ioe) {
						;
					}
					continue;
				}
				// The accept itself failed, for example because stop closed the socket. The socket
				// is reopened unless shutting down, and the thread exits if reopening fails.
				try {
					// Reopen the server socket unless we are shutting down
					synchronized (m_threadSync) {
						if (m_started && !m_stopped) {
							log("accept: ", e);
						}
						if (!m_stopped) {
							m_serverSocket.close();
							m_serverSocket = open();
						}
					}
					continue;
				} catch (IOException ioe) {
					log("socket reopen: ", ioe);
					break;
				}
			}
			// Hand this socket off to an appropriate processor
			GdtpProcessor processor = createProcessor();
			// With the pool exhausted and the maximum reached, the connection is closed
			// unanswered.
			if (processor == null) {
				try {
					log(m_mb.getMessage("GdtpConnector.run.noProcessor"));
					socket.close();
				} catch (IOException e) {
					;
				}
				continue;
			}
			processor.assign(socket);
		}

		// Notify the threadStop() method that we have shut ourselves down
		synchronized (m_threadSync) {
			m_threadSync.notifyAll();
		}
	}

	/**
	 * Set the Container used for processing requests received by this
	 * Connector.
	 *
	 * @param container The new Container to use
	 */
	public void setContainer(Container container) {
		this.m_container = container;
	}

	/**
	 * Set the server Scoket Factory.
	 *
	 * @param factory The new factory Object
	 */
	public void setFactory(ServerSocketFactory factory) {
		this.m_factory = factory;
	}

	/**
	 * Set the port number on which we listen for requests.
	 *
	 * @param port The new port number
	 */
	public void setPort(int port) {
		this.m_port = port;
	}

	/**
	 * Set the Server that this connector is associated with.
	 *
	 * @param server The server to be set.
	 */
	public void setServer(Server server) {
		this.m_server = server;
	}

	/**
	 * Start the background thread that listens for incoming TCP/IP
	 * connections.
	 */
	private void threadStart() {
		log(m_mb.getMessage("GdtpConnector.threadStart.starting"));
		m_thread = new Thread(this, m_threadName);
		m_thread.start();
	}

	/**
	 * Stop the background thread that is listening for incoming TCP/IP
	 * connections on the specified server port.
	 */
	private void threadStop() {
		log(m_mb.getMessage("GdtpConnector.threadStop.stopping"));

		// The caller must hold m_threadSync, because wait needs the monitor. stop calls this from
		// inside that block.
		m_stopped = true;
		try {
			m_threadSync.wait(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		m_thread = null;
	}


	/**
	 * Create (or allocate) and return a Request object suitable for
	 * specifying the contents of a Request to the responsible Container.
	 */
	public Request createRequest() {
		if (m_debug >= 2)
			log("createRequest: Creating new request");
		RequestImpl request = new RequestImpl();
		return (request);
	}

	/**
	 * Create (or allocate) and return a Response object suitable for
	 * receiving the contents of a Response from the responsible Container.
	 */
	public Response createResponse() {
		if (m_debug >= 2)
			log("createResponse: Creating new response");
		ResponseImpl response = new ResponseImpl();
		return (response);
	}
	
	//===========================================================================================
	//	Support GdtpProcessor-Pool Handling
	//===========================================================================================

	/**
	 * The set of active Processor threads currently available for reservation.
	 */
	private Stack m_processors = new Stack();

	/**
	 * The count of currently created Processor threads.
	 */
	private int m_curProcessors = 0;

	/**
	 * All of the Processor threads that are currently in existence, for
	 * lifecycle support.
	 */
	private Vector m_created = new Vector();

	/**
	 * Create or allocate a new Processor for background thread processing
	 * of incoming connections for this Connector.
	 */
	private GdtpProcessor createProcessor() {

		// An idle processor is reused first. Otherwise one is created while below a positive
		// maximum, and without limit for a negative maximum. A maximum of 0 yields null once the
		// stack is empty.
		synchronized (m_processors) {
			if (m_processors.size() > 0) {
				return ((GdtpProcessor)m_processors.pop());
			} else if ((m_maxProcessors > 0) && (m_curProcessors < m_maxProcessors)) {
				return (newProcessor());
			} else if( m_maxProcessors < 0 ) {
				return newProcessor();
			}
			else
				return (null);
		}

	}

	/**
	 * Return a Processor to the pool of available Processors.
	 *
	 * @param processor Processor to be recycled
	 */
	public void recycle(GdtpProcessor processor) {
        // Recycled processors are handed out again last-in first-out.
        m_processors.push(processor);
    }

	/**
	 * Create, start and return a new Processor instance for this Connector,
	 * adding it to the list of created Processors.
	 */
	private GdtpProcessor newProcessor() {
		// The id is the count before the increment. A processor whose start fails still uses up a
		// slot.
		GdtpProcessor processor = new GdtpProcessor(this, m_curProcessors++);
		if (processor instanceof Lifecycle) {
			try {
				processor.start();
			} catch (LifecycleException e) {
				log("newProcessor", e);
				return (null);
			}
		}
		// Only started processors are recorded, so stop() visits only those.
		m_created.addElement(processor);

		return (processor);
	}

}
