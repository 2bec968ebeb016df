package com.torrivel.smtk.server.connector;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * 서버쪽 accept socket 을 반환하는 factory 클래스이다.
 */

public interface ServerSocketFactory 
{
	
	/**
	 * Return a server socket for specified port number.
	 * 
	 * @param port 서버 포트번호
	 */
	public ServerSocket createSocket(int port)
		throws IOException;

	/**
	 * Return a server socket for specified port number.
	 * listen 할 최대 연결 대기수를 설정한다.
	 * 
	 * @param port 서버 포트번호
	 * @param backlog Maximum length of the queue of incoming connections on the specified server socket. 
	 */
	public ServerSocket createSocket(int port, int backlog)
		throws IOException;

	/**
	 * Return a server socket for specified port number.
	 * listen할 최대 연결 대기수를 결정하고, binding될 ip 주소를 결정한다.
	 * 
	 * @param port 서버 포트번호
	 * @param backlog Maximum length of the queue of incoming connections on the specified server socket. 
	 * @param ifAddress Address of network interfaces that server will listen on 
	 */
	public ServerSocket createSocket(int port, int backlog, InetAddress ifAddress)
		throws IOException;
  
}
