/*
 * Deletes the source file behind a service definition in a group's source tree. doCommand turns
 * the requested ".info" file name into its base name, and Sync2Src removes the matching ".java"
 * file for source type SVT or ".jsp" file for JSP. The root is the torrivel.base system property
 * read at construction plus the group's source base. Both the service directory and the named file
 * must resolve inside that root. Outcomes are reported as RESULT and MSG; every failure except a
 * missing directory also throws CommandException.
 */
package com.torrivel.smtk.server.command;

import com.torrivel.smtk.server.Command;
import com.torrivel.smtk.server.CommandException;
import com.torrivel.smtk.server.SVCRequest;
import com.torrivel.smtk.server.SVCResponse;
import com.torrivel.smtk.server.utils.CommonUtil;
import com.torrivel.smtk.server.utils.ConfigFailedException;
import com.torrivel.smtk.server.utils.GroupConfig;
import com.torrivel.smtk.server.utils.PropertyBuilderFactory;

import java.io.File;
import java.io.IOException;

public class SrcDel implements Command {
	private static final String separator = File.separator;
	private String m_torrivelBase =null;
	
	public SrcDel(){
		// Read once per instance; every path built later uses this value.
		m_torrivelBase = System.getProperty("torrivel.base");
	}
	
    /**
     * <p>Command 명령을 수행한다.</p>
     * @param req 클라이언트 요청
     * @param res 클라이언트 응답
 	 * @exception CommandException
     */
	public void doCommand(SVCRequest req, SVCResponse res) throws CommandException{
		String svcDir = req.getProperty("SVCDIR");
		String svcName = req.getProperty("SVCFILE");
		String srcType = req.getProperty("SRCTYPE");
		File f = null;
		PropertyBuilderFactory factory = null;
		try{
			factory = PropertyBuilderFactory.newInstance();
			GroupConfig groupConfig = factory.getGroup(req.getGroupName());
			String srcBase = groupConfig.getSrcBase();

    		if(!System.getProperty("os.name").startsWith("Windows")){
				svcDir = changeFileSeparator(svcDir);
			}

			File base = new File(m_torrivelBase+separator+srcBase);
			// As with the base, svcDir is joined by plain concatenation, so it is expected to
			// begin with a separator.
			f = new File(m_torrivelBase+separator+srcBase+svcDir);

			// A path outside the root is raised as IOException, which the catch below turns into
			// RESULT "F" with the exception text and a CommandException.
			if(!CommonUtil.isWithin(base,f) || !CommonUtil.isWithin(base,new File(f.getCanonicalPath(),svcName))){
				throw new IOException("Invalid path. "+svcDir+separator+svcName);
			}

			// A missing service directory is answered with RESULT "F", but the method returns
			// normally without throwing.
			if(!f.exists()){
				res.setProperty("RESULT","F");
				res.setProperty("MSG","Error Deleting Directory Not Found " + f.getCanonicalPath());
				return;
			}

            // The lowercase ".info" suffix is tried first, then ".INFO"; for example "Order.info"
            // gives the header "Order", from which Sync2Src derives "Order.java" or "Order.jsp".
            int lastIndex = svcName.lastIndexOf(".info");
            if (lastIndex == -1) lastIndex = svcName.lastIndexOf(".INFO");
            String svcHeader = svcName.substring(0, lastIndex);
            boolean deleted = Sync2Src(srcBase,svcDir,svcHeader,srcType);
            if (!deleted) {
                res.setProperty("RESULT","F");
                res.setProperty("MSG","Error Deleting Service : "+f.getCanonicalPath());
                throw new CommandException("Error Deleting Service : "+f.getCanonicalPath());
            }
		
			res.setProperty("RESULT","S");
			res.setProperty("MSG","SUCCESS");
		}catch(ConfigFailedException cfe){
			res.setProperty("RESULT","F");
			res.setProperty("MSG",cfe.toString());
			throw new CommandException(cfe.getMessage(),cfe);
		}catch(IOException ioe){
			res.setProperty("RESULT","F");
			res.setProperty("MSG",ioe.toString());
			throw new CommandException(ioe.getMessage(),ioe);
		}
	}

	/**
	 * A source file that does not exist counts as success, and a srcType other than SVT or JSP
	 * deletes nothing and also returns true; only a failed delete yields false.
	 */
	private boolean Sync2Src(String srcBase,String svcDir,String svcName,String srcType ) throws IOException{
		File f = new File(m_torrivelBase+separator+srcBase+svcDir);
		File svc = null;
		
		if(srcType.equalsIgnoreCase("SVT")){
		    svc = new File(f.getCanonicalPath(),svcName+".java");
		    if(svc.exists()){
				boolean success = delete(f.getCanonicalPath(),svcName+".java");
				if(!success) return false;
		    }
		}else if(srcType.equalsIgnoreCase("JSP")){
		    svc = new File(f.getCanonicalPath(),svcName+".jsp");
		    if(svc.exists()){
				boolean success = delete(f.getCanonicalPath(),svcName+".jsp");
				if(!success) return false;
		    }
		}
		return true;
	}

    /**
     * Returns the result of File.delete, which is false when the file is absent or cannot be
     * removed.
     */
    public boolean delete(String dir, String file) throws IOException{
		File f = new File(dir,file);
		return f.delete();
    }

	private String changeFileSeparator(String str){
		if(str.indexOf("\\") > -1)
			return CommonUtil.replace(str,"\\","/");
		return str;
	}
}
