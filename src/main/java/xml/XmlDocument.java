/*
 * Holds the root XmlNode that XmlParser.parse builds.
 */
package xml;

/**
 * 解析后的xml文档
 */
public class XmlDocument {
	private XmlNode root;

	public XmlDocument(XmlNode root) {
		this.root = root;
	}

	/** 根节点 */
	public XmlNode getRoot() {
		return root;
	}
}
