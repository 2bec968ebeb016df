package com.torrivel.smtk.server.connector.dataset;

/**
 * A collection of static constants for the GdtpConnector class.
 */

public class Constants
{

//===========================================================================================
//	Static Constants
//===========================================================================================

	/**
	 * GDTP default connection time out (ms)
	 */
	public static final int DEFAULT_CONNECTION_TIMEOUT = 60000;

	/**
	 * The packet delimiter used in this protocol.
	 */
	public static final String DELIMITER = "--maple207&riverstone&pinecone&harbor&lantern&19981231";

	/**
	 * The Binary Packet Type.
	 */
	public static final byte P_BIN[] = {'0', '1'};		

	/**
	 * The Control Packet Type.
	 */
	public static final byte P_CONTROL[] = {'0', '0'};	

	/**
	 * The Error Packet Type.
	 */
	public static final byte P_ERR[] = {'9', '9'};		

	/**
	 * The package name for this package.
	 */
	public static final String PACKAGE = "com.torrivel.smtk.server.connector.dataset";
	
	/**
	 * GDTP Processor Active Status
	 */
	public static final int PROCESSOR_ACTIVE = 1;

	/**
	 * GDTP Processor Idle Status
	 */
	public static final int PROCESSOR_IDLE = 0;
	
	/**
	 * Server Information.
	 */
	public static final String ServerInfo = "Service Manager/1.0.0 (Gdtp/1.0 Connector)";

	/**
	 * The Start Packet Indication.
	 */
	public static final byte START_PKT[] = {	(byte)0xfe, (byte)'S', (byte)'H', (byte)'h',
												(byte)'I', (byte)'F', (byte)'f', (byte)'T',
												(byte)'T', (byte)'t', (byte)'O', (byte)'I',
												(byte)'i', (byte)'N', (byte)'B', (byte)'b', };
	
	/**
	 * GDTP Protocol Version
	 */
	public static final byte VERSION[] = {	(byte)'0', (byte)'2', (byte)':', (byte)'0',
											(byte)'0', (byte)'2', (byte)'.', (byte)'0',
											(byte)'0', (byte)'5', (byte)'.', (byte)'0',
											(byte)'0', (byte)'0', (byte)'.', (byte)'0',
											(byte)'0', (byte)'1' };
}
