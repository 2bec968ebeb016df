/*
 * An in-memory JNDI Context that stores objects in a Hashtable under the exact string name, with
 * no name parsing and no subcontexts. Only the String forms of bind, rebind, lookup, rename and
 * unbind work on that table. Name-based forms and the listing, parsing and composing methods
 * throw, and close and destroySubcontext do nothing. A separate environment table is kept by the
 * environment methods but never consulted by lookups.
 */
package com.torrivel.smtk.server.jdbc;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

public class TorrivelInitialContext implements Context {
	
	/**
	 * getEnvironment returns this table itself, not a copy, so changes by a caller show up here.
	 */
	private Hashtable environment;
	private Hashtable repository;
	
	public TorrivelInitialContext() throws NamingException {
		environment = new Hashtable();
		repository = new Hashtable();
	}
	
	/**
	 * Returns the previous value or null; Hashtable rejects a null name or value with
	 * NullPointerException.
	 */
	public Object addToEnvironment(String propName, Object propVal) throws NamingException {
		return environment.put(propName, propVal);
	}

	public void bind(Name name, Object obj) throws NamingException {
		throw new NamingException("This method is not supported");
	}

	/**
	 * An existing binding under the same name is replaced, so bind and rebind act the same here.
	 */
	public void bind(String name, Object obj) throws NamingException {
		repository.put(name, obj);
	}

	public void close() throws NamingException {
	}

	public Name composeName(Name name, Name prefix) throws NamingException {
		throw new NamingException("This method is not supported");
	}

	public String composeName(String name, String prefix) throws NamingException {
		throw new NamingException("This method is not supported");
	}

	public Context createSubcontext(Name name) throws NamingException {
		throw new NamingException("This method is not supported");
	}

	public Context createSubcontext(String name) throws NamingException {
		throw new NamingException("This method is not supported");
	}
	
	public void destroySubcontext(Name name) throws NamingException {
	}

	public void destroySubcontext(String name) throws NamingException {
	}

	public Hashtable getEnvironment() throws NamingException {
		return this.environment;
	}

	public String getNameInNamespace() throws NamingException {
		throw new OperationNotSupportedException("This method is not supported");
	}

	public NameParser getNameParser(Name name) throws NamingException {
		throw new NamingException("This method is not supported");
	}

	public NameParser getNameParser(String name) throws NamingException {
		throw new NamingException("This method is not supported");
	}

	public NamingEnumeration list(Name name) throws NamingException {
		throw new OperationNotSupportedException("This method is not supported");
	}

	public NamingEnumeration list(String name) throws NamingException {
		throw new OperationNotSupportedException("This method is not supported");
	}

	public NamingEnumeration listBindings(Name name) throws NamingException {
		throw new OperationNotSupportedException("This method is not supported");
	}

	public NamingEnumeration listBindings(String name) throws NamingException {
		throw new OperationNotSupportedException("This method is not supported");
	}

	public Object lookup(Name name) throws NamingException {
		throw new OperationNotSupportedException("This method is not supported");
	}
	
	/**
	 * An unbound name throws NamingException instead of returning null.
	 */
	public Object lookup(String name) throws NamingException {
		Object o = repository.get(name);
		if (null == o) {
			throw new NamingException(new StringBuffer().append("No object is binded with name ").append(name).toString());
		}
		return o;
	}

	public Object lookupLink(Name name) throws NamingException {
		throw new OperationNotSupportedException("This method is not supported");
	}

	public Object lookupLink(String name) throws NamingException {
		throw new OperationNotSupportedException("This method is not supported");
	}

	public void rebind(Name name, Object obj) throws NamingException {
		throw new OperationNotSupportedException("This method is not supported");
	}

	public void rebind(String name, Object obj) throws NamingException {
		repository.put(name, obj);
	}

	public Object removeFromEnvironment(String propName) throws NamingException {
		return environment.remove(propName);
	}

	public void rename(Name oldName, Name newName) throws NamingException {
		throw new OperationNotSupportedException("This method is not supported");
	}

	public void rename(String oldName, String newName) throws NamingException {
		lookup(oldName); // a NamingException when oldName is not bound
		// The removed object is put back under the new name; if the new name equals the old one
		// the entry is restored, and any existing binding under the new name is replaced.
		repository.put(newName, repository.remove(oldName));
	}

	public void unbind(Name name) throws NamingException {
		throw new OperationNotSupportedException("This method is not supported");
	}

	public void unbind(String name) throws NamingException {
		// Removing an unbound name does nothing and raises no error.
		repository.remove(name);
	}
}
