/*
 * Searches a group's services for the SCHNAME keyword and reports each matching info file and
 * directory. ServiceList.loadService gets the group, a null second argument and the keyword, and
 * its result string is split into '>'-terminated entries. .info entries get SVCID, SVCNAME,
 * SVCTYPE and SVCPATH from the file's own KEY= lines through searchInfo; other entries are
 * reported as directories. Backslashes in paths become forward slashes except on Windows. Any
 * exception clears the response and ends in RESULT F with a CommandException.
 */
package com.torrivel.smtk.server.command;

import com.torrivel.smtk.server.Command;
import com.torrivel.smtk.server.CommandException;
import com.torrivel.smtk.server.Response;
import com.torrivel.smtk.server.SVCRequest;
import com.torrivel.smtk.server.SVCResponse;
import com.torrivel.smtk.server.utils.CommonUtil;
import com.torrivel.smtk.server.utils.FileManager;
import com.torrivel.smtk.server.utils.GroupConfig;
import com.torrivel.smtk.server.utils.PropertyBuilderFactory;
import com.torrivel.smtk.server.utils.ServiceList;

import java.io.File;
import java.io.IOException;

public class WbSch implements Command{
	private static final String separator = File.separator;
	
	public void doCommand(SVCRequest req, SVCResponse res) throws CommandException {
		ServiceList serviceList = null;
		String list = null;
		String groupName= req.getGroupName();
		String keyword = req.getProperty("SCHNAME");

		try{

			// Always null at this point, so each request loads into a fresh list, and the
			// synchronized block guards only that local object.
			if( serviceList == null ) 
				serviceList = new ServiceList(); 

			synchronized( serviceList ) {
				serviceList.loadService(groupName,null,keyword);
				list = serviceList.getServiceList2String();
			}

			// No list string means loading did not complete. That is reported as F without an
			// exception.
			if(list == null ) {
				res.setProperty("RESULT", "F");
				res.setProperty("MSG",    "To Load is not complete.");
				return;
			}

			res.setProperty("RESULT", "S");
			res.setProperty("MSG",    "To Load is complete.");
			res.accumulate();

			PropertyBuilderFactory factory = PropertyBuilderFactory.newInstance();			
			GroupConfig groupConfig = factory.getGroup(req.getGroupName());
			groupConfig.getInfoBase();
			
			int start = -1;
			int end = 0;
			int serviceLength = list.length();
			do {
				start++;
				end = list.indexOf(">", start);		
				
				if(end == -1) end = list.length();
				// Skips empty slots. With an empty result string the single pass skips, so RESULT
				// stays S with no entries.
				if(start != end){					
					String realList = list.substring(start+3, end);											
					
					if(list.charAt(start+1) == 'I'){
						// A path without a dot throws StringIndexOutOfBoundsException, which the
						// catch turns into an F result.
						String extension = realList.substring(realList.lastIndexOf("."));
						
						if(extension.equalsIgnoreCase(".info")){
							// Splitting on the platform separator gives the directory as path and
							// the bare file name as SVCID.
							int idx = realList.lastIndexOf(separator);
							String path = realList.substring(0, idx);
							
							String fileName = realList.substring(idx + 1);
													
							String rootPath = serviceList.getInfoPath();
							
							File f = new File(rootPath + path, fileName); 							
							String serviceName = searchInfo(f, "SVCNAME");
							String serviceType = searchInfo(f, "SVCTYPE");

							res.setProperty("SVCID",    fileName);
							res.setProperty("SVCNAME",    serviceName);
							if(!System.getProperty("os.name").startsWith("Windows")) 
								path = changeFileSeparator(path);							
							res.setProperty("SVCPATH",  path);
							res.setProperty("SVCTYPE",   serviceType);
						}
					}else{						
						res.setProperty("SVCID", "Directory" );
						res.setProperty("SVCNAME",    "");
						if(!System.getProperty("os.name").startsWith("Windows")) 
							realList = changeFileSeparator(realList);						
						res.setProperty("SVCPATH",  realList);
						res.setProperty("SVCTYPE",   "");
					}
				}
				start = end;
			} while(end < serviceLength);
		} catch(Exception e) {
			e.printStackTrace();
			// the failure replaces what was answered so far
			if (res instanceof Response) ((Response) res).recycle();
			res.setProperty("RESULT", "F");
			res.setProperty("MSG",    e.toString());
			throw new CommandException(e.getMessage(), e);
		}
	}
	
	/**
	 * Returns the trimmed text following the first KEY= up to the line's end, or to the end of the
	 * file on the last line. For example, SVCTYPE=batch\r\n gives batch. Returns null when the key
	 * is absent.
	 */
	private String searchInfo(File f, String searcher) throws IOException {
	     String s = FileManager.read(f.getParent(), f.getName());
	     int idx = s.indexOf( searcher.toUpperCase() + "=");
	     if( idx == -1 )
	         return null;
	     // the value on the last line may have no trailing newline
	     int lineEnd = s.indexOf('\n', idx + searcher.length() + 1);
	     if( lineEnd == -1 )
	         lineEnd = s.length();
	     return s.substring( idx + searcher.length() + 1, lineEnd ).trim();
	}

	/**
	 * Converts every backslash to a forward slash, returning strings without one as they are.
	 */
	private String changeFileSeparator(String str) {
		if(str.indexOf("\\") > -1) return CommonUtil.replace(str, "\\", "/");
		return str;
	}
}
