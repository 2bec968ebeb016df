package com.torrivel.smtk.server.jdbc;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Scans SQL text that holds :name bind variables, skipping anything inside single or double quotes
 * and, where noted, brackets.
 */
public class SQLLexer
{
    /**
     * 텍스트에서 end 문자열이 위치하는 곳의 인덱스를 찾는다.
     * 
     * @param value 검사할 텍스트
     * @param end 찾을 문자열
     * @return 찾은 위치 또는 -1
     */
	public int indexOfString(String value, String end) throws Exception
	{
		return indexOfString(value, new String[] { end });
	}

    /**
     * 텍스트에서 end 문자열이 위치하는 곳의 인덱스를 찾는다.
     * 
     * @param value 검사할 텍스트
     * @param end 찾을 문자열
     * @param pos 검사할 위치
     * @return 찾은 위치 또는 -1
     */
	public int indexOfString(String value, String end, int pos) throws Exception
	{
		return indexOfString(value, new String[] { end }, pos);
	}

    /**
     * 텍스트에서 end 문자열이 위치하는 곳의 인덱스를 찾는다.
     * 
     * @param value 검사할 텍스트
     * @param end 찾을 문자열
     * @return 찾은 위치 또는 -1
     */
	public int indexOfString(String value, String[] end) throws Exception
	{
		return indexOfString(value, end, 0);
	}

    /**
     * 텍스트에서 end 문자열이 위치하는 곳의 인덱스를 찾는다.
     * 
     * @param value 검사할 텍스트
     * @param end 찾을 문자열
     * @param pos 검사할 위치
     * @return 찾은 위치 또는 -1
     */
	public int indexOfString(String value, String[] end, int pos) throws Exception
	{
		// Matches ignore case and count only outside quotes and at a bracket depth of 0 or less.
		// The test runs before the current character updates that state. Example: in "a(,b),c" a
		// search for "," returns 5. A pos at or past the end returns -1. Reaching the end with a
		// bracket or quote still open throws.
		int parDepth = 0, len = value.length();
		int index = pos;
		boolean inSingle = false;
		boolean inDouble = false;
		char ch = 0;
		String term = null;
		
		// 텍스트 끝까지 간 경우
		if (index >= len)
    		return -1;

    	// 한문자씩 읽어가며 인덱스를 계산한다.
		for (; index < value.length(); index++)
		{
			// 찾아야 할 문자열과 일치하고 (', " 등으로) 따옴표 처리되지 않은 경우
			for (int i = 0; i < end.length; i++)
			{
				if (index <= len - end[i].length() && value.substring(index, index + end[i].length()).equalsIgnoreCase(end[i]) && parDepth <= 0 && !inSingle && !inDouble)
					return index;
			}
			// 시작 또는 종료 소괄호를 검사한다.  
			ch = value.charAt(index);
			if (ch == '(' || ch == '[')
				// 새로운 소괄호인 경우 증가
				parDepth++;
			else if (ch == ')' || ch == ']')
				// 소괄호가 닫히는 경우 감소
				parDepth--;
			else if (ch == '"')
				// 큰 따옴표인 경우 반전
				inDouble = !inDouble;
			else if (ch == '\'')
				// 작은 따옴표인 경우 반전
				inSingle = !inSingle;
		}

		// 소괄호, 따옴표가 정상적으로 닫힌 경우에는 -1을 반환한다.
		if (parDepth > 0 || inSingle || inDouble)
			throw new Exception("Quoted expression not correctly terminated.");

		return -1;
	}

