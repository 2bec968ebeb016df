/*
 * Lists a group's service info tree. doCommand ensures GATERUNNER_BASE/svcinfo exists, resolves
 * the group's info base, and walks it with list, which collects a three-element row for each
 * subdirectory and each .INFO file. File rows carry the file name and the SVCNAME value read by
 * getSVCName, and directory rows carry empty strings. getSVCPath turns each row's canonical path
 * into a path relative to the base, sent as SVCPATH along with SVCID and SVCNAME after RESULT S.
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
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * svcinfo 디렉토리를 대상으로 처리
 */
public class SvcList implements Command {
	
	public void doCommand(SVCRequest req, SVCResponse res) throws CommandException 
	{
		//	group 정보를 참조하여, 각 그룹의 서비스를 서비스 목록을 반환함
		PropertyBuilderFactory factory = null;
		
		try {
			factory = PropertyBuilderFactory.newInstance();
			
			GroupConfig config = factory.getGroup(req.getGroupName());
			String base = config.getInfoBase();

			// Only one directory level is created here, so GATERUNNER_BASE itself must already
			// exist.
			File root = new File(Globals.GATERUNNER_BASE, "svcinfo");
			
			// 해당 그룹의 서비스 정보가 저장된 svcinfo 디렉토리 확인
			if (!root.exists() && !root.mkdir()) {
				res.setProperty("RESULT", "F");
				res.setProperty("MSG", "Error : Making [svcinfo] Directory");
				throw new CommandException("Error : Making [svcinfo] Directory");
			}
			
			// An absolute info base is listed directly; a relative one is looked up under svcinfo.
			File	f = new File(base);
			if(!f.isAbsolute()) {
				f = new File(Globals.GATERUNNER_BASE, new StringBuffer("svcinfo").append(File.separator).append(base).toString());
			}
			
			// 해당채널의 기저 디렉토리 확인
			if (!f.exists()) {
				res.setProperty("RESULT", "F");
				res.setProperty("MSG", new StringBuffer("Error : Searching Directory Not Found ").append(f.getCanonicalPath()).toString());
				throw new CommandException(new StringBuffer("Error : Searching Directory Not Found ").append(f.getCanonicalPath()).toString());
			}

			ArrayList al = new ArrayList();
			
			list(al, f);
			
			res.setProperty("RESULT", "S");
			res.setProperty("MSG", "SUCCESS");
			// RESULT and MSG are set before accumulate, and the per-row properties after it.
			res.accumulate();
			
			// An empty tree still answers S, with a single set of null SVCID, SVCNAME and SVCPATH
			// values.
			if (al.size() <= 0) {
				res.setProperty("SVCID", (String) null);
				res.setProperty("SVCNAME", (String) null);
				res.setProperty("SVCPATH", (String) null);
				return;	        				
			}
			
			for (int i=0; i<al.size(); i++) {
				String[] row = (String[]) al.get(i);
				
				res.setProperty("SVCID", row[0]);
				res.setProperty("SVCNAME", row[1]);
				
				// Passing the canonical base matches the canonical row paths built by list, so the
				// prefix search in getSVCPath can find it.
				String svcPath = getSVCPath(f.getCanonicalPath(), row[2]);				
				res.setProperty("SVCPATH", svcPath);
			}	
		} catch (ConfigFailedException cfe) {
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
	 * Pre-order walk: a directory's row is added before the rows of its contents. The filter
	 * admits only subdirectories and names ending in upper-case .INFO, so lowercase .info files
	 * are not listed.
	 */
	private void list(ArrayList al, File dir) throws IOException
	{
		if (dir.isDirectory()) {
			final String[] files = dir.list(new FilenameFilter() {
				public boolean accept(File file, String s) {
					return new File(file, s).isDirectory() || s.endsWith(".INFO");
				}
			});
			
			for (int i=0; i<files.length; i++) {
				File temp = new File(dir, files[i]);
				
				if (temp.isDirectory()) {
					String[] row = { "", "", temp.getCanonicalPath() };
					al.add(row);
				}
				
				// Recursing on a file lands in the else branch, and that is where .INFO rows are
				// added.
				list(al, temp);
			}
		} else {
			String[] row = { dir.getName(), getSVCName(dir), dir.getCanonicalPath() };
			al.add(row);
		}
	}
	
	private String getSVCName(File f) throws IOException
	{
		// Reads the whole file into one buffer sized by its length.
		byte[] b = new byte[(int) f.length()];
		FileInputStream fis = new FileInputStream(f);
	
		try {
			fis.read(b);
		} finally {
			fis.close();
		}
	
		// The info file is decoded as little-endian UTF-16 and 8 is the length of SVCNAME=.
		// Example: a line SVCNAME= Order followed by \r\n yields Order, because trim drops the
		// spaces and the \r. Returns null when the key is missing.
		String s = new String(b, "UnicodeLittle");
		int idx = s.indexOf("SVCNAME=");
		if (idx == -1) return null;
		
		// the value on the last line may have no trailing newline
		int lineEnd = s.indexOf('\n', idx + 8);
		if (lineEnd == -1) lineEnd = s.length();
		return (s.substring(idx + 8, lineEnd)).trim();
	}
		
	/**
	 * Returns the part of path after base, without the file name for .INFO files, in backslash
	 * form on non-Windows hosts. Example: base /g/svcinfo/ch1 and path /g/svcinfo/ch1/a/X.INFO
	 * give /a, sent as \a; a directory path /g/svcinfo/ch1/a also gives \a.
	 */
	private String getSVCPath(String base, String path) throws IOException
	{
		File f = new File(base);
		
		if (f.isAbsolute()) {
			base = f.getCanonicalPath();
		}
		
		// A path that does not contain base raises an IOException, which fails the whole listing.
		int idx = path.indexOf(base);
		
		if (idx==-1) {
			throw new IOException(new StringBuffer("Invalid baes directory. ").append(base).toString());
		}
		
		int lastIdx = path.endsWith(".INFO") ? path.lastIndexOf(File.separator) : path.length();
		
		String svcpath = path.substring(idx + base.length(), lastIdx);  
		
		if(!System.getProperty("os.name").startsWith("Windows")) {
			return changeFileSeparator(svcpath);
		}
		else {
			return svcpath;
		}
	}
	
	/**
	 * 경로상의 구분자 "/"를 "\"로 바꾸어 준다.
	 * @param str 경로 문자열
	 */
	private String changeFileSeparator(String str) {
		// The reverse of the conversion the save, open and delete commands apply, so a path sent
		// from here can come back as SVCDIR.
		String ret = str;
		if (str.indexOf("/") > -1) {
			ret = CommonUtil.replace(str, "/", "\\");
		}
		return ret;
	}
}
