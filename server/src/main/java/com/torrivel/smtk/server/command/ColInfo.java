/*
 * Answers a column-and-index query for one table: it resolves a data source name through a JNDI
 * context, opens a JDBC connection, reads that source's schema from torrivel.xml and writes
 * metadata into the response. doCommand sets RESULT S and MSG and calls accumulate, then
 * executeColInfo writes one property group per column and accumulates again, and executeIndexInfo
 * follows only when the table is found as a TABLE rather than a VIEW. Each checked failure sets
 * RESULT F with the error text and is rethrown as CommandException, and the finally block closes
 * the table scan result set and the connection.
 */
package com.torrivel.smtk.server.command;

import com.torrivel.smtk.server.Command;
import com.torrivel.smtk.server.CommandException;
import com.torrivel.smtk.server.SVCRequest;
import com.torrivel.smtk.server.SVCResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ColInfo implements Command {
	/**
	 * Table types passed to getTables when looking up the requested table's type.
	 */
	private String[] m_types = { "TABLE", "VIEW" };
	private Connection m_conn = null;
  private ResultSet m_rset = null;
  private DatabaseMetaData m_dbmd = null;
  
  public void doCommand(SVCRequest req, SVCResponse res) throws CommandException{
    ResultSet rset = null;
    DatabaseMetaData dbmd = null;
    String schema = null;    
    String table = req.getProperty("TBLNAME");
    String dataSource = req.getProperty("DATASOURCE");
    // The bare name TorrivelDB, which ConnList reports for the default source, maps to
    // TorrivelDB$default; equalsIgnoreCase(null) is false, so a missing name stays null and is
    // caught just below.
    dataSource = ("TorrivelDB".equalsIgnoreCase(dataSource)) ? "TorrivelDB$default" : dataSource;
    
    try {
      if (dataSource == null) {
        res.setProperty("RESULT", "F");
        res.setProperty("MSG", "DataSource Name Not Found.");
        throw new CommandException("DataSource Name Not Found");
      }
      m_conn = getConnection(dataSource);      
      dbmd = m_conn.getMetaData();
      if (dbmd == null) {
        res.setProperty("RESULT", "F");
        res.setProperty("MSG", "Database MetaData is null.");
        throw new CommandException("Database MetaData is null.");
      }
      
      // A null schema, returned when torrivel.xml has no matching entry, leaves the JDBC metadata
      // calls unfiltered by schema.
      schema = getSchema(dataSource);
      
      // Success is written before any metadata is read; a later exception overwrites RESULT and
      // MSG with F and the error text.
      res.setProperty("RESULT", "S");
      res.setProperty("MSG", "Success");
      res.accumulate();
      executeColInfo(res, dbmd, schema, table);
      
      String tableType = null;
      // Scans every table and view in the schema; if several names match case-insensitively the
      // last one's type wins, and a name not found leaves tableType null.
      rset = dbmd.getTables(null, schema, null, m_types);
      while (rset.next()) {
        if (table.equalsIgnoreCase(rset.getString("TABLE_NAME"))) {
          tableType = rset.getString("TABLE_TYPE");
        }
      }
      
      // Views and names not found get no index rows.
      if ("TABLE".equalsIgnoreCase(tableType)) {
        executeIndexInfo(res, dbmd, schema, table);
      }
      
    }catch(NamingException ne){
      res.setProperty("RESULT", "F");
      res.setProperty("MSG", ne.toString());
      throw new CommandException(ne.getMessage(), ne);
    }catch(SQLException sqle){
      res.setProperty("RESULT", "F");
      res.setProperty("MSG", sqle.toString());
      throw new CommandException(sqle.getMessage(), sqle);
    }catch(ParserConfigurationException pce){
      res.setProperty("RESULT", "F");
      res.setProperty("MSG", pce.toString());
      throw new CommandException(pce.getMessage(), pce);
    }catch(SAXException saxe){
      res.setProperty("RESULT", "F");
      res.setProperty("MSG", saxe.toString());
      throw new CommandException(saxe.getMessage(), saxe);
    }catch(IOException ioe){
      res.setProperty("RESULT", "F");
      res.setProperty("MSG", ioe.getMessage());
      throw new CommandException(ioe.getMessage(), ioe);
    }catch(TransformerException te){
      res.setProperty("RESULT", "F");
      res.setProperty("MSG", te.getMessage());
      throw new CommandException(te.getMessage(), te);
    }finally{
      if(rset != null){
        try{rset.close();}catch(Exception e){}
      }
      if(m_conn != null){
        try{m_conn.close();}catch(Exception e){}
      }
    }
  }
  
  /**
   * Writes one IDXNAME, UNIQUE, COLNAME, POSITION group per index column, so a two-column index
   * yields two groups with positions 1 and 2; no accumulate follows.
   */
  private void executeIndexInfo(SVCResponse res, DatabaseMetaData dbmd, String schema, String table)  throws SQLException {
    String pkname = null;
    // All rows of one primary key share its PK_NAME, so keeping the last value is enough; a table
    // without a key leaves pkname null and no index is tagged PK.
    ResultSet rset = dbmd.getPrimaryKeys(null, schema, table);
    while (rset.next()) {
      pkname = rset.getString("PK_NAME");
    }
    rset.close();
     
    // unique=false returns non-unique indexes as well; approximate=false asks for accurate values.
    rset = dbmd.getIndexInfo(null, schema, table, false, false);
    String idxname = null;
    String nonUnique = null;
    while (rset.next()) {
      // Statistic rows describe the table itself rather than an index, so they are not reported.
      if (rset.getInt("TYPE") == DatabaseMetaData.tableIndexStatistic) {
        continue;
      }
      idxname = rset.getString("INDEX_NAME");
      if (idxname == null) {
        continue;
      }
      
      res.setProperty("IDXNAME", idxname);
      // The index backing the primary key is tagged PK; any other becomes UK when NON_UNIQUE is
      // false and NK when it is true.
      if (idxname.equalsIgnoreCase(pkname)) {
        res.setProperty("UNIQUE", "PK");
      } else {
        nonUnique = rset.getBoolean("NON_UNIQUE") ? "1" : "0";
        switch (Integer.parseInt(nonUnique)) {
          case 0:
            res.setProperty("UNIQUE", "UK");
            break;
          case 1:
            res.setProperty("UNIQUE", "NK");
            break;
        }
      }
      
      res.setProperty("COLNAME", rset.getString("COLUMN_NAME"));
      res.setProperty("POSITION", rset.getString("ORDINAL_POSITION"));
    }
    rset.close();
  }
  
  /**
   * Writes COLNAME, COLTYPE, COLSIZE, COLDIGITS and COLNULL for each column in ordinal order, then
   * a single accumulate for the whole set.
   */
  private void executeColInfo(SVCResponse res, DatabaseMetaData dbmd, String schema, String table)  throws SQLException {
    String colType = null;
    ResultSet rset = dbmd.getColumns(null, schema, table, null);
    while (rset.next()) {
      res.setProperty("COLNAME", rset.getString("COLUMN_NAME"));
      colType = rset.getString("TYPE_NAME");
      res.setProperty("COLTYPE", colType);
      // DATE columns report a fixed size of 255 instead of the driver's COLUMN_SIZE.
      if (colType.equalsIgnoreCase("date")) {
        res.setProperty("COLSIZE", "255");
      } else {
        res.setProperty("COLSIZE", rset.getString("COLUMN_SIZE"));
      }
      res.setProperty("COLDIGITS", rset.getString("DECIMAL_DIGITS"));
      res.setProperty("COLNULL", rset.getString("IS_NULLABLE"));
    }
    res.accumulate();
    rset.close();
  }
  
  /**
   * Builds a fresh InitialContext on each call with the named factory class, so the lookup name is
   * resolved by that factory rather than a default one.
   */
  public Connection getConnection(String lookup) throws NamingException, SQLException {
    Hashtable env = new Hashtable();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.torrivel.smtk.server.jdbc.TorrivelInitialContextFactory");
    
    Context ctx = new InitialContext(env);
    
    DataSource source = (DataSource) ctx.lookup(lookup);
    return source.getConnection();
  }
  
  private String getSchema(String datasource) throws NamingException, ParserConfigurationException, SAXException, IOException, TransformerException {
    // Drops the first 11 characters, the length of the TorrivelDB$ prefix, so TorrivelDB$default
    // becomes default; a name shorter than 11 characters throws StringIndexOutOfBoundsException.
    String conn = datasource.substring(11);    
    String torrivelBase = System.getProperty("torrivel.base");
    File file = new File(torrivelBase, "WEB-INF/torrivel.xml");
    InputSource inputSrc = new InputSource(new FileInputStream(file));
    
    DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
    dbfactory.setNamespaceAware(true);
    // 외부 엔티티는 해석하지 않는다.
    dbfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    dbfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    DocumentBuilder docBuilder = dbfactory.newDocumentBuilder();
    
    Document doc = docBuilder.parse(inputSrc);
    // Matching walks the dataSource elements from last to first, so with duplicate names the last
    // entry in the file supplies the schema; each element needs a name attribute.
    NodeList nodes = XPathAPI.selectNodeList(doc, "/configuration/resource/dataSource");
    NamedNodeMap attrs;
    for(int i=nodes.getLength()-1; i>=0 ; i-- ) {
      attrs = nodes.item(i).getAttributes();
      if (conn.equalsIgnoreCase(attrs.getNamedItem("name").getNodeValue())) {
        NodeList child = nodes.item(i).getChildNodes();
        for (int j=0; j<child.getLength(); j++) {
          // Local-name comparison works because the factory is namespace-aware; the first jdbc
          // child wins and its schema attribute is trimmed and upper-cased, so " app " becomes
          // APP.
          if ("jdbc".equalsIgnoreCase(child.item(j).getLocalName())) {
            NamedNodeMap childAttrs = child.item(j).getAttributes();
            return childAttrs.getNamedItem("schema").getNodeValue().trim().toUpperCase();
          }
        }
      }
    }
      
    return null;
  }
}
