/*
 * Handles a save request for a service's source. It reads the group's info and source base
 * directories from PropertyBuilderFactory and checks that the service's info directory exists. It
 * then writes the uploaded SVCSRC stream as a .java file (SRCTYPE SVT) or a .jsp file (SRCTYPE
 * JSP) under the torrivel.base system property and srcBase. doCommand derives the source file name
 * from SVCFILE and leaves directory creation, containment checks and writing to Sync2GSP and save.
 * It reports the written file's modification time as SRCDATE, and on a configuration or I/O
 * failure it sets RESULT F and MSG before rethrowing as CommandException.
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
import java.text.SimpleDateFormat;
import java.util.Date;

public class SrcSave implements Command {
	private static final String separator = File.separator;
	/**
	 * Read once per instance; if the torrivel.base property is unset, String.valueOf below turns
	 * it into the literal path segment "null".
	 */
	private String 				m_torrivelBase = System.getProperty("torrivel.base");
	/**
	 * Formats SRCDATE as year-month-day followed by 24-hour time.
	 */
	private SimpleDateFormat 	m_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * do save request
	 * 
	 *  in client > SVCDIR, SVCFILE, SRCTYPE, SVCSRC
	 * out to client > RESULT, MSG, SRCDATE
	 */
	public void doCommand(SVCRequest req, SVCResponse res) throws CommandException
	{
		String 					svcDir = req.getProperty("SVCDIR");
		String					svcName = req.getProperty("SVCFILE");
		String					srcType = req.getProperty("SRCTYPE");
		InputStream  			svcSrc = req.getBinaryProperty("SVCSRC");
		PropertyBuilderFactory 	factory = null;

		try {			
			factory = PropertyBuilderFactory.newInstance();
			
			GroupConfig groupConfig = factory.getGroup(req.getGroupName());
			
			String 	infobase = groupConfig.getInfoBase();
			String	srcBase = groupConfig.getSrcBase();	
			File 	f = null;
			
			// Clients may send backslash-separated directories; on non-Windows hosts these become
			// forward slashes before any File is built.
			if(!System.getProperty("os.name").startsWith("Windows")) {
				svcDir = changeFileSeparator(svcDir);
			}
			
			// An absolute infobase is used directly with svcDir as its child; a relative one goes
			// under GATERUNNER_BASE/svcinfo with svcDir appended without a separator, so svcDir is
			// expected to start with one, e.g. infobase ch1 and svcDir /a give svcinfo/ch1/a.
			f = new File(infobase, svcDir);
			if(!f.isAbsolute()) {
				f = new File(Globals.GATERUNNER_BASE, new StringBuffer("svcinfo").append(separator).append(infobase).append(svcDir).toString());
			}
			
			// 해당 채널의 기저 디렉토리 확인
			if (!f.exists()) {
				// A missing info directory fails the save before any source is written; RESULT and
				// MSG are set first because the thrown CommandException carries only a fixed
				// message.
				res.setProperty("RESULT", "F");
				res.setProperty("MSG", new StringBuffer("Error Saving : Directory Not Found. ").append(f.getCanonicalPath()).toString());
				throw new CommandException("Error Saving : Directory Not Found. Check env.xml.");
			}
			
			// Strips a .info or .INFO extension, checking lowercase first: SVCFILE Order.info
			// gives lastIndex 5 and svcHeader Order. With neither extension lastIndex stays 0 and
			// svcHeader is empty.
			int lastIndex = 0;
			if(svcName.lastIndexOf(".info") != -1) {
				lastIndex = svcName.lastIndexOf(".info");
			}
			else if(svcName.lastIndexOf(".INFO") != -1) {
				lastIndex = svcName.lastIndexOf(".INFO");
			}
			
			String svcHeader = svcName.substring(0, lastIndex);
			File src = null;
			
			// Any other SRCTYPE writes nothing and leaves src null, so the reply still reports
			// success with an empty SRCDATE.
			if (svcSrc.available() > -1) {
				// servlet
				if(srcType.equalsIgnoreCase("SVT")) {
					// Sync2GSP returns false only when the target directory could not be created;
					// that becomes an IOException and thus RESULT F.
					if (!Sync2GSP(srcBase, svcDir, svcSrc, new StringBuffer(svcHeader).append(".java").toString()))
						throw new IOException(new StringBuffer("Error Saving : Cannot create directory. ").append(svcDir).toString());
					// Rebuilds the same path Sync2GSP wrote to, so that file's timestamp can be
					// returned.
					src = new File(new StringBuffer(String.valueOf(m_torrivelBase)).append(separator).append(srcBase).append(svcDir).toString(), new StringBuffer(svcHeader).append(".java").toString());
				}
				// jsp
				else if (srcType.equalsIgnoreCase("JSP")) {
					if (!Sync2GSP(srcBase, svcDir, svcSrc, new StringBuffer(svcHeader).append(".jsp").toString()))
						throw new IOException(new StringBuffer("Error Saving : Cannot create directory. ").append(svcDir).toString());
					src = new File(new StringBuffer(String.valueOf(m_torrivelBase)).append(separator).append(srcBase).append(svcDir).toString(), new StringBuffer(svcHeader).append(".jsp").toString());
				}
			}
			
			String modified = null;
			if (src != null && src.exists()) {
				long modifiedTime = src.lastModified();
				Date date = new Date(modifiedTime);					
				// lastModified gives 0 when the time cannot be read, and that is reported as an
				// empty SRCDATE rather than the epoch.
				modified =  (modifiedTime != 0) ? m_sdf.format(date) : "";	
			} else {
				modified = "";
			}
			
			res.setProperty("RESULT", "S");
			res.setProperty("MSG", "SUCCESS");
			res.setProperty("SRCDATE", modified);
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
	 * The target directory is torrivel.base, a separator, srcBase and svcDir concatenated.
	 * CommonUtil.isWithin checks it against torrivel.base/srcBase for both the directory and the
	 * canonical file path, and a rejection is an IOException rather than a false return.
	 */
	private boolean Sync2GSP(String srcBase, String svcDir, InputStream svcSrc, String svcName) throws IOException
	{		
		String 	torrivelBase = System.getProperty("torrivel.base");
		File	base = new File(new StringBuffer(String.valueOf(torrivelBase)).append(separator).append(srcBase).toString());
		File 	f = new File(new StringBuffer(String.valueOf(torrivelBase)).append(separator).append(srcBase).append(svcDir).toString());
	
		if (!CommonUtil.isWithin(base, f))
			throw new IOException(new StringBuffer("Invalid directory. ").append(svcDir).toString());
	
		// mkdir creates only the last path element, so a new svcDir whose parent does not yet
		// exist under srcBase makes this return false.
		if (!f.exists()) 
			if (!f.mkdir()) return false;
	
		if (!f.exists()) 
			return false;
	
		// A null stream only ensures the directory exists and still returns true.
		if (svcSrc != null) {
			if (!CommonUtil.isWithin(base, new File(f.getCanonicalPath(), svcName)))
				throw new IOException(new StringBuffer("Invalid file name. ").append(svcName).toString());
			save(svcSrc, f.getCanonicalPath(), svcName);	
		}
	
		return true;
	}	
	
	/**
	 * Creates or truncates the file, copies the stream into it, and closes both the input and
	 * output streams even when the copy fails, so callers must not reuse svcSrc afterwards.
	 */
	public void save(InputStream svcSrc, String dir, String name) throws IOException
	{
		File 				f = new File(dir, name);
		FileOutputStream	fos = new FileOutputStream(f);
	
		try {
			CommonUtil.copy(svcSrc, fos);
		} finally {
			svcSrc.close();
			fos.close();
		}
	}	
	
	/**
	 * 경로상의 구분자("\", "/")를 서버 os에 맞게 수정해 준다.
	 * @param str 경로 문자열
	 */
	private String changeFileSeparator(String str) {		
		// Example: a\b\c becomes a/b/c; strings without a backslash are returned unchanged.
		if (str.indexOf("\\") > -1) {		
			return CommonUtil.replace(str, "\\", "/");		
		} else {
			return str;
		}
	}
}
