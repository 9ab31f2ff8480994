package xml;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An XML document read from a stream, queried with XPath.
 */
public final class XmlDocument {

	private final Document document;

	/**
	 * XPath objects are not thread-safe, so a document must not be queried from several threads at
	 * once.
	 */
	private final XPath xpath = XPathFactory.newInstance().newXPath();

	/**
	 * Reads the whole stream; throws when it is not well-formed XML.
	 */
	public XmlDocument(InputStream in) throws Exception {
		// The default factory is not namespace-aware, so XPath names with prefixes do not find
		// elements in a namespace.
		document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
	}

	/**
	 * @return the text the expression selects, "" when it selects nothing
	 */
	public String getValue(String expression) throws XPathExpressionException {
		// When nodes are selected, the text is that of the first one.
		return xpath.evaluate(expression, document);
	}

	public NodeList getNodes(String expression) throws XPathExpressionException {
		return (NodeList) xpath.evaluate(expression, document, XPathConstants.NODESET);
	}

	/**
	 * @return the text of the node's child element with that name, "" when it has none
	 */
	public String getChildValue(Node node, String name) throws XPathExpressionException {
		// The node is the context, so a plain name selects its child elements, and the first one's
		// text is returned.
		return xpath.evaluate(name, node);
	}
}
