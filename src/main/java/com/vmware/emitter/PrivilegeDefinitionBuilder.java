/*
 * Parses a privilege XML file into a flat list of dotted privilege ids, each made of the names of
 * its enclosing groups followed by the privilege's id, and separately offers a fixed list of three
 * system privileges. loadPrivileges checks the root element, then findPrivileges walks the tree
 * recursively, carrying the dotted group path down. getChildElements and getElementValue read only
 * direct children and enforce a single name or id per element. loadPrivileges clears and refills
 * the same list it returns, so a later call changes the list an earlier call returned.
 */
package com.vmware.emitter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Helper class that parses a privilege definition xml file.
 * The format of the xml file is as follows:
 * <pre>
 * {@code
 *  <privileges>
 *     <group>
 *        <name>...</name>
 *        <group>
 *           <name>...</name>
 *           <privilege>
 *              <id>...</id>
 *           </privilege>
 *           <privilege>
 *              <id>...</id>
 *           </privilege>
 *        </group>
 *        <group>
 *           <name>...</name>
 *           <privilege>
 *              <id>...</id>
 *           </privilege>
 *           <privilege>
 *              <id>...</id>
 *           </privilege>
 *        </group>
 *      </group>
 *  </privileges>
 * }
 * </pre>
 * 
 */
class PrivilegeDefinitionBuilder {
   
   public static final String PRIV_SYSTEM_ANONYMOUS = "System.Anonymous";
   public static final String PRIV_SYSTEM_VIEW = "System.View";
   
   public static final String PRIV_SYSTEM_READ = "System.Read";
   
   /**
    * Reused across loadPrivileges calls: cleared, refilled and handed back itself each time.
    */
   private ArrayList<String> _privList = new ArrayList<String>();
   
   /**
    * These system privileges are not read from the file; the constructor adds all three.
    */
   private ArrayList<String> _systemPrivs = new ArrayList<String>();
   
   PrivilegeDefinitionBuilder() {
      _systemPrivs.add(PRIV_SYSTEM_ANONYMOUS);
      _systemPrivs.add(PRIV_SYSTEM_VIEW);
      _systemPrivs.add(PRIV_SYSTEM_READ);
   }
   
   /**
    * Returns the internal list itself, so anything a caller adds to it shows up in later calls.
    */
   public ArrayList<String> systemDefinedPrivileges() {
      return _systemPrivs;
   }
   
   public ArrayList<String> loadPrivileges(String privXml) {
      // A null path throws before any parsing starts.
      if (privXml == null) {
         throw new RuntimeException("Privilege definition xml file not specified");
      }
      _privList.clear();
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      try {
         // do not resolve external entities or DTDs
         factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         // Keeps the parser from fetching a DTD named in a DOCTYPE; a feature the parser rejects
         // lands in the catch below and parsing goes ahead.
         factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      } catch (ParserConfigurationException ignored) {
         // parser does not support these features
      }
      Document document;
      try {
         DocumentBuilder builder = factory.newDocumentBuilder();
         document = builder.parse(new File(privXml));
      } catch (SAXException sxe) {
            throw new RuntimeException("Parse error: " + sxe.getMessage());
      } catch (ParserConfigurationException pce) {
            throw new RuntimeException("Parse configuration error: " + pce.getMessage());
      } catch (IOException ioe) {
            // I/O failures keep the original exception as the cause, while parse and configuration
            // failures carry only its message.
            ioe.printStackTrace();
            throw new RuntimeException(ioe);
      }
      Element root = document.getDocumentElement();
      // Only the root's name is checked here; the rest of the structure is enforced while walking
      // the tree.
      if (!root.getNodeName().equals("privileges")) {
         throw new RuntimeException(privXml + ": <privileges> node not found");
      }
      // A null path marks the root, which may hold groups but no privileges directly.
      findPrivileges(root, null);
      return _privList;      
   }
   
   /**
    * Each element holds either groups, which are recursed into with the group name appended to the
    * path, or privileges, each added as path.id. For example, group A holding group B holding
    * privilege id C yields A.B.C. An element with neither adds nothing, except the root, which
    * then throws.
    */
   private void findPrivileges(Element e, String parentPath) {
      ArrayList<Element> groups = getChildElements(e, "group");
      ArrayList<Element> privs = getChildElements(e, "privilege");
      if (groups.size() > 0) {
         if (privs.size() > 0) {
            throw new RuntimeException("A privilege group can hold either groups or privileges, but not both");
         }
         for (int i=0; i<groups.size(); i++) {
            Element group = groups.get(i);
            String groupName = getElementValue(group, "name"); 
            if (groupName == null) {
               throw new RuntimeException("Missing group name tag");
            }
            if (parentPath == null) {
               // this is the top level privileges element
               findPrivileges(group, groupName);
            } else {
               findPrivileges(group, parentPath+"."+groupName);
            }
         }
      } else {
         if (parentPath == null) {
            throw new RuntimeException("Privileges must be contained in a group");
         }
         // add all priv definitions in this group
         for (int j=0; j<privs.size(); j++) {
            Element priv = privs.get(j);
            String privId = getElementValue(priv, "id");
            if (privId == null) {
               throw new RuntimeException("Missing privilege id tag");
            }
            // The list follows document order, and a repeated id is added again rather than
            // merged.
            _privList.add(parentPath+"."+privId);
         }
      }
   }
   
   /**
    * Looks only at direct children, in document order, and matches the tag name exactly.
    */
   private ArrayList<Element> getChildElements(Element e, String name) {
      ArrayList<Element> list = new ArrayList<Element>();
      NodeList children = e.getChildNodes();
      for (int i=0; i<children.getLength(); i++) {
         Node child = children.item(i);
         if (child.getNodeType() != Node.ELEMENT_NODE) {
            continue;   // skip non-element nodes
         }
         if (child.getNodeName().equals(name)) {
            list.add((Element) child);
         }
      }
      return list;
   }
   
   /**
    * Returns the trimmed text of the only direct child named by the tag. Returns null when there
    * is no such child, and throws when there are several or its text is blank.
    */
   private String getElementValue(Element e, String tag) {
      NodeList children = e.getChildNodes();
      Element sub = null;
      for (int i=0; i<children.getLength(); i++) {
         Node child = children.item(i);
         if (child.getNodeType() != Node.ELEMENT_NODE) {
            continue;   // skip non-element nodes
         }
         if (child.getNodeName().equals(tag)) {
            if (sub != null) {
               throw new RuntimeException("Multiple values for \"" + tag + "\"");
            }
            sub = (Element) child;
         }
      }
      if (sub == null) {
         return null;
      }
      // getTextContent joins the text of all descendants, so markup inside a name or id is
      // flattened into the value.
      String text = sub.getTextContent().trim();
      if (text.length() == 0) {
         throw new RuntimeException("Missing value for \"" + tag + "\"");
      }
      return text;
   }
   
}
