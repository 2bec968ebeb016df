/*
 * Works out, from one SQL statement, the column name, JDBC type, size and scale of each bind
 * variable, and for a SELECT of each result column too. The constructor picks a parse method by
 * the statement's first keyword. SELECT prepares and executes the rewritten query with every
 * parameter bound to null and reads the result metadata. INSERT, UPDATE and DELETE instead build
 * matching comma-joined column and variable lists in shared buffers, then processTable or
 * processDeleteTable matches them against the table's DatabaseMetaData.getColumns rows. Results
 * sit in parallel arrays of length varTotalCnt, read through the index-based getters.
 */
package com.torrivel.smtk.server.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * SQL 문을 분석하여 바인드 변수의 컬럼명, 타입, 크기 정보를 구함.
 */
public class SQLParser extends SQLLexer
{
	private String Sql_bind;
	public int colCnt = 0;
	/**
	 * For SELECT this is the result column count plus the WHERE variable count; for the other
	 * statements it is the length of getVariables' result. It sizes every parallel array and
	 * bounds the getter indexes.
	 */
	public int varTotalCnt = 0;           // Column과, Variable의 총개수..
	private String Variable_name[] = null;	//변수명..
	private int Variable_type[] = null;	//변수의 data type
	private int Variable_size[] = null;	//변수의 length
	private int	Variable_decsize[] = null;   //변수의 소숫점 자리..
	private String Column_name [] = null;  //Column 명..
	/**
	 * Set by every parse path and passed as the table pattern to getColumns, so its upper-case
	 * form must match how the database reports the name.
	 */
	private String TableName = null;
	/**
	 * Column_str and Variable_str hold comma-joined lists where entry i of each belongs to the
	 * same assignment or comparison; the process methods split both on commas and pair entries by
	 * position.
	 */
	private StringBuffer Column_str = null;
	private StringBuffer Variable_str = null;
	private StringBuffer Where_str = null;

	/**
	 * Starts true and is cleared by the DML parsers when no trailing clause keyword is found,
	 * which keeps Where_str empty.
	 */
	boolean where_flag = true;

	public SQLParser(DatabaseMetaData dbmd, String query) throws Exception
	{
		// Trimming and upper-casing happen before matching, so every name parsed later is
		// upper-case. Any other first word runs no parse, leaving the arrays null and getVarCount
		// at 0.
		String sql = query.trim().toUpperCase();
		if(sql.startsWith("SELECT")) {
			parseSelect(sql, dbmd);
		}else if(sql.startsWith("INSERT")) {
			parseInsert(sql, dbmd);
		}else if(sql.startsWith("UPDATE")) {
			parseUpdate(sql, dbmd);
		}else if(sql.startsWith("DELETE")) {
			parseDelete(sql, dbmd);
		}
	}