    /**
     * 텍스트에서 변수명을 찾는다.
     * 
     * @param text 검사할 텍스트
     * @return 변수명
     */
	public String checkVariable(String text)
	{
		// Returns the first name after a colon, made of letters, digits, '_' and '-'. Example: "id
		// = :user_id and" gives "user_id". Text without a colon gives "".
		boolean inSingle = false, inDouble = false, varFlag = false;
		String varName = "";

		// 텍스트 앞의 공백을 제거한다.
		text = text.trim();

		// 텍스트를 한 문자씩 읽어가면서 변수명을 추출한다.
		char ch;
		int len = text.length();
		for (int i = 0; i < len; i++)
		{
			ch = text.charAt(i);
			if ((varFlag) && (!inSingle) && (!inDouble))
			{
				// 변수명에는 특수문자가 쓰이면 안된다.
				if ((ch == '_') || (ch == '-') || (ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z'))
				{
					varName = varName + ch;
				}
				else
					// 변수명에 끝에 도달한 경우 즉시 반환한다.
					return varName;
			}
			else if (ch == '\'')
			{
				// 작은 따옴표인 경우 반전
				inSingle = !inSingle;
			}
			else if (ch == '"')
			{
				// 큰 따옴표인 경우 반전
				inDouble = !inDouble;
			}
			else if (ch == ':')
			{
				// 콜론인 경우 변수명 초기화 
				varName = "";
				varFlag = !varFlag;
			}
		}

		return varName;
	}

    /**
     * 텍스트를 Column별로 나눈다.
     * 
     * @param text 검사할 텍스트
     * @return Column명 배열
     */
	public String[] splitColumn(String text, char sp)
	{
		boolean inSingle = false, inDouble = false;
		String varName = "";
		Vector columnItems = null;
		int len = 0;
		int index = 0;

		if (text != null)
		{
			// 텍스트 앞의 공백을 제거한다.
			text = text.trim();
			len = text.length();
		}
		columnItems = new Vector();		

		char ch;
		// 열린 소괄호의 깊이
		int openBracket = 0;
		// Splits on sp outside quotes and outside the outermost parentheses, which reuse the
		// single-quote flag. Example: "a, f(b, c), 'x,y'" split on ',' gives "a", "f(b, c)" and
		// "'x,y'". Empty items between separators are kept; null or blank text returns null.
		for (; index < len; index++)
		{
			ch = text.charAt(index);
			if (inSingle || inDouble || ch != sp)
				varName += ch;
			else
			{
				// 구분자를 만나면 지금까지의 항목을 추가한다.
				columnItems.addElement(varName);
				varName = "";
			}
			if (ch == '(')
			{
				// 가장 바깥 소괄호에서만 반전
				if (openBracket++ == 0)
					inSingle = !inSingle;
			}
			if (ch == ')')
			{
				if (--openBracket == 0)
					inSingle = !inSingle;
			}
			if (openBracket == 0)
			{
				if (ch == '\'')
				{
					// 작은 따옴표인 경우 반전
					inSingle = !inSingle;
				}
				else if (ch == '"')
				{
					// 큰 따옴표인 경우 반전
					inDouble = !inDouble;
				}
			}
		}
		if (varName.length() > 0)
			columnItems.addElement(varName);

		int itemLen = columnItems.size();
		if (itemLen == 0)
			return null;

		String[] reVar = new String[itemLen];
		for (int i = 0; i < itemLen; i++)
			reVar[i] = columnItems.elementAt(i).toString().trim();

		return reVar;
	}

    /**
     * 텍스트에서 각 변수의 명을 찾는다.
     * 
     * @param sqlText 검사할 텍스트
     * @return 변수명 배열
     */
	public String[] getVariables(String sqlText)
	{
		// Collects the names after colons outside quotes into a space-separated list, then
		// tokenizes it. A name repeated, ignoring case, leaves null in its slot. Example: ":a, :b,
		// :A" gives {"a", "b", null}.
		String tmpVar = " ";
		String nextTokenStr = null;
		String[] retVariableArray = null;
		int queryLength = 0;

		boolean isSingleQuotation = false;
		boolean isDoubleQuotation = false;
		boolean isColon = false;

		String varName = null;

		char ch;

		// 텍스트 앞의 공백을 제거한다.
		sqlText = sqlText.trim();
		queryLength = sqlText.length();

		// SQL Query 문의 끝까지 variable 이 발생하는 곳을 찾는다. 단, 찾을 위치가
		// 작은 따옴표 내부이면 안된다.
		for (int temp = 0; temp < queryLength; temp++)
		{
			ch = sqlText.charAt(temp);

			if (isColon == true && isSingleQuotation == false && isDoubleQuotation == false)
			{
				if ((ch == '_') || (ch == '-') || (ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z'))
				{
					varName = varName + ch;
				}
				else
				{
					tmpVar = tmpVar + varName + " ";
					varName = "";

					isColon = !isColon;
				}
			}
			else
			{
				if (ch == '\'')
				{
					// 작은 따옴표인 경우 반전
					isSingleQuotation = !isSingleQuotation;
				}
				else if (ch == '"')
				{
					// 큰 따옴표인 경우 반전
					isDoubleQuotation = !isDoubleQuotation;
				}
				else if (ch == ':' && !isSingleQuotation && !isDoubleQuotation)
				{
					// 따옴표 밖의 콜론인 경우 변수명 초기화 
					varName = "";
					isColon = !isColon;
				}
			}
		}

		if (isColon == true)
		{
			tmpVar = tmpVar + varName + " ";
		}

		if (tmpVar == null)
		{
			return retVariableArray;
		}
		else
		{
			// 공백을 제거하여 토큰화한다.
			tmpVar.trim();
			StringTokenizer token = new StringTokenizer(tmpVar, " ");
			int tokenLength = token.countTokens();

			retVariableArray = new String[tokenLength];
			boolean isExist = false;

			// 각 변수의 명을 구한다.
			for (int i = 0; i < tokenLength; i++)
			{
				nextTokenStr = token.nextToken();
				for (int j = 0; j < i; j++)
				{
					if (retVariableArray[j] != null)
					{
						if (retVariableArray[j].equalsIgnoreCase(nextTokenStr) == true)
						{
							isExist = true;
							break;
						}
						else
						{
							isExist = false;
						}
					}
				}

				if (nextTokenStr != null)
				{
					if (isExist != true)
					{
						retVariableArray[i] = nextTokenStr;
					}
				}

				if (isExist == true)
				{
					isExist = false;
				}
			}

			return retVariableArray;
		}
	}
	
	/**
	 * Returns the text before the first '(', trimmed. Example: "emp (id, name)" gives "emp".
	 */
	public String getTableName(String text)
	{
		String tableName = " ";
		int ePos = 0;
		
		// 텍스트 앞의 공백을 제거한다.
		text = text.trim();
        
		ePos = text.indexOf('(');
		if (ePos == -1)
			ePos = text.length();
		
		// 테이블 이름을 추출한다.
		tableName = text.substring(0, ePos).trim();
		
		return tableName;
	}
	
    /**
     * SQL문의 유효변수가 포함된 곳을 ?로 표시한다.
     * 
     * @param queryStr 검사할 텍스트
     * @return 변수가 ?로 바뀐 SQL문
     */
	public String bindQuery(String queryStr)
	{
		// Replaces each :name outside quotes with "? ". A comma that ends the name is kept; any
		// other ending character is read again through temp--. The result starts with a space.
		// Example: "v=(:a,:b)" gives " v=(? ,? )".
		boolean isSingleQuotation = false;
		boolean isDoubleQuotation = false;
		boolean isColon = false;
		int queryLength = 0;
		String bindSql = " ";
		
		// 텍스트 앞의 공백을 제거한다.
		queryStr = queryStr.trim();
		queryLength = queryStr.length();
		
		for (int temp = 0; temp < queryLength; temp++)
		{
			char ch = queryStr.charAt(temp);

			if (isColon == true && isSingleQuotation == false && isDoubleQuotation == false)
			{
				if ((ch == '_') || (ch == '-') || (ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z'))
				{
					// 변수명 문자는 결과에 포함하지 않는다.
				}
				else
				{
					bindSql += "? ";
					if (ch == ',')
						bindSql += ",";
					else
						// 변수를 끝낸 다른 문자는 다시 읽어 결과에 포함한다.
						temp--;
					isColon = !isColon;
				}
			}
			else 
			{
				if (ch == '\'')
				{
					// 작은 따옴표인 경우 반전
					isSingleQuotation = !isSingleQuotation;
				}
				if (ch == '"')
				{
					// 큰 따옴표인 경우 반전
					isDoubleQuotation = !isDoubleQuotation;
				}
				if (ch == ':' && !isSingleQuotation && !isDoubleQuotation)
				{
					isColon = !isColon;
				}
				else
					bindSql = bindSql + ch;
			}
		}

		if (isColon == true)
		{
			bindSql += "? ";
		}
		
		return bindSql;
	}
	
	/**
	 * Returns the text between the first '(' and the last ')', trimmed. It returns null without a
	 * '(' and "" without a ')' after it. Example: "emp (id, name)" gives "id, name".
	 */
	public String getColumnString(String text)
	{
		int len = 0;
		String columnStr = "";
		int sPos = 0, ePos = 0;
		
		// 텍스트 앞의 공백을 제거한다.
		text = text.trim();
		len = text.length();

		sPos = text.indexOf('(');
		if (sPos == -1)
			return null;

		sPos++;
		for (int i = len - 1; i > sPos; i--)
		{
			char ch = text.charAt(i);
			if (ch == ')')
			{
				ePos = i;
				break;
			}
		}
		
		if (sPos < ePos)
		{
			// 작은 괄호 안에 컬럼 명이 쓰인 경우에만 컬럼명을 추출한다.
			columnStr = text.substring(sPos, ePos);
		}
		
		return columnStr.trim();
	}

}
