package xml;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import logging.Logger2;

/**
 * Base of the messages that are written to and read from XML: subclasses build document with
 * createDocument and read a loaded document's elements by tag name.
 */
public abstract class XmlSerializable {
	/**
	 * This is null until load succeeds or a subclass sets it. getString and indent need it.
	 */
	protected Document document;
	
	/**
	 * @return false when the text is not well-formed XML
	 */
	public boolean load(String xml) {
		if (xml == null)
			return false;
		try {
			// Reading from a StringReader means the encoding named in the XML declaration is not
			// used. A failed parse keeps the previous document.
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
			return true;
		} catch (Exception e) {
			Logger2.log(30000, this, "Unable to parse XML: " + e.getMessage());
			return false;
		}
	}
	
	/**
	 * @return the text of the first element with that name, or null when there is none
	 */
	public String getString(String name) {
		// getElementsByTagName searches the whole tree at any depth, in document order.
		NodeList nodes = document.getElementsByTagName(name);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}
	
	public int getInt(String name, int defaultValue) {
		// The cast keeps only the low 32 bits: 4294967297 gives 1.
		return (int) getLong(name, defaultValue);
	}
	
	public long getLong(String name, long defaultValue) {
		String value = getString(name);
		try {
			// Blanks around the number are ignored. A value that is not a number gives the
			// default, like a missing element.
			return value == null ? defaultValue : Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
	
	public Document createDocument() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * @return a line break followed by one tab for each level
	 */
	public Node indent(int level) {
		// The text node is inserted between elements to indent the output, since the transformer
		// does not indent.
		StringBuilder sb = new StringBuilder("\n");
		for (int i = 0; i < level; i++)
			sb.append('\t');
		return document.createTextNode(sb.toString());
	}
	
	public String toXmlString() {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// The output goes to a String, so this only sets the encoding named in the XML
			// declaration.
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(document), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			Logger2.log(40000, this, "Unable to write XML", e);
			return null;
		}
	}
}
