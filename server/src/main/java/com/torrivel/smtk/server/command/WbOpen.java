/*
 * Returns an open stream on the service info file named by SVCFILE, in directory SVCDIR of the
 * request group's info base. doCommand resolves the directory against the group's info base,
 * rebuilding it under Globals.GATERUNNER_BASE/svcinfo when that base is relative. It checks that
 * the directory exists and that both the directory and the file pass CommonUtil.isWithin against
 * the base, then opens the file through read. Each failure sets RESULT F and a message and throws
 * CommandException. On success the stream goes into SVCINFO.
 */
package com.torrivel.smtk.server.command;

import com.torrivel.smtk.server.Command;
import com.torrivel.smtk.server.CommandException;
import com.torrivel.smtk.server.Globals;
import com.torrivel.smtk.server.SVCRequest;
import com.torrivel.smtk.server.SVCResponse;
import com.torrivel.smtk.server.utils.CommonUtil;
import com.torrivel.smtk.server.utils.ConfigFailedException;
import com.torrivel.smtk.server.utils.GroupConfig;
import com.torrivel.smtk.server.utils.PropertyBuilderFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class WbOpen implements Command{

	private static final String separator = File.separator;
	private String m_torrivelBase;
	public WbOpen(){
		this.m_torrivelBase = System.getProperty("torrivel.base");
	}
	
	public void doCommand(SVCRequest req, SVCResponse res) throws CommandException {

		String svcDir = req.getProperty("SVCDIR");
		String svcName = req.getProperty("SVCFILE");

		// An empty file name is refused before any configuration is read.
		if( svcName.length() < 1 ) {
			res.setProperty("RESULT", "F");
			res.setProperty("MSG",    "Error Openning : File name is null.");

			throw new CommandException("Error Openning : File name is null.");
		}
		InputStream  info = null;

		PropertyBuilderFactory factory = null;
		try {
			factory = PropertyBuilderFactory.newInstance();

			GroupConfig groupConfig = factory.getGroup(req.getGroupName());
			String infobase = groupConfig.getInfoBase();
			
			// Off Windows, backslashes in the requested directory become forward slashes, so a
			// client-sent a\b resolves as a/b.
			if(!System.getProperty("os.name").startsWith("Windows")) svcDir= changeFileSeparator(svcDir);
			
			File base = new File(infobase);
			File f = new File(base, svcDir);
			
			// A relative info base such as grp1 gives a relative f. Both are then rebuilt as
			// GATERUNNER_BASE/svcinfo/grp1 and that directory plus svcDir. An absolute info base
			// is used as it is.
			if(!f.isAbsolute()){
				base = new File(Globals.GATERUNNER_BASE + separator	+ "svcinfo" + separator + infobase);
				f = new File(base, svcDir);
			}

			// The message reports the canonical path, so the client sees where the directory was
			// looked for after resolution.
			if( !f.exists() ){
				res.setProperty("RESULT", "F");
				res.setProperty("MSG",    "Error Openning : Directory Not Found " + f.getCanonicalPath());
				throw new CommandException("Error Openning : Directory Not Found " + f.getCanonicalPath());
			}

			// Both the directory and the file under its canonical path are checked. If either one
			// fails against base, the request is rejected before the file is opened.
			if( !CommonUtil.isWithin(base, f) || !CommonUtil.isWithin(base, new File(f.getCanonicalPath(), svcName)) ){
				res.setProperty("RESULT", "F");
				res.setProperty("MSG",    "Error Openning : Invalid path " + svcDir + separator + svcName);
				throw new CommandException("Error Openning : Invalid path " + svcDir + separator + svcName);
			}

    		// read gets the canonical directory, the same one checked above; null means the file
    		// does not exist.
    		info = read(f.getCanonicalPath(), svcName);
    		if( info == null ) {
    			res.setProperty("RESULT", "F");
    			res.setProperty("MSG",    "Error Openning : File Not Found " + svcName);
    			throw new CommandException("Error Openning : File Not Found " + svcName);
    		}

    		if( svcName.length() < 1 ) {
    			res.setProperty("RESULT", "F");
    			res.setProperty("SVCINFO", new byte[0]);
    			res.setProperty("MSG",    "Error Openning File name is null.");
    			return;
    		}

    		if( !f.exists() ) {
    			res.setProperty("RESULT", "F");
    			res.setProperty("SVCINFO", new byte[0]);
    			res.setProperty("MSG",    "Error Openning Directory Not Found " + f.getCanonicalPath());
                return;
    		}

    		// The stream is stored in SVCINFO still open, and this method never closes it.
    		res.setProperty("RESULT", "S");
    		res.setProperty("SVCINFO", info);
    		res.setProperty("MSG",    "SUCCESS");
		}catch(ConfigFailedException cfe) {
			cfe.printStackTrace();
			res.setProperty("RESULT", "F");
			res.setProperty("MSG",    cfe.toString());
			throw new CommandException(cfe.getMessage(), cfe);			
		}catch(IOException ioe) {
			ioe.printStackTrace();
			res.setProperty("RESULT", "F");
			res.setProperty("MSG",    ioe.toString());
			throw new CommandException(ioe.getMessage(), ioe);						
		}
	}

	/**
	 * Replaces every backslash with a forward slash and leaves strings without one unchanged.
	 */
	private String changeFileSeparator(String str) {
		if(str.indexOf("\\") > -1) return CommonUtil.replace(str, "\\", "/");
		return str;
	}

	/**
	 * @param dir		directory of the service file
	 * @param svcName	service file name
	 * @return stream of the file, or null if it does not exist
	 */
    private InputStream read( String dir, String svcName ) throws IOException {
       	// A directory with this name passes the exists check. Opening it then throws
       	// FileNotFoundException, which doCommand reports through its IOException catch.
       	File f = new File (dir, svcName);
       	if( ! f.exists() )
       		return null;

    	return new FileInputStream(f);
    }

}
