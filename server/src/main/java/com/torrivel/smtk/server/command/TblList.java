/*
 * Lists the tables and views of the JNDI data source named by the request's DATASOURCE property.
 * doCommand maps the name, opens a connection through getConnection, reads that source's schema
 * from WEB-INF/torrivel.xml through getSchema, and queries the JDBC metadata for TABLE and VIEW
 * entries in that schema. Each checked failure sets RESULT to F with the exception text as MSG and
 * is rethrown as CommandException. The result set and connection are closed in finally whatever
 * the outcome.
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

public class TblList implements Command{
    private String[] m_list;
    /**
     * Table types passed to DatabaseMetaData.getTables, so only tables and views are returned.
     */
    private String[] m_types = { "TABLE", "VIEW" };

    public void doCommand(SVCRequest req, SVCResponse res) throws CommandException {

        Connection conn = null;
        ResultSet rset = null;
        DatabaseMetaData dbmd = null;
        String schema = null;

        String dataSource = req.getProperty("DATASOURCE");
        // A bare TorrivelDB name, in any case, is rewritten to TorrivelDB$default. Any other name
        // passes unchanged, and null stays null because equalsIgnoreCase(null) is false.
        dataSource = "TorrivelDB".equalsIgnoreCase(dataSource)?"TorrivelDB$default":dataSource;

        try {
            // The CommandException thrown here matches none of the catch blocks, so it leaves the
            // method right after finally runs, with conn still null.
            if( dataSource == null ) {
                res.setProperty("RESULT", "F");
                res.setProperty("MSG", "DataSource Name Not Found.");
                throw new CommandException("DataSource Name Not Found");
            }

            conn = getConnection( dataSource );
            dbmd = conn.getMetaData();
            schema = getSchema(dataSource);

            if( dbmd == null ) 
                return;


            // A null schema from getSchema means the schema is not used to narrow the search, so
            // tables of every schema are listed. The catalog and table name pattern are null and
            // do not narrow the search either.
            rset = dbmd.getTables( null, schema, null, m_types);

            rset.getMetaData();

            // RESULT and MSG are set and accumulate() is called before any row is read. A
            // SQLException raised while reading rows still reaches the catch below, which sets
            // RESULT to F.
            res.setProperty("RESULT", "S");
            res.setProperty("MSG", "Success");
            res.accumulate();

            while( rset.next() ) {
                res.setProperty("TBLNAME", rset.getString("TABLE_NAME"));
                res.setProperty("TBLTYPE", rset.getString("TABLE_TYPE"));
            }
        } catch (NamingException ne) {
            res.setProperty("RESULT", "F");
            res.setProperty("MSG", ne.toString());
            throw new CommandException(ne.getMessage(), ne);                    
        } catch (SQLException sqle) {
            res.setProperty("RESULT", "F");
            res.setProperty("MSG", sqle.toString());
            throw new CommandException(sqle.getMessage(), sqle);         
        } catch (ParserConfigurationException pce) {
            res.setProperty("RESULT", "F");
            res.setProperty("MSG", pce.toString());
            throw new CommandException(pce.getMessage(), pce);            
        } catch (SAXException saxe) {
            res.setProperty("RESULT", "F");
            res.setProperty("MSG", saxe.toString());
            throw new CommandException(saxe.getMessage(), saxe);              
        } catch (IOException ioe) {
            res.setProperty("RESULT", "F");
            res.setProperty("MSG", ioe.toString());
            throw new CommandException(ioe.getMessage(), ioe);              
        } catch (TransformerException te) {
            res.setProperty("RESULT", "F");
            res.setProperty("MSG", te.toString());
            throw new CommandException(te.getMessage(), te);                    
        } finally {
            // Close errors are swallowed so they cannot hide the exception or result already
            // produced. The result set is closed before the connection it came from.
            if (rset != null) {
                try {
                    rset.close();
                } catch (Exception ign) {
                }
            }

            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception ign) {
                }
            }
        }
    }

    /**
     * Builds a JNDI context backed by the Torrivel initial context factory, looks up the name as a
     * DataSource and opens a new connection from it. The caller owns that connection and must
     * close it, as doCommand does in finally. A failed lookup surfaces as NamingException, and a
     * bound object that is not a DataSource surfaces as ClassCastException.
     */
    public Connection getConnection(String lookup) throws NamingException, SQLException {
        // Set up the naming context
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.torrivel.smtk.server.jdbc.TorrivelInitialContextFactory" );

        Context ctx = new InitialContext(env);

        DataSource source = (DataSource) ctx.lookup( lookup );
        return source.getConnection();
    }

    /**
     * Finds the JDBC schema configured for a data source in WEB-INF/torrivel.xml under the
     * torrivel.base system property. The schema is returned trimmed and upper-cased, or null when
     * no entry matches.
     */
    private String getSchema( String datasource ) throws NamingException, ParserConfigurationException, SAXException,IOException, TransformerException {
        // Drops the first 11 characters of the JNDI name. For TorrivelDB$default this leaves
        // default, which is then compared with each dataSource name attribute.
        String conn = datasource.substring(11);
        
        String torrivelBase = System.getProperty("torrivel.base");

        File file = new File( torrivelBase, "WEB-INF/torrivel.xml");
        
        InputSource inputSrc = new InputSource( new FileInputStream(file) );

        DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
        dbfactory.setNamespaceAware(true);
        // Do not resolve external entities
        dbfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder docBuilder = dbfactory.newDocumentBuilder();

        Document doc = docBuilder.parse ( inputSrc );

        NodeList nodes = XPathAPI.selectNodeList( doc , "/configuration/resource/dataSource");

        // Walks the dataSource elements from last to first, comparing names while ignoring case.
        // When several share a name, the last one in the file decides the schema.
        for( int i = nodes.getLength() - 1; i >= 0; i--) {             
            NamedNodeMap attrs = nodes.item(i).getAttributes();

            if ( ! conn.equalsIgnoreCase( attrs.getNamedItem("name").getNodeValue() ) )
                continue;

            NodeList child = nodes.item(i).getChildNodes();

            for(int j = 0; j < child.getLength(); j ++) {
                // The first child whose local name is jdbc, ignoring case, supplies the schema
                // attribute and ends the search. Text nodes have a null local name and never
                // match. Local names are available because the factory is namespace aware.
                if ("jdbc".equalsIgnoreCase ( child.item(j).getLocalName ()  ) ) {
                    NamedNodeMap childAttrs = child.item(j).getAttributes();   
                    return childAttrs.getNamedItem("schema").getNodeValue().trim().toUpperCase();                       
                }                    
            }
        }

        // Reached when no dataSource element matches, or when the matching ones have no jdbc
        // child.
        return null;
    }
}
