/*
 * Keeps one process-wide holder of the group and user configuration parsed from config/env.xml
 * under Globals.GATERUNNER_BASE. The static synchronized newInstance creates it on first call and
 * re-parses the file whenever its modification time is newer than the one recorded at the last
 * load. Each /env/group element becomes a GroupConfigImpl, and each element child of a group
 * becomes a UserConfigImpl; getGroup then looks groups up by name.
 */
package com.torrivel.smtk.server.utils;

import com.torrivel.smtk.server.Globals;
import com.torrivel.smtk.server.utils.config.GroupConfigImpl;
import com.torrivel.smtk.server.utils.config.UserConfigImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PropertyBuilderFactory {
    /**
     * Modification time recorded by the last initConfig that found the file. It is shared by the
     * single instance and isOutDated.
     */
    private static long lastModified = 0L;
    private static PropertyBuilderFactory property = null;
    private GroupConfig[] m_groups = null;
    private UserConfig[] m_users = null;

    private PropertyBuilderFactory() throws ConfigFailedException {
        initConfig();
    }

    public static synchronized PropertyBuilderFactory newInstance()
            throws ConfigFailedException {
        if (property == null) {
            property = new PropertyBuilderFactory();
            return property;
        } else {
            if (isOutDated()) {
                property.initConfig();
                return property;
            } else {
                return property;
            }
        }
    }

    private void initConfig() throws ConfigFailedException {
        File file = new File(Globals.GATERUNNER_BASE, "config/env.xml");

        // With no file, the call returns quietly and leaves any groups already loaded in place. If
        // this happens on the first load, getGroup keeps returning null.
        if (!file.exists()) return;

        // The time is stored before parsing, so a file that fails to parse is not read again until
        // its timestamp changes.
        lastModified = file.lastModified();

        try {
            InputSource inputSrc = new InputSource(new FileInputStream(file));
            DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();

            dbfactory.setNamespaceAware(true);
            // don't resolve external entities
            dbfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            DocumentBuilder docBuilder = dbfactory.newDocumentBuilder();
            Document doc = docBuilder.parse(inputSrc);
            NodeList nodes = XPathAPI.selectNodeList(doc, "/env/group");
            // filled aside, so that getGroup never sees a half-filled array
            GroupConfig[] groups = new GroupConfig[nodes.getLength()];

            for (int i=nodes.getLength()-1; i>=0; i--) {
                Node n = nodes.item(i);
                if (isElementNode(n)) {
                    NamedNodeMap attrs = n.getAttributes();

                    groups[i] = new GroupConfigImpl(attrs);

                    NodeList u = n.getChildNodes();
                    // The array is sized by all child nodes, so slots for text or comment
                    // children, such as whitespace between elements, stay null and are passed to
                    // addUsers that way.
                    m_users = new UserConfig[u.getLength()];

                    for (int j=u.getLength()-1; j>=0; j--) {
                        Node user = u.item(j);
                        if (isElementNode(user)) {
                            NamedNodeMap ua = user.getAttributes();

                            m_users[j] = new UserConfigImpl(ua);
                        }
                    }

                    groups[i].addUsers(m_users);
                }
            }
            // Published with a single assignment after every group is built. An exception above
            // leaves the previous groups in place.
            m_groups = groups;
        } catch (FileNotFoundException fnfe) {
            throw new ConfigFailedException(fnfe);
        } catch (ParserConfigurationException pce) {
            throw new ConfigFailedException(pce);
        } catch (SAXException saxe) {
            throw new ConfigFailedException(saxe);
        } catch (IOException ioe) {
            throw new ConfigFailedException(ioe);
        } catch (TransformerException te) {
            throw new ConfigFailedException(te);
        }
    }

    /**
     * Names are compared case-insensitively and the first match in document order wins. Returns
     * null when nothing has been loaded or no group matches.
     */
    public GroupConfig getGroup(String name) {
        if (m_groups == null) return null;

        for (int i=0; i<m_groups.length; i++) {
            if (m_groups[i].getName().equalsIgnoreCase(name)) {
                return m_groups[i];
            }
        }

        return null;
    }

    private static boolean isOutDated() {
        long realLastModified = 0L;

        try {
            File file = new File(Globals.GATERUNNER_BASE, "config/env.xml");
            if (!file.exists()) {
                // A missing or unreadable file counts as outdated. Each newInstance call then runs
                // initConfig, which returns without change when the file is absent.
                return true;
            }
            realLastModified = file.lastModified();
        } catch (Exception e) {
            return true;
        }

        return lastModified < realLastModified;
    }

    /**
     * Node check to see if it is Element Node
     */
    private boolean isElementNode(Node n) {
        if (n == null) {
            return false;
        }

        short nodeType = n.getNodeType();

        switch (nodeType) {
            case Node.ELEMENT_NODE:
                return true;
        }

        return false;
    }
}
