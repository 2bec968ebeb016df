/*
 * Loads each package's bundle once and caches the result by package name, a failed load included,
 * so a missing bundle is not looked up again. Lookups fall back to the key. The argument forms
 * fill the text in with MessageFormat.
 */
package com.torrivel.smtk.server.utils;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages of one package, read from its LocalStrings.properties.
 * A missing bundle or key gives the key back.
 */
public class MessageBundle {
    /**
     * Shared by all packages. getBundle is synchronized so two threads never cache two instances
     * for one name.
     */
    private static Hashtable m_bundles = new Hashtable();

    private ResourceBundle m_bundle = null;

    private MessageBundle(String packageName) {
        try {
            m_bundle = ResourceBundle.getBundle(packageName + ".LocalStrings");
        } catch (MissingResourceException mre) {
            m_bundle = null;
        }
    }

    public static synchronized MessageBundle getBundle(String packageName) {
        MessageBundle mb = (MessageBundle) m_bundles.get(packageName);
        if (mb == null) {
            mb = new MessageBundle(packageName);
            m_bundles.put(packageName, mb);
        }
        return mb;
    }

    public String getMessage(String key) {
        if (m_bundle == null) return key;

        try {
            return m_bundle.getString(key);
        } catch (MissingResourceException mre) {
            return key;
        }
    }

    public String getMessage(String key, Object[] args) {
        // With a found pattern such as Port {0} busy, {0} takes the first argument. A missing key
        // becomes the pattern itself, so braces or quotes in it are read as format syntax.
        return MessageFormat.format(getMessage(key), args);
    }

    public String getMessage(String key, Object arg) {
        return getMessage(key, new Object[] { arg });
    }

    public String getMessage(String key, Object arg1, Object arg2, Object arg3) {
        return getMessage(key, new Object[] { arg1, arg2, arg3 });
    }
}
