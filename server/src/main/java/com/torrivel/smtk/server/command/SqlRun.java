/*
 * Runs one SQL statement from the request against a data source looked up through JNDI and returns
 * the outcome in the response. Statements starting with SELECT send every row's columns back as
 * properties; any other statement reports its update count. The connection runs with auto-commit
 * off and is rolled back after execution. Whatever the outcome, the finally block closes the
 * connection, statement and result set held in the instance fields.
 */
package com.torrivel.smtk.server.command;

import com.torrivel.smtk.server.Command;
import com.torrivel.smtk.server.CommandException;
import com.torrivel.smtk.server.SVCRequest;
import com.torrivel.smtk.server.SVCResponse;

import java.sql.Connection;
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
 * SQL실행의 결과를 클라이언트에 전송함.
 * */

public class SqlRun implements Command {

	/**
	 * Kept as fields so that the finally block of doCommand can close whichever of them was
	 * opened.
	 */
	private Connection m_conn = null;
	private ResultSet m_rset = null;
	private Statement m_stmt = null;

	public SqlRun()
	{
	}	

	public void doCommand(SVCRequest req, SVCResponse res) throws CommandException{
		String query = req.getProperty("SQL");
		String dataSource = req.getProperty("DATASOURCE");
		// The alias "TorrivelDB", in any letter case, is mapped to the lookup name
		// "TorrivelDB$default"; other values, null included, pass through unchanged.
		dataSource = ("TorrivelDB".equalsIgnoreCase(dataSource) ? "TorrivelDB$default" : dataSource);
		
		try{
			if(dataSource != null){
				m_conn = getConnection(dataSource);
                // Auto-commit must be off for the later rollback to discard the statement's
                // changes.
                m_conn.setAutoCommit(false);

				m_stmt = m_conn.createStatement();
				if(query != null){
					query = query.trim();
					// Detection is textual after trimming: "  select ..." counts as a query, while
					// anything else, even another statement that returns rows, goes to
					// executeUpdate.
					if(query.toUpperCase().startsWith("SELECT")){
						m_rset = m_stmt.executeQuery(query);
						res.setProperty("RESULT", "S");
						res.setProperty("MSG", "Success");
						res.accumulate();
						ResultSetMetaData rsmd = m_rset.getMetaData();
						while(m_rset.next()){
							// JDBC columns are numbered from 1, hence i+1; each value is set under
							// its column name, row after row.
							for(int i=0;i < rsmd.getColumnCount();i++){
								res.setProperty(rsmd.getColumnName(i+1), m_rset.getString(i+1));
							}
						}
					}else{
                        // execute non-SELECT statements
						int result = m_stmt.executeUpdate(query);
						if(result > 0){
							res.setProperty("RESULT", "S");
							res.setProperty("MSG", "Success");
							res.accumulate();
							res.setProperty("Message",result+" Rows changed.");
						}else
						if(result == 0){
							res.setProperty("RESULT", "S");
							res.setProperty("MSG", "Success");
							res.accumulate();
							res.setProperty("Message","No rows changed.");
						}else 
						if(result == -1){
							res.setProperty("RESULT", "F");
							res.setProperty("MSG", "Fail to changed.");
						}
					}
					
                    // changes are never committed
                    m_conn.rollback();
				}else{
					// The connection and statement are already open here; the CommandException
					// passes both catch blocks, but the finally block still closes them.
					res.setProperty("RESULT", "F");
					res.setProperty("MSG", "Request query is empty.");
					throw new CommandException("Request query is empty.");
				}
			}else{
				res.setProperty("RESULT", "F");
				res.setProperty("MSG", "DataSource Name Not Found.");
				throw new CommandException("DataSource Name Not Found");
			}
		}catch(NamingException ne){
			res.setProperty("RESULT", "F");
			res.setProperty("MSG", ne.toString());
			throw new CommandException(ne.getMessage(),ne);
		}catch(SQLException sqle){
			res.setProperty("RESULT", "F");
			res.setProperty("MSG", sqle.toString());
			throw new CommandException(sqle.getMessage(),sqle);
		}finally{
			// Resources are closed in reverse order of opening, and close errors are ignored so
			// that one failure does not stop the others.
			if(m_rset != null) { try { m_rset.close(); } catch(Exception e) { } }
			if(m_stmt != null) { try { m_stmt.close(); } catch(Exception e) { } }
			if(m_conn != null) { try { m_conn.close(); } catch(Exception e) { } }
		}
	}
    
    /**
     * Builds a fresh InitialContext on each call with the Torrivel context factory, looks up the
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
