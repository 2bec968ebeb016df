/*
 * Opens a service for editing: doCommand returns the service info file and, when they exist, its
 * .java and .jsp sources with their modification times. The info file is resolved as in SvcSave,
 * under the group's info base. The sources are resolved under torrivel.base and the group's source
 * base, with the same SVCDIR and the SVCFILE name minus its .info or .INFO extension. Each path is
 * checked with CommonUtil.isWithin before use. The streams opened by read and Sync2SRC go to the
 * response unclosed, and they are closed here only when an IOException aborts the request.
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
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * svcinfo 디렉토리를 대상으로 처리
 */
public class SvcOpen implements Command {
	private static final String separator = File.separator;
	private String m_torrivelBase = System.getProperty("torrivel.base");
	
	public void doCommand(SVCRequest req, SVCResponse res) throws CommandException 
	{
		String 					svcDir = req.getProperty("SVCDIR");
		String					svcName = req.getProperty("SVCFILE");
  
		// An empty SVCFILE is rejected before any configuration is loaded.
		if (svcName.length() < 1) { 
			res.setProperty("RESULT", "F");
			res.setProperty("MSG", "Error Openning : File name is null.");
			throw new CommandException("Error Openning : File name is null.");
		}
  
		PropertyBuilderFactory 	factory = null;
		InputStream 			info = null;
		InputStream 			servletInputStream = null;
		InputStream				jspInputStream = null;
		
		try {
			factory = PropertyBuilderFactory.newInstance();
			
			GroupConfig groupConfig = factory.getGroup(req.getGroupName());
			
			String 	infobase = groupConfig.getInfoBase();
			String	srcBase = groupConfig.getSrcBase();	
			File 	f = null;
          
			if(!System.getProperty("os.name").startsWith("Windows")) {
				svcDir = changeFileSeparator(svcDir);
			}

			// As in SvcSave, an absolute infobase is used as base directly; otherwise base becomes
			// GATERUNNER_BASE/svcinfo/infobase and svcDir is resolved as a child of it.
			f = new File(infobase, svcDir);
			File	base = new File(infobase);
			if(!f.isAbsolute()) {
				base = new File(new StringBuffer(String.valueOf(Globals.GATERUNNER_BASE)).append(separator).append("svcinfo").append(separator).append(infobase).toString());
				f = new File(new StringBuffer(String.valueOf(Globals.GATERUNNER_BASE)).append(separator).append("svcinfo").append(separator).append(infobase).toString(), svcDir);
			}
			
			if (!CommonUtil.isWithin(base, f) || !CommonUtil.isWithin(base, new File(f.getCanonicalPath(), svcName))) {
				throw new IOException(new StringBuffer("Invalid path. ").append(svcDir).append(separator).append(svcName).toString());
			}
			
			// 해당채널의 기저 디렉토리 확인
			if (!f.exists()) {
				res.setProperty("RESULT", "F");
				res.setProperty("MSG", new StringBuffer("Error Openning : Directory Not Found ").append(f.getCanonicalPath()).toString());
				throw new CommandException(new StringBuffer("Error Openning : Directory Not Found ").append(f.getCanonicalPath()).toString());
			}

			// 해당 INFO 파일정보 open
			info = read(f.getCanonicalPath(), svcName);
			// read returns null for a missing file, which becomes RESULT F and a CommandException.
			if (info == null) {
				res.setProperty("RESULT", "F");
				res.setProperty("MSG", new StringBuffer("Error Openning : File Not Found ").append(svcName).toString());
				throw new CommandException(new StringBuffer("Error Openning : File Not Found ").append(svcName).toString());
			}
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
 
			// Example: for Order.INFO the lowercase search fails and the upper-case one gives
			// lastIndex 5, so svcHeader is Order; with neither extension svcHeader is empty.
			int lastIndex = 0;
			if(svcName.lastIndexOf(".info") != -1) {
				lastIndex = svcName.lastIndexOf(".info");
			}
			else if(svcName.lastIndexOf(".INFO") != -1) {
				lastIndex = svcName.lastIndexOf(".INFO");
			}
			
			// java source file
			String svcHeader = svcName.substring(0, lastIndex);
			String torrivelBase = System.getProperty("torrivel.base");
			
			// Source files sit under torrivel.base/srcBase with svcDir appended without a
			// separator, the same place SrcSave writes them.
			File srcRoot = new File(new StringBuffer(String.valueOf(torrivelBase)).append(separator).append(srcBase).toString());
			File svtfile = new File(new StringBuffer(String.valueOf(torrivelBase)).append(separator).append(srcBase).append(svcDir).toString(), new StringBuffer(svcHeader).append(".java").toString());
			
			if (!CommonUtil.isWithin(srcRoot, svtfile)) {
				throw new IOException(new StringBuffer("Invalid path. ").append(svcDir).append(separator).append(svcHeader).toString());
			}

			String servletModified = null;
			int svtfileSize = 0;
			
			if (svtfile.exists()) {
				long modifiedTime = svtfile.lastModified();
				svtfileSize = (int) svtfile.length();
				Date date = new Date(modifiedTime);					
				// A zero modification time is treated as unknown and ends up as an empty
				// SVTSRCDATE.
				servletModified = (modifiedTime != 0) ? sdf.format(date) : null;	
				// Sync2SRC opens the same file and returns null if its directory is missing.
				servletInputStream = Sync2SRC(new StringBuffer(String.valueOf(torrivelBase)).append(separator).append(srcBase).toString(), svcDir, new StringBuffer(svcHeader).append(".java").toString());
				servletModified = (servletModified == null) ? "" : servletModified;
			} else {
				// With no servlet source the date is empty, and SVTSRC later becomes an empty byte
				// array.
				servletModified = "";
				svtfileSize = 0;
			}
          
			// jsp file
			File jspfile = new File(new StringBuffer(String.valueOf(torrivelBase)).append(separator).append(srcBase).append(svcDir).toString(), new StringBuffer(svcHeader).append(".jsp").toString());
			
			if (!CommonUtil.isWithin(srcRoot, jspfile)) {
				throw new IOException(new StringBuffer("Invalid path. ").append(svcDir).append(separator).append(svcHeader).toString());
			}
			String jspModified = null;
			int jspfileSize = 0;
          
			// Same handling as the servlet source, applied to the .jsp file.
			if (jspfile.exists()) {
				long modifiedTime = jspfile.lastModified();
				jspfileSize = (int) jspfile.length();
				Date date = new Date(modifiedTime);					
				jspModified =  (modifiedTime != 0) ? sdf.format(date) : null;	
				jspInputStream = Sync2SRC(new StringBuffer(String.valueOf(torrivelBase)).append(separator).append(srcBase).toString(), svcDir, new StringBuffer(svcHeader).append(".jsp").toString());
				jspModified = (jspModified == null) ? "" : jspModified;
			} else {
				jspModified = "";
				jspfileSize = 0;
			}
          			
			if (svcName.length() < 1) 
			{
				res.setProperty("RESULT", "F");
				res.setProperty("SVCINFO", new byte[0]);
				res.setProperty("SVTSRCDATE", "");
				res.setProperty("SVTSRC", new byte[0]);
				res.setProperty("JSPSRCDATE", "");
				res.setProperty("JSPSRC", new byte[0]);
				res.setProperty("MSG", "Error Openning File name is null.");
				return;
			}
			
			if (!f.exists()) 
			{
				res.setProperty("RESULT", "F");
				res.setProperty("SVCINFO", new byte[0]);
				res.setProperty("SVTSRCDATE", "");
				res.setProperty("SVTSRC", new byte[0]);
				res.setProperty("JSPSRCDATE", "");
				res.setProperty("JSPSRC", new byte[0]);
				res.setProperty("MSG", new StringBuffer("Error Openning Directory Not Found ").append(f.getCanonicalPath()).toString());				
				return;				
			}
             
			// On success the info stream and any source streams are not closed here; they are
			// passed to the response open.
			res.setProperty("RESULT", "S");
			res.setProperty("SVCINFO", info);
			res.setProperty("SVTSRCDATE", servletModified);
			
			// An absent source is sent as an empty byte array rather than left unset.
			if(servletInputStream != null) {
				res.setProperty("SVTSRC", servletInputStream);
			} else {
				res.setProperty("SVTSRC", new byte[0]);
			}
			
			res.setProperty("JSPSRCDATE", jspModified);
			if(jspInputStream != null) {
				res.setProperty("JSPSRC", jspInputStream);
			} else {
				res.setProperty("JSPSRC", new byte[0]);
			}
			
			res.setProperty("MSG", "SUCCESS");
		} catch (ConfigFailedException cfe) {
			cfe.printStackTrace();
			res.setProperty("RESULT", "F");
			res.setProperty("MSG", cfe.toString());
			throw new CommandException(cfe.getMessage(), cfe);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			// the streams already opened go to no response
			try {
				// Close failures are ignored so that the original IOException is the one reported.
				if (info != null) info.close();
				if (servletInputStream != null) servletInputStream.close();
				if (jspInputStream != null) jspInputStream.close();
			} catch (IOException e) {
			}
			res.setProperty("RESULT", "F");
			res.setProperty("MSG", ioe.toString());
			throw new CommandException(ioe.getMessage(), ioe);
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
	
	/**
	 * srcBase already ends at the source root, so svcDir must carry its leading separator; returns
	 * null when that directory is missing, otherwise whatever read returns.
	 */
	private InputStream Sync2SRC(String srcBase, String svcDir, String svcName) throws IOException
	{
		File f = new File(new StringBuffer(srcBase).append(svcDir).toString());
		if (!f.exists()) 
			return null;
		
		return read(f.getCanonicalPath(), svcName);		
	}
	
	/**
	 * Returns null for a missing file, otherwise an open FileInputStream that the caller must
	 * close or hand on.
	 */
	private InputStream read(String dir, String svcName) throws IOException
	{
		File f = new File(dir, svcName);
		
		if (!f.exists()) return null;

		return new FileInputStream(f);
	}
}
