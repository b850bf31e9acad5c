/*
 * Parses an XML stream into a DOM document and reads the text of the first element with a given
 * tag name under a parent element. getFirstNodeValue builds on getFirstElement and returns null
 * when either the element or its first child is absent.
 */
package com.torrofen.printershare.premium;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class XmlUtil {
	
	private XmlUtil() {}
	
	public static Document getDocument(InputStream input) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input);
	}
	
	// the name is matched as written, prefix included
	public static Element getFirstElement(Element parent, String name) {
		NodeList nodes = parent.getElementsByTagName(name);
		// getElementsByTagName searches all descendants in document order, so a deeper element can
		// match before a direct child.
		return nodes.getLength() > 0 ? (Element) nodes.item(0) : null;
	}
	
	public static String getFirstNodeValue(Element parent, String name) {
		Element element = getFirstElement(parent, name);
		Node child = element != null ? element.getFirstChild() : null;
		// Only the first child's value is read: split text comes back partial, and an element
		// child gives null.
		return child != null ? child.getNodeValue() : null;
	}
	
}
