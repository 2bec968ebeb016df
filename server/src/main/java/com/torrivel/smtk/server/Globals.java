/*
 * Constants: a base directory read from torrivel.smtk.base, null if unset, plus server info text.
 */
package com.torrivel.smtk.server;

public final class Globals {
	// 게이트러너 홈 디렉토리
	public static final String GATERUNNER_BASE = 
				System.getProperty("torrivel.smtk.base");

	public static final String SERVER_INFO = "Service Manager/1.0.0";
}
