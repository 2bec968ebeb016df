/*
 * Listens to lifecycle events whose source is an engine, and logs a line on start and stop when
 * its debug level is above zero. Each event first records the engine as the current one. If the
 * engine is a GenericEngine, this listener's debug level is raised to the engine's level. The log
 * methods write through the engine's logger, or to standard output if there is none.
 */
package com.torrivel.smtk.server.startup;

import com.torrivel.smtk.server.Engine;
import com.torrivel.smtk.server.LifecycleEvent;
import com.torrivel.smtk.server.LifecycleListener;
import com.torrivel.smtk.server.Logger;
import com.torrivel.smtk.server.kernel.GenericEngine;
import com.torrivel.smtk.server.utils.MessageBundle;

public class EngineLifecycle implements LifecycleListener {
	private int debug = 0;

	private Engine engine;
	private static final MessageBundle mb = MessageBundle
			.getBundle(Constants.PACKAGE);

	public void lifecycleEvent(LifecycleEvent event) {
		try {
			// If the source is not an Engine, the cast throws before assignment, so engine keeps
			// its previous value, possibly null. The error is logged and the event is ignored.
			engine = (Engine) event.getLifecycle();

			if (engine instanceof GenericEngine) {
				int engineDebug = ((GenericEngine) engine).getDebug();

				// The debug level only ever rises. With 0 here and 2 on the engine it becomes 2;
				// with 3 here and 1 on the engine it stays 3.
				if (engineDebug > this.debug) {
					this.debug = engineDebug;
				}
			}

		} catch (ClassCastException cce) {
			log(mb.getMessage("EngineLifecycle.lifecycleEvent.cce", event
					.getLifecycle()), cce);
			return;
		}

		// Event types other than start and stop are ignored.
		if (event.getType().equals("start")) {
			start();
		}

		else if (event.getType().equals("stop")) {
			stop();
		}

	}

	public int getDebug() {
		return debug;
	}

	public void setDebug(int debug) {
		this.debug = debug;
	}

	public void log(String message) {
		Logger logger = null;
		if (engine != null)
			logger = engine.getLogger();

		// With no engine the fallback prints "EngineLifecycle[null]: ".
		if (logger != null)
			logger.log("EngineLifecycle[" + engine.getName() + "]: " + message);
		else
			System.out.println("EngineLifecycle[" + (engine != null ? engine.getName() : null) + "]: "
					+ message);
	}

	public void log(String message, Throwable throwable) {
		Logger logger = null;
		if (engine != null)
			logger = engine.getLogger();

		if (logger != null)
			logger.log("EngineLifecycle[" + engine.getName() + "] " + message,
					throwable);
		else {
			// Without a logger, the message, the throwable and its stack trace all go to standard
			// output.
			System.out.println("EngineLifecycle[" + (engine != null ? engine.getName() : null) + "] "
					+ message);
			System.out.println(throwable);
			throwable.printStackTrace(System.out);
		}
	}

	public void start() {
		if (debug > 0)
			log(mb.getMessage("EngineLifecycle.start.starting"));
	}

	public void stop() {
		if (debug > 0)
			log(mb.getMessage("EngineLifecycle.stop.stopping"));
	}

}
