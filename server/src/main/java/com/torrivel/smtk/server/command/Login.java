/*
 * Authenticates a user name and password against the user list of the group named in the request,
 * answering with RESULT, MSG and SERVERTYPE. Blank credentials or an unknown group set SERVERTYPE
 * "G" and throw CommandException. A wrong password or an unknown user returns normally with RESULT
 * "F" and SERVERTYPE "A". A configuration load failure also reports "A" and throws.
 */
package com.torrivel.smtk.server.command;

import com.torrivel.smtk.server.Command;
import com.torrivel.smtk.server.CommandException;
import com.torrivel.smtk.server.SVCRequest;
import com.torrivel.smtk.server.SVCResponse;
import com.torrivel.smtk.server.utils.ConfigFailedException;
import com.torrivel.smtk.server.utils.GroupConfig;
import com.torrivel.smtk.server.utils.PropertyBuilderFactory;
import com.torrivel.smtk.server.utils.UserConfig;

/**
 * 그룹 사용자의 ID와 비밀번호를 인증하는 기능을 제공함.
 *
 */
public class Login implements Command {

	public Login(){
	}

	/**
	 * <p>Command 명령을 수행한다.</p>
	 * @param req 클라이언트 요청
	 * @param res 클라이언트 응답
	 * @exception CommandException
	 */
	public void doCommand(SVCRequest req, SVCResponse res) throws CommandException{
		String reqUser = req.getProperty("USERNAME");
		String reqPasswd = req.getProperty("PASSWORD");
		String reqGroup = req.getProperty("GRPNAME");

		// Both fields need at least one character; a null or empty value falls to the else branch.
		if(reqUser != null && reqUser.length() >= 1 && reqPasswd != null && reqPasswd.length() >= 1){
			boolean isUserExist = false;
			boolean isAuth = false;
			boolean groupPermission = false;
			boolean datePermission = false;

			String loginResult = null;
			String loginMSG = null;

			try{
				PropertyBuilderFactory property = PropertyBuilderFactory.newInstance();
				//group permission
				GroupConfig group = property.getGroup(reqGroup);
				if(group == null){
					res.setProperty("RESULT","F");
					res.setProperty("MSG","[AUTHENTICATION ERROR]\nGroup ["+reqGroup+"] does not exist");
					res.setProperty("SERVERTYPE","G");
					throw new CommandException("[AUTHENTICATION ERROR]\nGroup ["+reqGroup+"] does not exist");
				}else
				{
					groupPermission = true;
				}

				//user permission
				UserConfig[] users = (UserConfig[])group.getUsers();

				// Names are compared ignoring case and passwords exactly. The loop does not stop
				// at a match, so if several entries share a name the last one decides the result;
				// null slots are skipped.
				for(int j = 0; j<users.length; j++){
					if(users[j] != null && reqUser.equalsIgnoreCase(users[j].getUserName())){
						isUserExist = true;
						if(reqPasswd.equals(users[j].getPasswd())){
							isAuth = true;
							loginResult = "S";
							loginMSG = "ID and Password are authenticated.";
						}else{

							loginResult = "F";
							loginMSG = "[AUTHENTICATION ERROR]\nPassword is Not Correct. Please enter your userid and password in the boxes.";
						}
					}
				}

				if(!groupPermission){
					loginResult = "F";
					loginMSG = "[AUTHENTICATION ERROR]\nGroup ["+reqGroup+"] does not exist.";
				}

                // This check overrides the outcome set above; without a matching name, loginResult
                // would otherwise still be null here.
                if(!isUserExist){
                	loginResult = "F";
					loginMSG = "[AUTHENTICATION ERROR]\nUser ["+reqUser+"] does not exist.";
				}
			}catch(ConfigFailedException cfe){
				res.setProperty("RESULT","F");
				res.setProperty("MSG",cfe.toString());
				res.setProperty("SERVERTYPE","A");
				throw new CommandException(cfe.getMessage(),cfe);
			}

			res.setProperty("RESULT",loginResult);
			res.setProperty("MSG",loginMSG);
			res.setProperty("SERVERTYPE","A");
		}else{
			res.setProperty("RESULT","F");
			res.setProperty("MSG","Please enter your userid and password in the boxes.");
			res.setProperty("SERVERTYPE","G");
			throw new CommandException("Please enter your userid and password in the boxes.");
		}
	}
}
