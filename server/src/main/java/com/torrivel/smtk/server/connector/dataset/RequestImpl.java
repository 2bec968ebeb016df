/*
 * Holds one request's data, with string values in a Properties table and binary values as streams
 * in a HashMap. The fixed-key getters read the string table, and recycle() clears both tables and
 * the stream so the object can be reused.
 */
package com.torrivel.smtk.server.connector.dataset;

import com.torrivel.smtk.server.Request;
import com.torrivel.smtk.server.SVCRequest;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

public final class RequestImpl implements Request,SVCRequest {

    private Properties prop = new Properties();
    private HashMap    blob = new HashMap();
    private InputStream is;

    public RequestImpl() {}

    public String getCommand() {
        // The named getters read fixed keys from the string table and return null when the key is
        // absent.
        return prop.getProperty("CMD");
    }

    public String getGroupName() {
        return prop.getProperty("GRPNAME");
    }

    public String getPassword() {
        return prop.getProperty("PASSWORD");
    }

    public String getProperty(String key) {
        return prop.getProperty(key);
    }

    public SVCRequest getRequest() {
        return this;
    }

    public String getUserName() {
        return prop.getProperty("USERNAME");
    }

    /**
     * Empties both tables and drops the stream, so no values from one request remain for the next.
     */
    public void recycle() {
        prop.clear();
        blob.clear();
        is = null;
    }

    public void setInputStream(InputStream is) {
        this.is = is;
    }

    public void setProperty(String key,String value) {
        prop.setProperty(key,value);
    }

    /**
     * Binary values are kept apart from strings, so getProperty never sees them; use
     * getBinaryProperty instead.
     */
    public void setProperty(String key,InputStream value) {
        blob.put(key,value);
    }

    public InputStream getBinaryProperty(String key) {
        return (InputStream)blob.get(key);
    }
}
