/*
 * Answers every request with RESULT S and an empty MSG, reading nothing from the request or
 * configuration.
 */
package com.torrivel.smtk.server.command;

import com.torrivel.smtk.server.Command;
import com.torrivel.smtk.server.CommandException;
import com.torrivel.smtk.server.SVCRequest;
import com.torrivel.smtk.server.SVCResponse;

public class SvrCode implements Command {
	
	public void doCommand(SVCRequest req, SVCResponse res) throws CommandException
	{	
		res.setProperty("RESULT", "S");
		res.setProperty("MSG", "");
	}
}
