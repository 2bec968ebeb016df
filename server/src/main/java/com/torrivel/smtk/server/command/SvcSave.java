/*
 * Saves a service info file. doCommand resolves SVCDIR under the group's info base and rejects a
 * directory or file that CommonUtil.isWithin reports outside that base. It then writes the SVCINFO
 * stream to SVCFILE through save. The directory must already exist, since nothing is created here.
 * Configuration and I/O errors set RESULT F and MSG and are rethrown as CommandException.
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * svcinfo 디렉토리를 대상으로 처리
 */
public class SvcSave implements Command {
		
	private static final String separator = File.separator;
	
	public void doCommand(SVCRequest req, SVCResponse res) throws CommandException 
	{
		String 					svcDir = req.getProperty("SVCDIR");
		String					svcName = req.getProperty("SVCFILE");
		InputStream 			svcInfo = req.getBinaryProperty("SVCINFO");
		PropertyBuilderFactory	factory = null;

		try {			
			factory = PropertyBuilderFactory.newInstance();
			
			GroupConfig groupConfig = factory.getGroup(req.getGroupName());
			
			String 	infobase = groupConfig.getInfoBase();
			File 	f = null;
			
			if(!System.getProperty("os.name").startsWith("Windows")) {
				svcDir = changeFileSeparator(svcDir);
			}
			
			// An absolute infobase is its own base with svcDir as its child; a relative one goes
			// under GATERUNNER_BASE/svcinfo with svcDir appended without a separator, e.g.
			// infobase ch1 and svcDir /a give svcinfo/ch1/a.
			f = new File(infobase, svcDir);
			File	base = new File(infobase);
			if(!f.isAbsolute()) {
				base = new File(Globals.GATERUNNER_BASE, new StringBuffer("svcinfo").append(separator).append(infobase).toString());
				f = new File(Globals.GATERUNNER_BASE, new StringBuffer("svcinfo").append(separator).append(infobase).append(svcDir).toString());
			}
			
			// Checks both the directory and the file under its canonical path; a rejection becomes
			// an IOException and RESULT F.
			if (!CommonUtil.isWithin(base, f) || !CommonUtil.isWithin(base, new File(f.getCanonicalPath(), svcName))) {
				throw new IOException(new StringBuffer("Invalid path. ").append(svcDir).append(separator).append(svcName).toString());
			}
			
			// 해당 채널의 기저 디렉토리 확인
			if (!f.exists()) {
				// The thrown message is fixed, so the resolved path reaches the client only
				// through MSG.
				res.setProperty("RESULT", "F");
				res.setProperty("MSG", new StringBuffer("Error Saving : Directory Not Found. ").append(f.getCanonicalPath()).toString());
				throw new CommandException("Error Saving : Directory Not Found. Check env.xml.");
			}
              
			// 해당 INFO 파일정보 저장
			if (svcInfo != null) {				
				// A request without SVCINFO skips this write yet still reports success.
				save(svcInfo, f.getCanonicalPath(), svcName);
			}
			
			res.setProperty("RESULT", "S");
			res.setProperty("MSG", "SUCCESS");
		} catch(ConfigFailedException cfe) {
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
	 * Creates or truncates the file, and closes both streams even if the copy fails.
	 */
	public void save(InputStream svcInfo, String dir, String name) throws IOException
	{
		File f = new File(dir, name);
		FileOutputStream fos = new FileOutputStream(f);
		
		try {
			CommonUtil.copy(svcInfo, fos);
		} finally {
			svcInfo.close();
			fos.close();
		}
	}
	
	/**
	 * 경로상의 구분자("\", "/")를 서버 os에 맞게 수정해 준다.
	 * @param str 경로 문자열
	 */
	private String changeFileSeparator(String str) {		
		// Example: a\b becomes a/b; strings without a backslash are returned unchanged.
		if (str.indexOf("\\") > -1) {		
			return CommonUtil.replace(str, "\\", "/");		
		} else {
			return str;
		}
	}
}
