package com.torrivel.smtk.server;

public class LifecycleException extends Exception {
  // *******************************************************
  // Instance Variables
  // *******************************************************

  /**
   * The error message associated with this exception.
   */
  private String m_message;


  /**
   * The nested exception associated with this exception.
   */
  private Throwable m_throwable;


  // *******************************************************
  // Constructors
  // *******************************************************

  /**
   * Construct a new LifecycleException with the specified detail
   * message and root cause.
   *
   * @param message The detailed message associated with this
   *  exception
   * @param throwable The underlying root cause
   */
  public LifecycleException(String message, Throwable throwable) {
    // Nothing is passed to super, so Throwable's own message is null and getCause returns null.
    // Only these fields and the overrides below carry the message and cause. printStackTrace
    // therefore won't show the nested exception.
    m_message = message;
    m_throwable = throwable;
  }


  /**
   * Construct a new LifecycleException with the specified root cause.
   *
   * @param throwable The underlying root cause
   */
  public LifecycleException(Throwable throwable) {
    this(null, throwable);
  }


  public LifecycleException(String message) {
    this(message, null);
  }


  public LifecycleException() {
    this(null, null);
  }


  // *******************************************************
  // Methods
  // *******************************************************

  /**
   * Return the error message associated with this exception, if any.
   *
   * @return Error Message
   */
  public String getMessage() {
    // This returns the field, not Throwable's detail message, which is never set.
    return m_message;
  }


  /**
   * Return the throwable associated with this exception, if any.
   *
   * @return Nested exception
   */
  public Throwable getThrowable() {
    return m_throwable;
  }


  /**
   * Returns a human readable representation of this exception.
   */
  public String toString() {
    // With message "m" and a cause, the result is "LifecycleException:  m:  " followed by the
    // cause's toString. With neither, only the prefix remains.
    StringBuffer sb = new StringBuffer("LifecycleException:  ");
    if (m_message != null) {
      sb.append(m_message);
      // The separator appears only when both a message and a cause are present.
      if (m_throwable != null)
        sb.append(":  ");
    }
    if (m_throwable != null)
      sb.append(m_throwable.toString());

    return sb.toString();
  }
}
