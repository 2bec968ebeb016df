/*
 * A command-line launcher that either starts the server described in an XML config file or asks a
 * running one to shut down. main takes the singleton and passes the arguments to process, which
 * turns them into start or stop requests and then calls execute. Starting parses the config and
 * builds the server, connectors, engine, logger, valves and engine listeners by reflection,
 * setting their properties from XML attributes. It then initializes and starts the server, blocks
 * in await, and stops it. Stopping parses the same config only to learn the port and the shutdown
 * string, which it sends over a local socket.
 */
package com.torrivel.smtk.server.startup;

import com.torrivel.smtk.server.Connector;
import com.torrivel.smtk.server.Engine;
import com.torrivel.smtk.server.Globals;
import com.torrivel.smtk.server.Lifecycle;
import com.torrivel.smtk.server.LifecycleException;
import com.torrivel.smtk.server.LifecycleListener;
import com.torrivel.smtk.server.Logger;
import com.torrivel.smtk.server.Pipeline;
import com.torrivel.smtk.server.Server;
import com.torrivel.smtk.server.Valve;
import com.torrivel.smtk.server.utils.ConfigFailedException;
import com.torrivel.smtk.server.utils.MessageBundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class GateRunner {

	private GateRunner() {
	}

	private String configFile = "config/server.xml";
	private String envFile = "config/env.xml";

	/**
	 * started and stopped record the last completed action of this instance. starting and stopping
	 * are one-shot requests that arguments sets and execute clears.
	 */
	private boolean started = false;
	private boolean starting = false;
	private boolean stopped = false;
	private boolean stopping = false;

	private Document doc;

	private static GateRunner runner;
	private static final MessageBundle mb = MessageBundle.getBundle(Constants.PACKAGE);

	protected Server server;
	private Connector connector;

	protected boolean arguments(String[] args) {
		boolean isConfig = false;
		
		// With no arguments, usage is printed and nothing runs.
		if (args.length < 1) {
			usage();
			return false;
		}

		// Parse command line options
		for (int i = 0; i < args.length; i++) {
			if (isConfig) {
				configFile = args[i];
				isConfig = false;
			} else if (args[i].equals("start")) {
				starting = true;
			} else if (args[i].equals("stop")) {
				stopping = true;
			} else {			
				usage();
				return false;
			}
		}
		return true;
	}

	/**
	 * Turns an attribute name into setter form, e.g. "port" becomes "Port", giving setPort. Null
	 * or empty input is returned unchanged.
	 */
	private static String capitalize(String name) {
		if (name == null || name.length() == 0) return name;

		char chars[] = name.toCharArray();
		chars[0] = Character.toUpperCase(chars[0]);
		return (new String(chars));
	}

	protected void execute() throws LifecycleException, ConfigFailedException {
		if (starting) {
			starting = false;
			// This guard only stops a repeat within the same instance of the singleton.
			if (started) {
				System.out.println(mb.getMessage("GateRunner.execute.alreadyStarted"));
				return;
			}
			start();
			// This runs only after start() returns, which happens once await has ended and the
			// server has been stopped.
			started = true;
			stopped = !started;

		} else if (stopping) {
			stopping = false;
			if (stopped) {
				System.out.println(mb.getMessage("GateRunner.execute.alreadyStopped"));
				return;
			}
			stop();
			stopped = true;
			started = !stopped;
		}
	}

	public Server getServer() {
		return server;
	}

	private Object loadServerObject(String className)
			throws ClassNotFoundException, InstantiationException,
			IllegalAccessException {
		Object o = null;

		// The class must have an accessible no-argument constructor, or newInstance throws.
		Class cls = Class.forName(className);
		o = cls.newInstance();

		return o;
	}

	private void loadServerProperties(Document doc) throws ConfigFailedException {
		try {
			Node node = null;

			// A null document means readXml failed, so the config path is reported.
			if (doc == null) throw new ConfigFailedException(configFile);

			// The /server, /server/engine and /server/engine/logger elements must exist and each
			// must carry a className attribute. Otherwise getAttributes or getNodeValue is called
			// on null, and that exception is not one of the types caught below.
			node = XPathAPI.selectSingleNode(doc, "/server");
			NamedNodeMap attrs = node.getAttributes();
			Server server = (Server) loadServerObject(attrs.getNamedItem(
					"className").getNodeValue());
			setAttribute(attrs, server);

			NodeList nodes = null;
			nodes = XPathAPI.selectNodeList(doc, "/server/connector");
			// Iterating backwards adds connectors in reverse document order: for elements A then
			// B, addConnector receives B and then A. Valves and listeners below follow the same
			// order.
			for (int i = nodes.getLength() - 1; i >= 0; i--) {
				attrs = nodes.item(i).getAttributes();
				Connector connector = (Connector) loadServerObject(attrs
						.getNamedItem("className").getNodeValue());
				setAttribute(attrs, connector);

				server.addConnector(connector);
			}

			node = XPathAPI.selectSingleNode(doc, "/server/engine");
			attrs = node.getAttributes();
			Engine engine = (Engine) loadServerObject(attrs.getNamedItem(
					"className").getNodeValue());
			setAttribute(attrs, engine);

			node = XPathAPI.selectSingleNode(doc, "/server/engine/logger");
			attrs = node.getAttributes();
			Logger logger = (Logger) loadServerObject(attrs.getNamedItem(
					"className").getNodeValue());
			setAttribute(attrs, logger);

			engine.setLogger(logger);

			// The engine class must also implement Pipeline, and for listeners Lifecycle, or the
			// casts below throw ClassCastException.
			nodes = XPathAPI.selectNodeList(doc, "/server/engine/valve");
			for (int i = nodes.getLength() - 1; i >= 0; i--) {
				attrs = nodes.item(i).getAttributes();
				Valve valve = (Valve) loadServerObject(attrs.getNamedItem(
						"className").getNodeValue());
				setAttribute(attrs, valve);

				((Pipeline) engine).addValve(valve);
			}

			// Listeners get no setAttribute call, so only their className attribute is used.
			nodes = XPathAPI.selectNodeList(doc, "/server/engine/listener");
			for (int i = nodes.getLength() - 1; i >= 0; i--) {
				attrs = nodes.item(i).getAttributes();

				LifecycleListener enginelistener = (LifecycleListener) loadServerObject(attrs
						.getNamedItem("className").getNodeValue());

				((Lifecycle) engine).addLifecycleListener(enginelistener);
			}

			// The engine is attached only after its logger, valves and listeners are in place.
			server.setContainer(engine);

			// The local server shadows the field, so the field is assigned only here, after every
			// step has succeeded.
			setServer(server);
			
		} catch (TransformerException te) {
			throw new ConfigFailedException(te);
		} catch (IllegalArgumentException iare) {
			throw new ConfigFailedException(iare);
		} catch (IllegalAccessException iace) {
			throw new ConfigFailedException(iace);
		} catch (InvocationTargetException ite) {
			throw new ConfigFailedException(ite);
		} catch (DOMException de) {
			throw new ConfigFailedException(de);
		} catch (ClassNotFoundException cne) {
			throw new ConfigFailedException(cne);
		} catch (InstantiationException ie) {
			throw new ConfigFailedException(ie);
		}
	}

	public void process(String[] args) throws LifecycleException, ConfigFailedException {
		if(arguments(args)) execute();
	}

	/**
	 * A relative path is resolved against Globals.GATERUNNER_BASE. On any read or parse error the
	 * stack trace is printed and null is returned, which loadServerProperties turns into
	 * ConfigFailedException.
	 */
	private Document readXml(String configFile) {
		if (configFile == null) return null;

		File file = new File(configFile);
		if (!file.isAbsolute())
			file = new File(Globals.GATERUNNER_BASE, configFile);

		InputSource inputSrc = null;
		Document doc = null;

		try {
			inputSrc = new InputSource(new FileInputStream(file));
			DocumentBuilderFactory dbfactory = DocumentBuilderFactory
					.newInstance();
			// External general and parameter entities are switched off, so the parser does not
			// load them.
			dbfactory.setNamespaceAware(true);
			// do not resolve external entities
			dbfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder docBuilder = dbfactory.newDocumentBuilder();
			
			doc = docBuilder.parse(inputSrc);
			
		}  catch (FileNotFoundException fnfe) {
			mb.getMessage("GateRunner.readXml.fnfe", fnfe);
			fnfe.printStackTrace(System.out);
		} catch (ParserConfigurationException pce) {
			mb.getMessage("GateRunner.readXml.pce", pce);
			pce.printStackTrace(System.out);
		} catch (SAXException saxe) {
			mb.getMessage("GateRunner.readXml.saxe", saxe);
			saxe.printStackTrace(System.out);
			if (saxe.getException() != null) {
				System.out.println("------------- Root Cause -------------");
				saxe.getException().printStackTrace(System.out);
			}
		} catch (IOException ioe) {
			mb.getMessage("GateRunner.readXml.ioe", ioe);
			ioe.printStackTrace(System.out);
		}
		
		return doc;
	}

	/**
	 * For each attribute except className, the method looks for a public one-argument method named
	 * set plus the capitalized name, taking a String, int or boolean. It converts the value and
	 * invokes the method. Methods are scanned from the end and the first supported match wins. An
	 * attribute with no such method is ignored.
	 */
	private void setAttribute(NamedNodeMap attrs, Object o)
			throws IllegalArgumentException, IllegalAccessException,
			InvocationTargetException {

		for (int i = attrs.getLength() - 1; i >= 0; i--) {
			Node attr = attrs.item(i);
			String name = attr.getNodeName();
			String value = attr.getNodeValue();

			if (name.equals("className")) continue;

			String setter = "set" + capitalize(name);
			Method[] methods = o.getClass().getMethods();
			for (int j = methods.length - 1; j >= 0; j--) {
				Class[] paramT = methods[j].getParameterTypes();
				if (setter.equals(methods[j].getName()) && paramT.length == 1) {
					String typeName = paramT[0].getName();
					if ("java.lang.String".equals(typeName)) {
						methods[j].invoke(o, value);
						break;
					} else if ("int".equals(typeName)) {
						// port="8080" calls setPort(8080). A non-numeric value throws
						// NumberFormatException, an IllegalArgumentException, which
						// loadServerProperties wraps in ConfigFailedException.
						methods[j].invoke(o, new Integer(value));
						break;
					} else if ("boolean".equals(typeName)) {
						// The result is true only for "true", ignoring case; any other text gives
						// false.
						methods[j].invoke(o, new Boolean(value));
						break;
					}
				}
			}
		}
	}

	public void setServer(Server server) {
		this.server = server;
	}

	protected void start() throws LifecycleException, ConfigFailedException {
		doc = readXml(configFile);
		loadServerProperties(doc);

		server.initialize();

		if (server instanceof Lifecycle) {
			((Lifecycle) server).start();
		}

		// This blocks until the server's await returns, so start does not return while the server
		// runs.
		server.await();

		if (server instanceof Lifecycle) {
			// Failures while stopping are printed with their root cause rather than thrown.
			try {
				((Lifecycle) server).stop();
			} catch (LifecycleException e) {
				System.out.println("GateRunner.stop: " + e);
				e.printStackTrace(System.out);
				if (e.getThrowable() != null) {
					System.out.println("----- Root Cause -----");
					e.getThrowable().printStackTrace(System.out);
				}
			}
		}
	}

	protected void stop() throws LifecycleException, ConfigFailedException {

		// The full config is rebuilt only to read the port and the shutdown string of the target
		// server.
		doc = readXml(configFile);
		loadServerProperties(doc);

		try {
			Socket socket = new Socket("127.0.0.1", server.getPort());
			OutputStream stream = socket.getOutputStream();
			String shutdown = server.getShutdown();
			// OutputStream.write(int) sends the low eight bits of each char, one byte per
			// character.
			for (int i = 0; i < shutdown.length(); i++)
				stream.write(shutdown.charAt(i));
			stream.flush();
			stream.close();
			socket.close();
		} catch (IOException e) {
			System.out.println("GateRunner.stop: " + e);
			e.printStackTrace(System.out);
			// A failed connection or write ends the JVM with status 1.
			System.exit(1);
		}
	}

	protected void usage() {
		System.out.println("usage: java com.torrivel.smtk.server.startup.GateRunner { start | stop }");
	}


	public static void main(String[] args) {
		try {
			GateRunner.singleton().process(args);
		} catch (LifecycleException e) {
			e.printStackTrace();
		} catch (ConfigFailedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized, so concurrent first calls create only one instance.
	 */
	public static synchronized GateRunner singleton() {
		if (null == runner) {
			runner = new GateRunner();
		}

		return runner;
	}
}
