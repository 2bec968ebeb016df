/*
 * Creates a directory named by DIRNAME inside the service directory SVCDIR for the request's
 * group, then mirrors it under the group's source tree. doCommand reads the group's info and
 * source bases, converts backslashes on non-Windows hosts, requires CommonUtil.isWithin to accept
 * the target against the base, creates it, and then calls Sync2GSP. Failures before that call set
 * RESULT F and throw CommandException; a Sync2GSP failure only sets RESULT F and returns normally.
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

/* 경로명 추가 시 조건
 * - 입력 값은 경로명 (파일명 생성 금지)
 * - 상대경로 지정 시 기본 루트경로는 svcinfo 폴더 밑
 */
public class DirCreate implements Command {
	private String m_result = "S";
	private String m_msg = "SUCCESS";
	private static final String separator = File.separator;
		
	public void doCommand(SVCRequest req, SVCResponse res) throws CommandException {
		String svcDir = req.getProperty("SVCDIR");
		String dirName = req.getProperty("DIRNAME");
    PropertyBuilderFactory factory = null;
    
    try {
      factory = PropertyBuilderFactory.newInstance();
      GroupConfig groupConfig = factory.getGroup(req.getGroupName());
      
		// service 환경을 구하기 위한 설정을 읽어온다.
      String infoBase = groupConfig.getInfoBase();
			String srcBase = groupConfig.getSrcBase();
			
			// Any os.name value not starting with Windows, such as Linux, takes the separator
			// conversion.
			if (!System.getProperty("os.name").startsWith("Windows")) {
  		// 유닉스 일시 디렉터리의 구분자를 '/'로 변경 한다.
				svcDir = changeFileSeparator(svcDir);
			}

			File base = new File(infoBase);
			File f = new File(base, svcDir);
			// A relative infoBase gives a relative target, and then both base and target are
			// re-rooted under GATERUNNER_BASE/svcinfo/infoBase; infoBase grp and SVCDIR a/b give
			// the smtk base path plus /svcinfo/grp/a/b.
			if(!f.isAbsolute()){
				base = new File(Globals.GATERUNNER_BASE + separator + "svcinfo" + separator + infoBase);
				f = new File(base, svcDir);
			}
			
			// The target is the canonical SVCDIR path plus DIRNAME, and it must pass
			// CommonUtil.isWithin against base before anything is created.
			if(!CommonUtil.isWithin(base, new File(f.getCanonicalPath(), dirName))){
        res.setProperty("RESULT", "F");
        res.setProperty("MSG", "Error Creating Directory [" + dirName + "] is failed.");
				throw new CommandException("Error Creating Directory [" + dirName + "] is failed.");
			}
			
			// File.mkdirs also creates missing parents and returns false when the directory
			// already exists, so an existing DIRNAME is reported as a failure here.
			if(!mkdir(f.getCanonicalPath(), dirName)){
        res.setProperty("RESULT", "F");
        res.setProperty("MSG", "Error Creating Directory [" + dirName + "] is failed.");
				throw new CommandException("Error Creating Directory [" + dirName + "] is failed.");
			}
			
			if(!f.exists()){
        res.setProperty("RESULT", "F");
        res.setProperty("MSG", "Error Directory Not Found " + f.getCanonicalPath());
				throw new CommandException("Error Directory Not Found " + f.getCanonicalPath());
			}
			
		// 소스 경로에도 같은 디렉터리를 만들고, 실패하면 이미 설정된 결과로 끝낸다.
			if(!Sync2GSP(res, srcBase, svcDir, dirName)){
				return;
			}

      // Reached only when both the service directory and its source mirror exist.
      res.setProperty("RESULT", "S");
      res.setProperty("MSG", "SUCCESS");
		} catch(ConfigFailedException cfe){
      res.setProperty("RESULT", "F");
      res.setProperty("MSG", cfe.toString());
      throw new CommandException(cfe.getMessage(), cfe);
    } catch(IOException ioe){
      res.setProperty("RESULT", "F");
      res.setProperty("MSG", ioe.toString());
      throw new CommandException(ioe.getMessage(), ioe);
    }
	}
	
	// 폴더를 생성한다.
	public boolean mkdir(String dir, String child) throws IOException {
		// Returns true only when this call created the directory.
		File f = new File(dir, child);
		return f.mkdirs();
	}
	
	// OS가 유닉스일 경우	디렉터리 구분자를 '/'로 변경한다.
	private String changeFileSeparator(String str){
		// Replaces every backslash, so a\b\c becomes a/b/c; a string without one is returned
		// unchanged.
		if(str.indexOf("\\") > -1 ){
			return CommonUtil.replace(str, "\\" , "/");
		}else{
			return str;
		}
	}
	
	// torrivel.base 밑의 소스 경로에 같은 디렉터리를 만든다.
	private boolean Sync2GSP(SVCResponse res, String srcBase, String svcDir, String dirName) throws IOException {
		// Uses the torrivel.base property rather than the torrivel.smtk.base value behind
		// GATERUNNER_BASE, so the source tree has its own root.
		String torrivelBase = System.getProperty("torrivel.base");
		File base = new File(torrivelBase + separator + srcBase);
		// srcBase and svcDir are joined without a separator, so one of them must supply it;
		// srcBase src/ and SVCDIR a give torrivel.base/src/a.
		File f = new File(torrivelBase + separator + srcBase + svcDir);
		File newfile = new File(f.getCanonicalPath() + separator + dirName);
		
		if(!CommonUtil.isWithin(base, newfile)){
      res.setProperty("RESULT", "F");
      res.setProperty("MSG", "Error Creating Directory [" + f.getCanonicalPath() + separator + dirName + "] is failed.");
			return false;
		}
		
		// 디렉터리 존재시그냥 리턴한다.
		if(newfile.exists()){
			// Unlike the first mkdir in doCommand, an already existing mirror directory counts as
			// success.
			return true;
		}
		
		// Failure leaves RESULT F and MSG set and returns false, so doCommand returns without
		// throwing and without writing success.
		if(!mkdir(f.getCanonicalPath(), dirName)){
      res.setProperty("RESULT", "F");
      res.setProperty("MSG", "Error Creating Directory [" + f.getCanonicalPath() + separator + dirName + "] is failed.");
			return false;
		}
		
		if(!newfile.exists()){
      res.setProperty("RESULT", "F");
      res.setProperty("MSG", "Error Service Directory Not Found " + newfile.getCanonicalPath());
			return false;
		}

		return true;
	}

}
