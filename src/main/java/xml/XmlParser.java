/*
 * Turns an XML string into an XmlNode tree with a pull parser and a stack of open elements. A
 * start tag becomes a node attached to the element on top of the stack, text goes to that top
 * element, and an end tag pops it. A start tag met on an empty stack becomes the root.
 */
package xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * 把xml字符串解析为 XmlDocument(XmlPullParser实现)
 */
public class XmlParser {

	/**
	 * 解析xml字符串
	 * @throws XmlParseException 字符串为空或不是合法的xml
	 */
	public static XmlDocument parse(String xmlString) throws XmlParseException {
		if (xmlString == null || xmlString.trim().length() == 0) {
			throw new XmlParseException("xml string is empty");
		}
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			// The input is trimmed so whitespace before an XML declaration does not make the
			// parser reject it.
			parser.setInput(new StringReader(xmlString.trim()));
			XmlNode root = null;
			Deque<XmlNode> stack = new ArrayDeque<XmlNode>();
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					XmlNode node = new XmlNode(parser.getName());
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						node.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
					}
					if (stack.isEmpty()) {
						root = node;
					} else {
						stack.peek().addChild(node);
					}
					stack.push(node);
					break;
				case XmlPullParser.TEXT:
					if (!stack.isEmpty()) {
						stack.peek().appendText(parser.getText());
					}
					break;
				case XmlPullParser.END_TAG:
					stack.pop();
					break;
				default:
					break;
				}
				eventType = parser.next();
			}
			if (root == null) {
				throw new XmlParseException("xml has no root element");
			}
			return new XmlDocument(root);
		} catch (XmlPullParserException e) {
			// Pull-parser and read failures are rewrapped with their cause, so callers handle only
			// XmlParseException.
			throw new XmlParseException(e.getMessage(), e);
		} catch (IOException e) {
			throw new XmlParseException(e.getMessage(), e);
		}
	}
}