	// SELECT 처리..--> 실제 prepared Statement 를 이용하여 실행을 한다..
	// SELECT 문으로부터 Variable type, size를 파악..
	private void parseSelect(String sql, DatabaseMetaData dbmd) throws Exception
	{
		Connection conn = null; 
		PreparedStatement pstmt = null;
		int cntTmpVar = 0;
		int cntColumn = 0;        // select 절에 있는 Column 의 수
		String tmpVarName[] = null;
		String bindSql_temp = null;
		try {
			// Only the count is needed here, to know how many placeholders get a dummy value
			// before execution.
			tmpVarName = getVariables(sql);   // where 절에 있는 변수개수를 구하기 위해서..
			if(tmpVarName == null)      cntTmpVar = 0;
			else                        cntTmpVar = tmpVarName.length;

			// The rewritten text is what gets prepared; the untouched sql is still used to find
			// FROM and WHERE.
			bindSql_temp = bindQuery(sql);
			int value_pos = 0;
			int where_pos = -1;

			// from 절 위치 구하기..
			int from_pos = indexOfString(sql, "FROM", 0);
			if(from_pos != -1) {
				where_pos = indexOfString(sql, "WHERE", from_pos);
			}
			
			// Table 이름 구하기..
			if(where_pos != -1)
				TableName = getTableName(sql.substring(from_pos + 4, where_pos));		
			else
				TableName = getTableName(sql.substring(from_pos + 4));

			// The finally block closes this connection, the one dbmd belongs to.
			conn = dbmd.getConnection();
			pstmt = conn.prepareStatement(bindSql_temp);
			// 변수가 있으면 가짜 변수 지정..
			if(cntTmpVar > 0) {
				// Every placeholder is bound as a null string so the statement can run without
				// real values; only the shape of the result is used afterwards.
				for(int i=0; i<cntTmpVar; i++)
					pstmt.setString(i + 1, null);         
			}
			pstmt.execute();
			ResultSetMetaData rsmd   = pstmt.getMetaData();     // ResultSet의 meta data를 얻어옴..

			// 변수의 수, Column의 수 및 변수수+ Column수 ...
			cntColumn = rsmd.getColumnCount();
			// For example, 3 result columns and 2 WHERE variables give 5 slots: columns fill 0 to
			// 2, variables 3 and 4.
			varTotalCnt = cntColumn + cntTmpVar;
			
			Variable_name = new String[varTotalCnt];       // 변수 이름...
			Column_name = new String[varTotalCnt];         // Column Name..
			Variable_type = new int[varTotalCnt];		// 변수 및 임시  변수 타입
			Variable_size = new int[varTotalCnt];			// 변수 및 임시 변수 size
			Variable_decsize = new int[varTotalCnt];		// 변수 및 임시 변수 dec size
			
			int i=0;
			int cnt=0;
			int columnType=0; //임시 변수..
			for(i=0;i<cntColumn;i++)
			{
				// Result-column slots use the column name as the variable name, so
				// getVariable_name and getColumn_name agree for them.
				Variable_name[i] = rsmd.getColumnName(i + 1);		// 변수명을 컬럼명으로 대치한다..
				Column_name[i] = rsmd.getColumnName(i + 1);
				columnType = rsmd.getColumnType(i + 1);				// get Type..
				Variable_type[i] = columnType;

				// Size rules: date and time types 255, BLOB and CLOB 4000, long types 0, NUMERIC
				// with precision 0 gets 22, otherwise the precision. A NUMERIC(10,2) column ends
				// with size 10 and scale 2.
				if ((columnType == Types.TIME) || (columnType == Types.DATE) || (columnType == Types.TIMESTAMP) )
					Variable_size[i] = 255;
				else if( (columnType == Types.BLOB) || (columnType == Types.CLOB) ) 
					Variable_size[i] = 4000;
				else if(columnType == Types.LONGVARBINARY || columnType == Types.LONGVARCHAR)
					Variable_size[i] = 0;
				else if(columnType == Types.NUMERIC) {
					if (rsmd.getPrecision(i + 1) == 0)	Variable_size[i] = 22;
					else							    Variable_size[i] = rsmd.getPrecision(i + 1);
				}
				else
					Variable_size[i] = rsmd.getPrecision(i + 1);
				Variable_decsize[i] = rsmd.getScale(i + 1);      // get scale..( 소숫점 자릿수..)
			}
			// where 절의 변수는 varchar(255)로 처리...
			for(cnt=0;cnt<cntTmpVar;cnt++)
			{
				// WHERE variables keep a null Column_name and a scale of 0 from the fresh array;
				// only type and size are set.
				Variable_name[cntColumn + cnt] = tmpVarName[cnt];
				Variable_type[cntColumn + cnt] = Types.VARCHAR;
				Variable_size[cntColumn + cnt] = 255;
			}
		} finally {
			// Close failures are swallowed so they cannot replace an exception thrown in the try
			// block.
			if(pstmt != null) { try { pstmt.close(); } catch(Exception ex1) {} }
			if(conn  != null) { try { conn.close();  } catch(Exception ex1) {} }
		}
	}
	// insert ..
	private void parseInsert(String sql, DatabaseMetaData dbmd) throws Exception {
		// parameter를 미리 찾되.. 우선 select의 variable 을 찾는것으로 하자..
		int into_pos = 0;
		int value_pos = 0;
		int where_pos = 0;
		Column_str = new StringBuffer();
		Variable_str = new StringBuffer();
		Where_str = new StringBuffer();
		Variable_name = getVariables(sql);
		varTotalCnt = Variable_name.length;

		into_pos = indexOfString(sql, "INTO", 0);
		// The search starts after INTO and finds VALUE, so VALUES also matches; the later offset
		// of 6 is the length of VALUES.
		if(into_pos != -1)	value_pos = indexOfString(sql, "VALUE", into_pos + 4);
		if(into_pos != -1 && value_pos != -1)
			where_pos = indexOfString(sql, new String[]{"WHERE", "GROUP", "ORDER"}, value_pos + 6);
		if(where_pos == -1) {
			where_pos = sql.length();
			where_flag = false;
		}

		// The same span between INTO and VALUE is passed to both getTableName and getColumnString.
		TableName = getTableName(sql.substring(into_pos + 4, value_pos));
		Variable_str.append(getColumnString(sql.substring(value_pos + 6, where_pos))); 
		Column_str.append(getColumnString(sql.substring(into_pos + 4, value_pos)));       
		if(where_flag == true)      
			Where_str.append(sql.substring(where_pos + 5));

		processTable(dbmd);
	}

