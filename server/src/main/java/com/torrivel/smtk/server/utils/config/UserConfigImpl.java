/*
 * Reads one user's description, expiry, password and user name from the attribute map of an XML
 * element, looking each attribute up by name on every call with no caching or conversion.
 */
package com.torrivel.smtk.server.utils.config;

import com.torrivel.smtk.server.utils.UserConfig;

import org.w3c.dom.NamedNodeMap;

public class UserConfigImpl implements UserConfig {

	//------------------------------------------------------------
	// instance field
	//------------------------------------------------------------

	private NamedNodeMap m_attrs;
	
	//------------------------------------------------------------
	// constructor
	//------------------------------------------------------------

	public UserConfigImpl(NamedNodeMap attrs) {
		m_attrs = attrs;
	}

	//------------------------------------------------------------
	// local public method 
	//------------------------------------------------------------

	public String getDesc() {
		// If the attribute is absent, getNamedItem returns null and getNodeValue throws
		// NullPointerException; every getter here shares this.
		return m_attrs.getNamedItem("desc").getNodeValue();
	}

	public String getExpireday() {
		// The value comes back as the raw attribute string, unparsed.
		return m_attrs.getNamedItem("expire").getNodeValue();
	}
	
	public String getPasswd() {
		return m_attrs.getNamedItem("password").getNodeValue();
	}
	
	public String getUserName() {
		return m_attrs.getNamedItem("username").getNodeValue();
	}

}
