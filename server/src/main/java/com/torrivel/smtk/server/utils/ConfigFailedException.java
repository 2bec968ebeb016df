/*
 * Checked exception for configuration loading. It keeps the wrapped cause in its own field rather
 * than as the standard cause, and it appends that cause's message or text to its own getMessage
 * and toString output.
 */
package com.torrivel.smtk.server.utils;

public class ConfigFailedException extends java.lang.Exception {
    private String m_message = null;
    private Throwable m_throwable = null;

    public ConfigFailedException() {
        super();
    }

    public ConfigFailedException(String message, Throwable ex) {
        super(message);
        m_throwable = ex;
    }

    public ConfigFailedException(Throwable ex) {
        this(null, ex);
    }

    public ConfigFailedException(String message) {
        this(message, null);
    }

    /**
     * With a nested cause, the result is the exception's own message, then "; nested exception
     * is:", then the cause's message on an indented line.
     */
    public String getMessage() {
        if (m_throwable == null) {
            return super.getMessage();
        } else {
            return super.getMessage() + ";\n  nested exception is: \n\t"
                    + m_throwable.getMessage();
        }
    }

    public Throwable getThrowable() {
        return m_throwable;
    }

    public String toString() {
        if (m_throwable == null) {
            return super.toString();
        } else {
            return super.toString() + ";\n  nested exception is: \n\t"
                    + m_throwable.toString();
        }
    }
}
