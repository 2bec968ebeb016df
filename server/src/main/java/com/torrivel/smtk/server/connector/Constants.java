package com.torrivel.smtk.server.connector;

/**
 * A collection of static constants for this package.
 */
public class Constants
{
    /**
     * The package name for this package.
     */

    public static final String PACKAGE = "com.torrivel.smtk.server.connector";
}
