/*
 * Holds the package name that serves as the key for loading this package's message bundle.
 */
package com.torrivel.smtk.server.valves;

public class Constants {
    public static final String PACKAGE = "com.torrivel.smtk.server.valves";
}