	// update ..
	private void parseUpdate(String sql, DatabaseMetaData dbmd) throws Exception {
		// parameter를 미리 찾되.. 우선 select의 variable 을 찾는것으로 하자..
		String Column_temp[] = null;
		String Column_name_temp[] = null;
		String Column_val_temp[] = null;	
		String split_str[] = null;
		int update_pos=0;
		int set_pos=0;
		int where_pos=0;
		Column_str = new StringBuffer();
		Where_str = new StringBuffer();

		Variable_name = getVariables(sql);
		varTotalCnt = Variable_name.length;

		update_pos = indexOfString(sql, "UPDATE", 0);
		set_pos = indexOfString(sql, "SET", 0);
		if(set_pos != -1)
			where_pos=indexOfString(sql, new String[]{"WHERE"},set_pos+3);
		if(where_pos == -1) {
			where_pos = sql.length();
			where_flag = false;
		}
		// Adding 6 skips the word UPDATE, so the table name is taken from the text between UPDATE
		// and SET.
		TableName = getTableName(sql.substring(update_pos+6, set_pos));
		Column_str.append(sql.substring(set_pos+3,where_pos));
		if(where_flag == true)
			Where_str.append(sql.substring(where_pos + 5));

		// For "SET A = :A, B = :B" this yields "A = :A" and " B = :B". The loop below puts the
		// left sides into Column_str and the right sides into Variable_str, both joined with " ,
		// ".
		Column_temp = splitColumn(Column_str.toString(), ',');

		// Replaced because it still holds the raw SET clause, which has been split already.
		Column_str = new StringBuffer();
		Variable_str = new StringBuffer();
		for(int i=0;i<Column_temp.length;i++)
		{
			split_str = splitColumn(Column_temp[i], '=');
			Column_str.append(split_str[0]);
			Variable_str.append(split_str[1]);
			if(i+1!=Column_temp.length)
			{
				Column_str.append(" , ");
				Variable_str.append(" , ");
			}
		}
		processTable(dbmd);
	}      

