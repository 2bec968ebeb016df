/*
 * Lists the configured data sources: getSourceInfo parses torrivel.xml under the torrivel.base
 * directory into m_list, then doCommand writes a success header, accumulates, and emits one
 * DATASOURCE with an empty DESC per entry. Parse and configuration failures set RESULT F with the
 * error text and are rethrown as CommandException.
 */
package com.torrivel.smtk.server.command;

import com.torrivel.smtk.server.Command;
import com.torrivel.smtk.server.CommandException;
import com.torrivel.smtk.server.SVCRequest;
import com.torrivel.smtk.server.SVCResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.naming.NamingException;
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

public class ConnList implements Command {
  /**
   * Data source names in document order, replaced on each getSourceInfo call; empty when the file
   * has no dataSource elements.
   */
  private String[] m_list;
  
  public void doCommand(SVCRequest req, SVCResponse res) throws CommandException {
    try {
      getSourceInfo();
    }catch(NamingException ne){
      res.setProperty("RESULT", "F");
      res.setProperty("MSG", ne.toString());
      throw new CommandException(ne.getMessage(), ne);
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
      res.setProperty("MSG", ioe.toString());
      throw new CommandException(ioe.getMessage(), ioe);
    }catch(TransformerException te){
      res.setProperty("RESULT", "F");
      res.setProperty("MSG", te.toString());
      throw new CommandException(te.getMessage(), te);
    }
    
    if(m_list == null){
      res.setProperty("RESULT", "F");
      res.setProperty("MSG", "Requested user infomation is null.");
      throw new CommandException("Requested user infomation is null.");
    }
    
    // An empty list still reports success, with no DATASOURCE entries after the header.
    res.setProperty("RESULT", "S");
    res.setProperty("MSG", "Success");
    res.accumulate();
    String dataSrc;
    for(int i=0;i<m_list.length ;i++ ){
        // The entry named default is reported as TorrivelDB and the others gain the TorrivelDB$
        // prefix, so sales becomes TorrivelDB$sales; ColInfo maps TorrivelDB back to
        // TorrivelDB$default.
        dataSrc = (m_list[i].trim().equalsIgnoreCase("default")) ? "TorrivelDB" : "TorrivelDB$" + m_list[i].trim();
        res.setProperty("DATASOURCE", dataSrc);
        res.setProperty("DESC", "");
    }
  }
  
  private void getSourceInfo() throws NamingException, ParserConfigurationException, SAXException, IOException, TransformerException {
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
    NodeList nodes = XPathAPI.selectNodeList(doc, "/configuration/resource/dataSource");
    // Sized to the match count so slot i keeps document order even though the loop runs backwards;
    // each element must carry a name attribute.
    m_list = new String[nodes.getLength()];
    NamedNodeMap attrs;
    for(int i=nodes.getLength()-1;  i>=0; i--){
      attrs = nodes.item(i).getAttributes();
      m_list[i] = attrs.getNamedItem("name").getNodeValue();
    }
  }
}
