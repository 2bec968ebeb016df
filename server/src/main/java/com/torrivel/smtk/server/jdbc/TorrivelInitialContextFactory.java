/*
 * When the class loads, it builds one shared naming context and binds a TorrivelDataSource for
 * each /configuration/resource/dataSource element of WEB-INF/torrivel.xml. The file is looked up
 * under the torrivel.base system property, and each source is bound as "TorrivelDB$" plus the
 * element's name attribute. getInitialContext ignores its environment and gives every caller that
 * same context. The context is assigned before the file is read, so after a caught failure it
 * stays available with only the bindings made so far.
 */
package com.torrivel.smtk.server.jdbc;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;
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

public class TorrivelInitialContextFactory implements InitialContextFactory {

	private static Context context;

	static {
		try {
		  context = new TorrivelInitialContext();
	  	bindSource(context);
    } catch (NamingException ne) {
    	ne.printStackTrace();
    } catch (ParserConfigurationException e) {
    	e.printStackTrace();
    } catch (SAXException e) {
    	e.printStackTrace();
    } catch (IOException e) {
    	e.printStackTrace();
    } catch (TransformerException e) {
    	e.printStackTrace();
    }
	}

	/**
	 * The same static instance is returned on every call, whatever the argument.
	 */
	public final Context getInitialContext(Hashtable hashtable) throws NamingException {
		return context;
	}

	private static void bindSource(Context context) throws NamingException, ParserConfigurationException, SAXException, IOException, TransformerException {
		// If the property is unset, the parent is null and the path is taken relative to the
		// working directory.
		String torrivelBase = System.getProperty("torrivel.base");
		File file = new File(torrivelBase, "WEB-INF/torrivel.xml");
		
		InputSource inputSrc = new InputSource(new FileInputStream(file));
    DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
    // Needed because TorrivelDataSource matches children by getLocalName, which is null for nodes
    // from a parser without namespace support.
    dbfactory.setNamespaceAware(true);
    // do not resolve external entities
    dbfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    dbfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    DocumentBuilder docBuilder = dbfactory.newDocumentBuilder();
    Document doc = docBuilder.parse(inputSrc);

    NodeList nodes = XPathAPI.selectNodeList(doc, "/configuration/resource/dataSource");
    // Walked from last to first, and bind replaces, so when two elements share a name the earlier
    // one in the document wins.
    for (int i = nodes.getLength() - 1; i >= 0; i--) {
      TorrivelDataSource source = new TorrivelDataSource(nodes.item(i));
      NamedNodeMap attrs = nodes.item(i).getAttributes();
      // An element without a name attribute throws NullPointerException, which the static block
      // does not catch, so class initialization fails.
      String name = attrs.getNamedItem("name").getNodeValue();
     	// A dataSource named main is bound as TorrivelDB$main.
     	context.bind(new StringBuffer().append("TorrivelDB$").append(name).toString(), source);
    }
	}
}