	// delete ..
	private void parseDelete(String sql, DatabaseMetaData dbmd) throws Exception {
		// parameter를 미리 찾되.. 우선 select의 variable 을 찾는것으로 하자..
		int idxDelete  = 0;
		int idxFrom = 0;
		int idxWhere = 0;
		String Column_temp[] = null;

		Column_str = new StringBuffer();
		Variable_str = new StringBuffer();
		Where_str = new StringBuffer();

		Variable_name = getVariables(sql);	
		varTotalCnt = Variable_name.length;

		idxDelete = indexOfString(sql, "DELETE", 0);
		idxFrom = indexOfString(sql, "FROM", 0);

		if(idxFrom != -1)
			idxWhere = indexOfString(sql, new String[]{"WHERE"}, idxFrom + 3);
		// Without WHERE the table span runs to the end, Where_str stays empty, and the comparison
		// loop below sees the split of that empty text.
		if(idxWhere == -1) {
			idxWhere = sql.length();
			where_flag = false;
		}
		TableName = getTableName(sql.substring(idxFrom + 4, idxWhere));
		if(where_flag == true)
			Where_str.append(sql.substring(idxWhere + 5));
		if(Where_str != null)
			Column_temp = splitColumn(Where_str.toString(), ',');

		String split_str[] = null;
		if(Column_temp != null)
		{
			for(int i = 0; i < Column_temp.length; i++)
			{
				split_str = splitColumn(Column_temp[i], '=');
				Column_str.append(split_str[0]);
				// '=' 이 없는 비교식은 식 전체에서 변수를 찾는다.
				Variable_str.append(split_str[split_str.length - 1]);
				if(i + 1 != Column_temp.length)
				{
					Column_str.append(" , "); 
					Variable_str.append(" , ");
				}
			}
		}else
			return;

		// Reached only after both lists are built; Where_str is never null here, so the else
		// branch does not run.
		processDeleteTable(dbmd);
	}

	// 테이블의 컬럼 메타데이터로 변수의 타입, 크기 정보를 구함
	private void processTable(DatabaseMetaData dbmd) throws Exception {
		ResultSet rset = null;
		String dbColumnName = null;
		String Column_temp[] = null;
		String Variable_temp[] = null;
		int col_len = 0;
		try {
			// Arrays are made fresh on each call. Every slot starts as VARCHAR of size 255 with
			// scale 0 and a null column name, which is what a variable keeps when no table column
			// matches it.
			Column_name = new String[varTotalCnt];        // Column 이름..
			Variable_type = new int[varTotalCnt];
			Variable_size = new int[varTotalCnt];
			Variable_decsize = new int[varTotalCnt];

			// 최대 update를 할 때 처리를 위한 column갯수 --> 실제 variable갯수보다 더 많을 수 있다..
			for(int i=0;i<varTotalCnt;i++)
			{
				Column_name[i] = null;         // 변수를 발견하더라도, 처음엔 null 처리
				Variable_type[i] = Types.VARCHAR;       // 변수 타입도 varchar(255)로 처리...
				Variable_size[i] = 255;
				Variable_decsize[i] = 0;
			}           // Meta Data를 가져옴..

			// Catalog and schema are null, so rows come from any schema whose table matches
			// TableName.
			rset = dbmd.getColumns(null, null,TableName,null);
			if(Column_str != null)
			{
				Column_temp = splitColumn(Column_str.toString(), ',');       // 콤마 단위로 변수를 추출하고..        
				col_len = Column_temp.length;
			}
			Variable_temp = splitColumn(Variable_str.toString(), ',');
			for(int i=0; i<Variable_temp.length; i++)
				Variable_temp[i] = checkVariable(Variable_temp[i]);

			// When the two lists differ in length the method returns with only the defaults; rset
			// is still closed by the finally block.
			if(Column_temp.length != Variable_temp.length)
				return;
			int dataType = 0;
			// For each table column row, every list entry with that name hands the row's type,
			// size and scale to every variable slot whose name equals the entry's variable, so a
			// variable used twice gets both slots filled.
			while(rset.next()) {
				dbColumnName = rset.getString("COLUMN_NAME");      // DB접속해서 COlumnName을 읽어옴.
				// 변수 목록 중에 안에 있는것만을 뽑아내서..
				// 변수이름, 변수타입, 변수사이즈, 소숫점자릿수를 정의한다...
				for(int i=0;i < col_len;i++)
				{
					// Entries whose variable text is empty after checkVariable are passed over, so
					// their slots keep the defaults.
					if(dbColumnName.equalsIgnoreCase(Column_temp[i]) && Variable_temp[i].length()>0){
						for(int j=0;j < varTotalCnt; j++)
						{
							if(Variable_temp[i].equalsIgnoreCase(Variable_name[j]))
							{
								Column_name[j] = Column_temp[i];
								dataType = rset.getInt("DATA_TYPE");
								Variable_type[j] = dataType;

								if ((dataType == Types.TIME) || (dataType == Types.DATE) || (dataType == Types.TIMESTAMP) )
									Variable_size[j] = 255;
								else if( (dataType == Types.BLOB) || (dataType == Types.CLOB) ) 
									Variable_size[j] = 4000;
								else if(dataType == Types.LONGVARBINARY || dataType == Types.LONGVARCHAR)
									Variable_size[j] = 0;
								else if(dataType == Types.NUMERIC) {
									// As in the SELECT path, a NUMERIC with COLUMN_SIZE 0 is given
									// size 22.
									if (rset.getInt("COLUMN_SIZE") == 0)	Variable_size[j] = 22;
									else									Variable_size[j] = rset.getInt("COLUMN_SIZE");
								}
								else
									Variable_size[j] = rset.getInt("COLUMN_SIZE");

								Variable_decsize[j] = rset.getInt("DECIMAL_DIGITS");
							}
						}
					}
				}

			}   // while
			// The finally block closes it again; closing a ResultSet that is already closed is a
			// no-op in JDBC.
			rset.close();
		} finally {
			if(rset != null) { try { rset.close(); } catch(Exception ex1) { ex1.printStackTrace(); } }
		}
	}

