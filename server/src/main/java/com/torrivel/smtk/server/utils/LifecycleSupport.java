/*
 * Keeps the listeners of one Lifecycle component and delivers events to them, with that component
 * as the event source. The listener array is copy-on-write: add and remove build a new array under
 * this object's lock, and firing works on a snapshot. A callback can therefore add or remove
 * listeners without disturbing the delivery in progress.
 */
package com.torrivel.smtk.server.utils;

import com.torrivel.smtk.server.Lifecycle;
import com.torrivel.smtk.server.LifecycleEvent;
import com.torrivel.smtk.server.LifecycleListener;

public class LifecycleSupport {
    /**
     * The Lifecycle component that will be the source of all events fired.
     */
    private Lifecycle m_lifecycle;

    private LifecycleListener[] m_listeners = new LifecycleListener[0];

    /**
     * @param lifecycle
     */
    public LifecycleSupport(Lifecycle lifecycle) {
        super();
        m_lifecycle = lifecycle;
    }

    /**
     * @param listener
     */
    public void addLifecycleListener(LifecycleListener listener) {
        // Duplicates are not checked, so a listener added twice is called twice for each event.
        synchronized (this) {
            LifecycleListener[] result =
                new LifecycleListener[m_listeners.length+1];

            for (int i=0; i<m_listeners.length; i++) {
                result[i] = m_listeners[i];
            }

            result[m_listeners.length] = listener;
            m_listeners = result;
        }
    }

    /**
     * @param type
     * @param data
     */
    public void fireLifecycleEvent(String type, Object data) {
        LifecycleEvent event = new LifecycleEvent(m_lifecycle, type, data);
        LifecycleListener interested[] = null;
        synchronized (this) {
            interested = (LifecycleListener[]) m_listeners.clone();
        }

        for (int i=0; i<interested.length; i++) {
            // Calls run outside the lock, in insertion order. An exception from one listener
            // propagates, and later listeners are not called for that event.
            interested[i].lifecycleEvent(event);
        }
    }

    /**
     * @param listener
     */
    public void removeLifecycleListener(LifecycleListener listener) {
        synchronized (this) {
            int n = -1;
            for (int i=0; i<m_listeners.length; i++) {
                // Matches by identity and removes only the first occurrence. A listener that is
                // not registered is ignored.
                if (m_listeners[i] == listener) {
                    n = i;
                    break;
                }
            }
            if (n < 0) {
                return;
            }

            LifecycleListener[] result =
                new LifecycleListener[m_listeners.length-1];
            int j = 0;
            for (int i=0; i<m_listeners.length; i++) {
                if (i != n) {
                    result[j++] = m_listeners[i];
                }
            }
            m_listeners = result;
        }
    }
}
