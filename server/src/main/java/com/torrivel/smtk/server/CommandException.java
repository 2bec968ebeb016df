/*
 * Checked exception raised by commands, optionally carrying a cause whose message and string form
 * are appended to this exception's own text.
 */
package com.torrivel.smtk.server;

public class CommandException extends Exception {
  private String m_message;
  private Throwable m_throwable;


  public CommandException(String message, Throwable throwable) {
    super(message);
    m_throwable = throwable;
  }


  public CommandException(Throwable throwable) {
    this(null, throwable);
  }


  public CommandException(String message) {
    this(message, null);
  }


  public CommandException() {
    super();
  }


  public String getMessage() {
    if (m_throwable == null) {
      return super.getMessage();
    }

    // With a cause the text is this message, a newline, nested exception is:, a tab, then the
    // cause's message, so a wrapped SQL error reads as two lines.
    return super.getMessage() + "\n  nested exception is: \n\t" + m_throwable.getMessage();
  }


  public Throwable getThrowable() {
    return m_throwable;
  }


  public String toString() {
    if (m_throwable == null) {
      return super.toString();
    }
    return super.toString() + "\n  nested exception is: \n\t" + m_throwable.toString();
  }
}