	// 테이블의 컬럼 메타데이터로 변수의 타입, 크기 정보를 구함 (delete)
	private void processDeleteTable(DatabaseMetaData dbmd) throws Exception {
		ResultSet rset = null;
		String dbColumnName = null;
		String Column_temp[] = null;
		String Variable_temp[] = null;
		int col_len = 0;
		try {
			Column_name = new String[varTotalCnt];        // Column 이름..
			Variable_type = new int[varTotalCnt];
			Variable_size = new int[varTotalCnt];
			Variable_decsize = new int[varTotalCnt];

			// 최대 update를 할 때 처리를 위한 column갯수 --> 실제 variable갯수보다 더 많을 수 있다..
			for(int i=0;i<varTotalCnt;i++)
			{
				Column_name[i] = null;         // 변수를 발견하더라도, 처음엔 null 처리
				Variable_type[i] = Types.VARCHAR;       // 변수 타입도 varchar(255)로 처리...
				Variable_size[i] = 255;
				Variable_decsize[i] = 0;
			}           // Meta Data를 가져옴..

			rset = dbmd.getColumns(null, null  , TableName, null);
			if(Column_str != null)
			{
				Column_temp = splitColumn(Column_str.toString(), ',');       // 콤마 단위로 변수를 추출하고..        
				col_len = Column_temp.length;
			}
			Variable_temp = splitColumn(Variable_str.toString(), ',');
			for(int i=0; i<Variable_temp.length; i++)
				Variable_temp[i] = checkVariable(Variable_temp[i]);

			if(Column_temp.length != Variable_temp.length)
				return;
			int dataType = 0;
			while(rset.next()) {
				dbColumnName= rset.getString("COLUMN_NAME");      // DB접속해서 COlumnName을 읽어옴.
				// 변수 목록 중에 안에 있는것만을 뽑아내서..
				// 변수이름, 변수타입, 변수사이즈, 소숫점자릿수를 정의한다...
				for(int i=0;i < col_len;i++)
				{
					// This matches processTable except that an empty variable entry is not
					// excluded here.
					if(dbColumnName.equalsIgnoreCase(Column_temp[i]))
					{
						for(int j=0;j < varTotalCnt; j++)
						{
							if(Variable_temp[i].equalsIgnoreCase(Variable_name[j]))
							{
								Column_name[j] = Column_temp[i];
								dataType = rset.getInt("DATA_TYPE");
								Variable_type[j] = dataType;

								if ((dataType == Types.TIME) || (dataType == Types.DATE) || (dataType == Types.TIMESTAMP) )
									Variable_size[j] = 255;
								else if( (dataType == Types.BLOB) || (dataType == Types.CLOB) ) 
									Variable_size[j] = 4000;
								else if(dataType == Types.LONGVARBINARY || dataType == Types.LONGVARCHAR)
									Variable_size[j] = 0;
								else if(dataType == Types.NUMERIC) {
									if (rset.getInt("COLUMN_SIZE") == 0)	Variable_size[j] = 22;
									else									Variable_size[j] = rset.getInt("COLUMN_SIZE");
								}else
									Variable_size[j] = rset.getInt("COLUMN_SIZE");

								Variable_decsize[j] = rset.getInt("DECIMAL_DIGITS");
							}
						}
					}
				}

			}   // while
			rset.close();
		} finally {
			if(rset != null) { try { rset.close(); } catch(Exception ex1) { ex1.printStackTrace(); } }
		}
	}

