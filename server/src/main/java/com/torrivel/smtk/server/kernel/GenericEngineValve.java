package com.torrivel.smtk.server.kernel;

import com.torrivel.smtk.server.Command;
import com.torrivel.smtk.server.CommandException;
import com.torrivel.smtk.server.Logger;
import com.torrivel.smtk.server.Request;
import com.torrivel.smtk.server.Response;
import com.torrivel.smtk.server.SVCResponse;
import com.torrivel.smtk.server.ValveContext;
import com.torrivel.smtk.server.utils.CommonUtil;
import com.torrivel.smtk.server.valves.ValveBase;

import java.io.IOException;

/**
 * The engine's basic valve: runs the command that CMD names
 * (CMD SVC_LIST runs com.torrivel.smtk.server.command.SvcList) and writes the response.
 */
public class GenericEngineValve extends ValveBase {
	/**
	 * The trailing dot matters: the class name is this prefix followed directly by the capitalized
	 * command.
	 */
	private static final String COMMAND_PACKAGE = "com.torrivel.smtk.server.command.";

	public void invoke(Request req, Response res, ValveContext valveCtx) throws IOException {
		String cmd = req.getCommand();
		// the empty request after the closing line: nothing to answer
		if (cmd == null) return;

		SVCResponse response = res.getResponse();
		Command command = null;
		try {
			// CommonUtil.capitalize turns SVC_LIST into SvcList. Failing to find, instantiate or
			// cast the class all land in the catch below.
			command = (Command) Class.forName(COMMAND_PACKAGE + CommonUtil.capitalize(cmd)).newInstance();
		} catch (Exception e) {
			log("Unknown command [" + cmd + "]: " + e);
			response.setProperty("RESULT", "F");
			response.setProperty("MSG", "Unknown command [" + cmd + "]");
		}

		if (command != null) {
			try {
				command.doCommand(req.getRequest(), response);
			} catch (CommandException ce) {
				// the command has already set RESULT and MSG
				log(cmd + ": " + ce.getMessage());
			}
		}

		// This runs on every path, so an unknown or failed command still gets its RESULT F answer
		// written.
		res.flush();
	}

	/**
	 * Falls back to standard output when there is no container or the container has no logger.
	 */
	private void log(String message) {
		Logger logger = (m_container != null) ? m_container.getLogger() : null;
		if (logger != null)
			logger.log("GenericEngineValve " + message);
		else
			System.out.println("GenericEngineValve " + message);
	}
}
