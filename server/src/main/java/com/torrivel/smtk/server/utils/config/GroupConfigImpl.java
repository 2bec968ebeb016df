/*
 * Exposes one group's settings from the attribute map of an XML element, looking each attribute up
 * by name on every call with no caching. The user list is kept apart from the attributes: addUsers
 * stores an array and getUsers hands back that same array.
 */
package com.torrivel.smtk.server.utils.config;

import com.torrivel.smtk.server.utils.GroupConfig;

import org.w3c.dom.NamedNodeMap;

public class GroupConfigImpl implements GroupConfig {

	//------------------------------------------------------------
	// instance field
	//------------------------------------------------------------
	private Object[] m_users;

	private NamedNodeMap m_attrs;

	//------------------------------------------------------------
	// constructor
	//------------------------------------------------------------
	public GroupConfigImpl(NamedNodeMap attrs) {
		m_attrs = attrs;
	}
	
	//------------------------------------------------------------
	// local public method 
	//------------------------------------------------------------
	public String getName() {
		// A missing attribute makes getNamedItem return null, so getNodeValue throws
		// NullPointerException; the other getters behave the same way.
		return m_attrs.getNamedItem("name").getNodeValue(); 
	}

	public String getInfoBase() {
		return m_attrs.getNamedItem("infoBase").getNodeValue(); 
	}

	public String getSrcBase() {
		return m_attrs.getNamedItem("srcBase").getNodeValue(); 
	}
	
	//----------------------------------------
	// user
	
	public void addUsers(Object[] users) {
		// Replaces any earlier array rather than merging with it.
		m_users = users;
	}

	public Object[] getUsers() {
		// Null until addUsers is called.
		return m_users;
	}

}