	//getter .. 부분..
	public String getVariable_decsize(int i)
	{
		// Returns the scale as text; slots no column matched return "0".
		return String.valueOf(Variable_decsize[i]);
	}

	public String getVariable_name(int i)
	{
		return Variable_name[i];
	}

	public String getVariable_size(int i)
	{
		return String.valueOf(Variable_size[i]);
	}

	public String getVariable_type(int i)
	{
		// Maps the stored JDBC type to one of the codes 1, 2, 4 or 9, using the scale only for
		// NUMERIC and DECIMAL.
		int typeInt = Variable_type[i];
		int decSize = Variable_decsize[i];

		switch(typeInt)
		{
			case Types.BIT:		typeInt = 1;	break;
			case Types.TINYINT:	typeInt = 2;	break;
			case Types.BIGINT:	typeInt = 4;	break;
			case Types.LONGVARBINARY: typeInt = 9;	break;
			case Types.VARBINARY: typeInt = 9;	break;
			case Types.BINARY: typeInt = 9;	break;
			case Types.LONGVARCHAR:	typeInt = 9;	break;
			case Types.NULL:	typeInt = 1;	break;
			case Types.CHAR:	typeInt = 1;	break;
			case Types.NUMERIC: // 소숫점 자리수가 없으면 2, 1 이상이면 4
								// A scale below 1, including negative scales, gives 2; so
								// NUMERIC(8,0) maps to 2 and DECIMAL(8,2) maps to 4.
								if(decSize < 1) typeInt = 2;
								else if(decSize >= 1) typeInt = 4;
								break;
			case Types.DECIMAL: // 소숫점 자리수가 없으면 2, 1 이상이면 4
								if(decSize < 1) typeInt = 2;
								else if(decSize >= 1) typeInt = 4;
								break;
			case Types.INTEGER: typeInt = 2;	break;
			case Types.SMALLINT: typeInt = 2;   break;
			case Types.FLOAT:	typeInt = 4;	break;
			case Types.REAL:	typeInt = 4;	break;
			case Types.DOUBLE:	typeInt = 4;	break;
			case Types.VARCHAR:	typeInt = 1;	break;
			case Types.DATE: 		typeInt = 1;	break;
			case Types.TIME: 		typeInt = 1;	break;
			case Types.TIMESTAMP: typeInt = 1;	break;
			case Types.BLOB: typeInt = 9;	break;
			case Types.CLOB: typeInt = 9;	break;
			// Types not listed, such as any vendor-specific code, map to 1.
			default:        typeInt = 1; break;
		}
		return String.valueOf(typeInt);
	}

	public int getVarCount()
	{
		// This is the exclusive upper bound for every getter's index; an index past it throws
		// ArrayIndexOutOfBoundsException.
		return varTotalCnt;
	}

	// Columns들의..
	public String getColumn_name(int i)
	{
		// This is null for SELECT WHERE variables and for DML variables that no table column
		// matched.
		return Column_name[i];
	}

	/**
	 * This works without any parser state. It builds a JNDI environment that names the factory
	 * class, looks the given name up and casts the result to DataSource. The caller owns the
	 * returned connection and must close it, and a bound object of another type throws
	 * ClassCastException.
	 */
	public static Connection getConnection(String lookup) throws NamingException, SQLException
	{
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.torrivel.smtk.server.jdbc.TorrivelInitialContextFactory");
		Context ctx = new InitialContext(env);

		DataSource source = (DataSource)ctx.lookup(lookup);

		return source.getConnection();
	}
}
