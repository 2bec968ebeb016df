/*
 * Deletes a named subdirectory, with everything in it, from a group's service-info tree, then
 * deletes the same-named subdirectory from the group's source tree. The outcome goes back through
 * RESULT ("S" or "F") and MSG on the response. doCommand gets both roots from the group's
 * GroupConfig and checks that the target lies strictly under the requested service directory. It
 * then calls rmdir for the info tree, and Sync2GSP repeats the removal under the torrivel.base
 * system property. Every failure path sets the response properties before throwing
 * CommandException, so the caller sees both.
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
 * 서비스 디렉토리를 삭제하는 기능을 제공함.
 *
 */
public class DirDel implements Command {
	private static final String separator = File.separator;
	
	public DirDel(){
	}
	
    /**
     * <p>Command 명령을 수행한다.</p>
     * @param req 클라이언트 요청
     * @param res 클라이언트 응답
 	 * @exception CommandException
     */
	public void doCommand(SVCRequest req, SVCResponse res) throws CommandException{
		String svcDir = req.getProperty("SVCDIR");
		String dirName = req.getProperty("DIRNAME");
		PropertyBuilderFactory factory = null;
		try{
			factory = PropertyBuilderFactory.newInstance();

			GroupConfig groupConfig = factory.getGroup(req.getGroupName());
			String infoBase = groupConfig.getInfoBase();
			String srcBase = groupConfig.getSrcBase();

			// On hosts other than Windows, client paths written with backslashes are turned into
			// forward-slash form before they are joined to the base directories.
			if(!System.getProperty("os.name").startsWith("Windows")){
				svcDir = changeFileSeparator(svcDir);
			}
			File base = new File(Globals.GATERUNNER_BASE,"svcinfo"+separator+infoBase);
			// svcDir is concatenated directly after infoBase, so it is expected to start with a
			// separator: infoBase "grp" and svcDir "/acct" give svcinfo/grp/acct under
			// GATERUNNER_BASE.
			File f = new File(Globals.GATERUNNER_BASE,"svcinfo"+separator+infoBase+svcDir);
			// Both checks must pass: svcDir must stay inside the group's info root, and dirName
			// must name something strictly below svcDir, neither svcDir itself nor anything
			// outside it.
			if(!CommonUtil.isWithin(base,f) || !isChild(f,dirName)){
				res.setProperty("RESULT","F");
				res.setProperty("MSG","Error Deleting Directory : Invalid path " + svcDir + separator + dirName);
				throw new CommandException("Error Deleting Directory : Invalid path " + svcDir + separator + dirName);
			}
			if(!f.exists()){
				res.setProperty("RESULT","F");
				res.setProperty("MSG","Error Deleting Directory Not Found " + f.getCanonicalPath());
				throw new CommandException("Error Deleting Directory Not Found "+f.getCanonicalPath());
			}
			
			boolean success = rmdir(f.getCanonicalPath(),dirName);
			if(!success){
				res.setProperty("RESULT","F");
				res.setProperty("MSG","Error Deleting Directory is Failed");
				throw new CommandException("Error Deleting Directory is Failed");
			}
			// Runs only after the info-tree deletion has succeeded; if this second step fails,
			// that earlier deletion is not undone.
			success= this.Sync2GSP(res,srcBase,svcDir,dirName);
			if(!success){
				res.setProperty("RESULT","F");
				res.setProperty("MSG","Error Deleting GSP Directory is Failed");
				throw new CommandException("Error Deleting GSP Directory is Failed");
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
	 * Removes dirName under torrivel.base/srcBase/svcDir, the source-tree counterpart of the
	 * directory just deleted. It returns false with RESULT and MSG already set when the parent is
	 * missing or the deletion fails, and doCommand then overwrites MSG with its own text.
	 */
	private boolean Sync2GSP(SVCResponse res,String srcBase,String svcDir,String dirName) throws IOException{
		String torrivelBase = System.getProperty("torrivel.base");
		File f = new File(torrivelBase+separator+srcBase+svcDir);
		if(!f.exists()){
			res.setProperty("RESULT","F");
			res.setProperty("MSG","Error Deleting Directory Not Found " + f.getCanonicalPath());
			return false;
		}
		boolean success = rmdir(f.getCanonicalPath(),dirName);
		if(!success){
			res.setProperty("RESULT","F");
			res.setProperty("MSG","Error Deleting Directory ["+f.getCanonicalPath()+separator+dirName+"] is failed.");
			return false;
		}
		return true;
	}
	/**
	 * Deletes child under dir depth-first: a directory's entries are removed by recursive calls
	 * before the directory itself, because File.delete fails on a non-empty directory. The first
	 * failed deletion returns false at once and leaves already removed entries deleted; a missing
	 * target yields false from File.delete.
	 */
	public boolean rmdir(String dir, String child) throws IOException{
		boolean success;
		File f = new File(dir,child);
		if(f.isDirectory()){
			String[] children = f.list();
			for(int i = 0 ; i < children.length; i++){
				success = rmdir(f.getCanonicalPath(),children[i]);
				if(success == false) return false;
			}
		}
		success = f.delete();
		return success;
	}
	// 삭제할 디렉토리가 dir 자신이 아니고 dir 밑에 있는지 확인한다.
	private static boolean isChild(File dir, String child) throws IOException{
		// Resolving against the canonical form makes names such as "." or "x/.." collapse to dir
		// itself, which the equality test then rejects.
		File target = new File(dir.getCanonicalPath(),child);
		return CommonUtil.isWithin(dir,target) && !target.getCanonicalPath().equals(dir.getCanonicalPath());
	}
	/**
	 * Strings containing a backslash go through CommonUtil.replace to swap backslashes for
	 * slashes; strings without one are returned unchanged.
	 */
	private String changeFileSeparator(String str){
		if(str.indexOf("\\") > -1)
			return CommonUtil.replace(str,"\\","/");
		return str;
	}
}
