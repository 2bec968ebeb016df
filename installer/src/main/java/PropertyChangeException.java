/**
 * Exception that keeps an optional message and cause in its own fields. toString prefixes the
 * class name and adds ":  " only when both exist, so an instance with only a cause yields
 * "PropertyChangeException:  " followed by the cause's toString.
 */
public class PropertyChangeException extends Exception {
	private String m_message;
	private Throwable m_throwable;

	public PropertyChangeException(String aMessage, Throwable aThrowable) {
		m_message = aMessage;
		m_throwable = aThrowable;
	}

	public PropertyChangeException(Throwable aThrowable) {
		this(null, aThrowable);
	}

	public PropertyChangeException(String aMessage) {
		this(aMessage, null);
	}

	public PropertyChangeException() {
		this(null, null);
	}

	public String getMessage() {
		return m_message;
	}

	public Throwable getThrowable() {
		return m_throwable;
	}

	public String toString() {
		final StringBuffer sb = new StringBuffer("PropertyChangeException:  ");
		if (m_message != null) {
			sb.append(m_message);
			if (m_throwable != null) {
				sb.append(":  ");
			}
		}
		if (m_throwable != null) {
			sb.append(m_throwable.toString());
		}
		return sb.toString();
	}
}
