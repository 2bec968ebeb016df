/*
 * Creates a plain server socket on each call, passing the port, backlog and bind address straight
 * to ServerSocket.
 */
package com.torrivel.smtk.server.connector;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * 일반 ServerSocket 을 반환하는 기본 factory 클래스이다.
 */

public class DefaultServerSocketFactory implements ServerSocketFactory
{
	public ServerSocket createSocket(int port)
		throws IOException
	{
		return new ServerSocket(port);
	}

	public ServerSocket createSocket(int port, int backlog)
		throws IOException
	{
		return new ServerSocket(port, backlog);
	}

	public ServerSocket createSocket(int port, int backlog, InetAddress ifAddress)
		throws IOException
	{
		// A null ifAddress binds every local address, and port 0 lets the system pick a free port.
		return new ServerSocket(port, backlog, ifAddress);
	}
}
