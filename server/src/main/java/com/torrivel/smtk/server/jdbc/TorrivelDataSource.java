/*
 * A DataSource configured by one DOM node and nothing else. Each connection request scans that
 * node's child elements whose local name is "jdbc", case-insensitively, for url, driver, user and
 * password attributes. It then loads the driver class and asks DriverManager for a connection.
 * Nothing is cached, so every call reads the node again. The logging, timeout and wrapper methods
 * always throw.
 */
package com.torrivel.smtk.server.jdbc;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

import javax.sql.DataSource;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TorrivelDataSource implements DataSource {

	private NamedNodeMap m_attrs;
	private Node m_node;

	public TorrivelDataSource(Node ctx) {
		m_node = ctx;
	}

	public Connection getConnection() throws SQLException {
		String user = null, password = null;
		// If several jdbc children exist, the last one's values win; with none, user and password
		// stay null, and a jdbc child lacking either attribute makes getNamedItem return null and
		// the call throw NullPointerException.
		NodeList child = m_node.getChildNodes();
		for (int j = 0; j < child.getLength(); j++) {
			if ("jdbc".equalsIgnoreCase(child.item(j).getLocalName())) {
				NamedNodeMap childAttrs = child.item(j).getAttributes();
				user = childAttrs.getNamedItem("user").getNodeValue();
				password = childAttrs.getNamedItem("password").getNodeValue();
			}
		}
		return getConnection(user, password);
	}

	/**
	 * Explicit credentials are used as given, and only url and driver are taken from the jdbc
	 * child, where again the last one wins.
	 */
	public Connection getConnection(String username, String password) throws SQLException {
		String url = null, driver = null;
		NodeList child = m_node.getChildNodes();
		for (int j = 0; j < child.getLength(); j++) {
			if ("jdbc".equalsIgnoreCase(child.item(j).getLocalName())) {
				NamedNodeMap childAttrs = child.item(j).getAttributes();
				url = childAttrs.getNamedItem("url").getNodeValue();
				driver = childAttrs.getNamedItem("driver").getNodeValue();
			}
		}

		try {
			// Loading the class lets an older-style driver register itself with DriverManager; a
			// missing class becomes an SQLException carrying only its text.
			Class.forName(driver);
		} catch (ClassNotFoundException cnfe) {
			throw new SQLException(cnfe.toString());
		}
		return DriverManager.getConnection(url, username, password);
	}

	public PrintWriter getLogWriter() throws SQLException {
		throw new SQLException("This method is not supported");
	}

	public void setLogWriter(PrintWriter out) throws SQLException {
		throw new SQLException("This method is not supported");
	}

	public void setLoginTimeout(int seconds) throws SQLException {
		throw new SQLException("This method is not supported");
	}

	public int getLoginTimeout() throws SQLException {
		throw new SQLException("This method is not supported");
	}

	public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException("This method is not supported");
	}

	public Object unwrap(Class iface) throws SQLException {
		throw new SQLException("This method is not supported");
	}

	public boolean isWrapperFor(Class iface) throws SQLException {
		throw new SQLException("This method is not supported");
	}
}
