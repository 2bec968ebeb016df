/*
 * Deletes one service info file from a group's svcinfo directory. doCommand resolves the group's
 * info base under GATERUNNER_BASE/svcinfo and rejects a directory or file that CommonUtil.isWithin
 * reports outside that base. It then removes SVCDIR/SVCFILE through delete. A missing directory is
 * reported as RESULT F without an exception, while a failed delete, configuration error or I/O
 * error sets RESULT F and throws CommandException.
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
import java.io.IOException;

/**
 * svcinfo 디렉토리를 대상으로 처리
 *
 *  in client > SVCDIR, SVCFILE
 * out to client > RESULT, MSG
 */
public class SvcDel implements Command {
	
	
	private static final String separator = File.separator;
	
	public void doCommand(SVCRequest req, SVCResponse res) throws CommandException
	{
		String 					svcDir = req.getProperty("SVCDIR");
		String					svcName = req.getProperty("SVCFILE");
		PropertyBuilderFactory 	factory = null;
		
		try {
			factory = PropertyBuilderFactory.newInstance();
			
			GroupConfig groupConfig = factory.getGroup(req.getGroupName());
			
			String 	infoBase = groupConfig.getInfoBase();
			File 	f = null;            
			
			if(!System.getProperty("os.name").startsWith("Windows")) {
				svcDir = changeFileSeparator(svcDir);
			}
			
			// Unlike SvcSave and SvcOpen, the info base is always treated as relative to
			// GATERUNNER_BASE/svcinfo; svcDir is appended without a separator, so it should begin
			// with one.
			File	base = new File(Globals.GATERUNNER_BASE, new StringBuffer("svcinfo").append(separator).append(infoBase).toString());
			f = new File(Globals.GATERUNNER_BASE, new StringBuffer("svcinfo").append(separator).append(infoBase).append(svcDir).toString());
			
			// Both the directory and the file under its canonical path must pass, so path segments
			// inside SVCFILE are checked as well as SVCDIR; a rejection becomes an IOException and
			// RESULT F.
			if (!CommonUtil.isWithin(base, f) || !CommonUtil.isWithin(base, new File(f.getCanonicalPath(), svcName))) {
				throw new IOException(new StringBuffer("Invalid path. ").append(svcDir).append(separator).append(svcName).toString());
			}
			
			// 해당 채널의 기저 디렉토리 확인
			if (!f.exists()) {
				// This is the one failure path that returns normally instead of throwing, so the
				// caller sees only RESULT F and MSG.
				res.setProperty("RESULT", "F");
				res.setProperty("MSG", new StringBuffer("Error Deleting Directory Not Found ").append(f.getCanonicalPath()).toString());
				return;
			}
				
			// delete returns false both when the file is absent and when it cannot be removed, and
			// both cases throw after setting RESULT F.
			if (delete(f.getCanonicalPath(), svcName)) {
				res.setProperty("RESULT", "S");
				res.setProperty("MSG", "SUCCESS");
			} else {
				res.setProperty("RESULT", "F");
				res.setProperty("MSG", new StringBuffer("Error Deleting File : Cannot Delete ").append(svcName).toString());
				throw new CommandException(new StringBuffer("Error Deleting File : Cannot Delete ").append(svcName).toString());
			}
		}
		catch(ConfigFailedException cfe) {
			res.setProperty("RESULT", "F");
			res.setProperty("MSG", cfe.toString());
			throw new CommandException(cfe.getMessage(), cfe);
		} catch (IOException ioe) {
			res.setProperty("RESULT", "F");
			res.setProperty("MSG", ioe.toString());
			throw new CommandException(ioe.getMessage(), ioe);
		}
	}
	
	/**
	 * Returns File.delete's result, so a name that points at a directory removes it only when it
	 * is empty.
	 */
	public boolean delete(String dir, String file) throws IOException
	{
		File f = new File(dir, file);
		return f.delete();
	}
	
	
	/**
	 * 경로상의 구분자("\", "/")를 서버 os에 맞게 수정해 준다.
	 * @param str 경로 문자열
	 */
	private String changeFileSeparator(String str) {		
		// Example: a\b becomes a/b, undoing the backslash form that SvcList sends to clients.
		if (str.indexOf("\\") > -1) {		
			return CommonUtil.replace(str, "\\", "/");		
		} else {
			return str;
		}
	}
}
