/*
 * Reports the bind variables of a SQL statement. doCommand uppercases the text, opens a connection
 * through JNDI and hands the database metadata and the SQL to SQLParser. After a success header it
 * writes one group of VARNAME, COLNAME, VARTYPE, VARSIZE and VARDIGITS per variable. bindQuery
 * rewrites ":name" placeholders into a given mark, and checkSQLValid uses it to run a statement
 * against the connection and then roll it back. Naming, SQL and any other exceptions become RESULT
 * "F" with the exception message and are rethrown as CommandException.
 */
package com.torrivel.smtk.server.command;

import com.torrivel.smtk.server.Command;
import com.torrivel.smtk.server.CommandException;
import com.torrivel.smtk.server.SVCRequest;
import com.torrivel.smtk.server.SVCResponse;
import com.torrivel.smtk.server.jdbc.SQLLexer;
import com.torrivel.smtk.server.jdbc.SQLParser;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * SQL의 바인드 변수 정보를 클라이언트에 전송함.
 * */

public class SqlVar extends SQLLexer implements Command{
    
	public void doCommand(SVCRequest req, SVCResponse res) throws CommandException{
		String sql = req.getProperty("SQL");
		// Uppercasing happens before parsing, so variable and column names come back in upper
		// case.
		sql = sql.trim().toUpperCase();
		String dataSource = req.getProperty("DATASOURCE");
        // "TorrivelDB", in any letter case, becomes the lookup name "TorrivelDB$default"; other
        // values, null included, are kept.
        dataSource = ("TorrivelDB".equalsIgnoreCase(dataSource) ? "TorrivelDB$default" : dataSource);

		Connection conn = null;
		ResultSet rset = null;
		PreparedStatement pstmt = null;

		try {
			if(dataSource != null){
				conn =getConnection(dataSource);
                conn.setAutoCommit(false);

				//parse the SQL variables
				DatabaseMetaData dbmd = conn.getMetaData();

				SQLParser sp = new SQLParser(dbmd,sql);
				
				res.setProperty("RESULT","S");
				res.setProperty("MSG","Success");
				// Success is written before the variable list, so the header comes ahead of the
				// per-variable properties.
				res.accumulate();
				
				for(int i=0, cnt=sp.getVarCount();i<cnt;i++) {
					// Entries the parser left without a name are skipped, so fewer groups than
					// getVarCount() may be written.
					if(sp.getVariable_name(i) != null){
						res.setProperty("VARNAME", sp.getVariable_name(i));
						res.setProperty("COLNAME", sp.getColumn_name(i));
						res.setProperty("VARTYPE", sp.getVariable_type(i));
						res.setProperty("VARSIZE", sp.getVariable_size(i));
						res.setProperty("VARDIGITS", sp.getVariable_decsize(i));
					}
				}
			}else{
				res.setProperty("RESULT", "F");
				res.setProperty("MSG", "DataSource Name Not Found.");
				throw new CommandException("DataSource Name Not Found");
			}
			return;
		}catch(NamingException ne){
			res.setProperty("RESULT", "F");
			res.setProperty("MSG", ne.getMessage());
			throw new CommandException(ne.getMessage(),ne);
		}catch(SQLException sqle){
            sqle.printStackTrace();
			res.setProperty("RESULT", "F");
			res.setProperty("MSG", sqle.getMessage());
			throw new CommandException(sqle.getMessage(),sqle);
		}catch(Exception e) {
            e.printStackTrace();
            res.setProperty("RESULT", "F");
            res.setProperty("MSG", e.getMessage());
            throw new CommandException(e.getMessage(),e);
        }finally {
			if(rset != null) { try { rset.close(); } catch(Exception e) { } }
			if(pstmt != null) { try { pstmt.close(); } catch(Exception e) { } }
			if(conn != null) { try { conn.close(); } catch(Exception e) { } }
		}
	}

	/**
	 * Checks a statement by executing it. A SELECT has its bind variables replaced by the text
	 * null, because a null mark concatenates as "null", and is run as a query. Any other statement
	 * gets "?" placeholders and is prepared and executed. The transaction is rolled back
	 * afterwards. Returns true or throws SQLException; sql is expected in upper case, as doCommand
	 * supplies it.
	 */
	private boolean checkSQLValid(String sql,Connection conn) throws SQLException {
		if(sql.startsWith("SELECT")) {
			if(sql.indexOf(":") >= 0){
				sql = bindQuery(sql,null);
			}
			Statement stmt = conn.createStatement();
			ResultSet rset = stmt.executeQuery(sql);
			ResultSetMetaData rsmd = rset.getMetaData();
			for(int i=0;i < rsmd.getColumnCount();i++) {
			}
			stmt.close();
		}else{
			if(sql.indexOf(":") >= 0){
				sql = bindQuery(sql,"?");
			}
			PreparedStatement pstmt = conn.prepareStatement(sql);
			pstmt.executeUpdate(sql);
			pstmt.close();
		}
		conn.rollback();

		return true;
	}

    // replaces each ":name" bind variable outside quotes with the given mark
    public String bindQuery(String queryStr, String mark) {
        boolean isSingleQuotation = false;
        boolean isDoubleQuotation = false;
        boolean isColon = false;
        int queryLength = 0;
        // The result starts with one space: "SET X = :A, Y = :B" with mark "?" becomes " SET X =
        // ?, Y = ?", each name dropped and replaced by the mark.
        String bindSql = " ";

        queryLength = queryStr.length();

        for(int i=0; i<queryLength; i++) {
            char ch = queryStr.charAt(i);

            // While inside a variable name, letters, digits, '_' and '-' are dropped; the first
            // other character closes the variable by emitting the mark.
            if(isColon && (!isSingleQuotation && !isDoubleQuotation)) {
                if(ch == '_' || ch == '-'
                        || (ch>='0' && ch<='9')
                        || (ch>='a' && ch<='z')
                        || (ch>='A' && ch<='Z')) {
                }else {
                    bindSql = bindSql + mark;
                    // A comma is emitted directly; any other terminator is read again by stepping
                    // i back, so that it passes through the else branch and can open a quote or
                    // another variable.
                    if(ch == ',')
                        bindSql = bindSql + ",";
                    else
                        // the character that ends the variable is read again
                        i--;

                    isColon = !isColon;
                }
            }else {
                if(ch == '\'') {
                    isSingleQuotation = !isSingleQuotation;
                }

                if(ch == '"') {
                isDoubleQuotation = !isDoubleQuotation;
                }

                if(ch == ':') {
                    isColon = !isColon;
                }else {
                    bindSql = bindSql + ch;
                }
            }
        }

        // A variable that runs to the end of the input still gets its mark.
        if(isColon)
            bindSql = bindSql + mark;

        return bindSql;
    }
    
    /**
     * Builds a fresh InitialContext with the Torrivel context factory on each call, looks up the
     * name as a DataSource and opens a new connection from it.
     */
    public Connection getConnection(String lookup) throws NamingException, SQLException {
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.torrivel.smtk.server.jdbc.TorrivelInitialContextFactory");
        Context ctx = new InitialContext(env);
        DataSource source = (DataSource) ctx.lookup(lookup);
        return source.getConnection();
    }
}
