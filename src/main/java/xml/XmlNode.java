/*
 * A mutable tree node built by XmlParser: the package-private setAttribute, addChild and
 * appendText are called while parsing, and callers then read through the public getters or iterate
 * the children. Attributes keep document order in a LinkedHashMap, and text from several TEXT
 * events collects in one builder.
 */
package xml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * xml元素节点：名称、属性、文本值和子元素
 */
public class XmlNode implements Iterable<XmlNode> {
	private String name;
	private Map<String, String> attributes = new LinkedHashMap<String, String>();
	private List<XmlNode> children = new ArrayList<XmlNode>();
	private StringBuilder text = new StringBuilder();

	public XmlNode(String name) {
		this.name = name;
	}

	/** 节点名称 */
	public String getName() {
		return name;
	}

	/** 节点自身的文本(含CDATA)，去掉首尾空白；没有文本时为 "" */
	public String getValue() {
		// Trimming happens on each read, so the stored text keeps all its whitespace.
		return text.toString().trim();
	}

	/** 属性值，不存在时为 null */
	public String getAttribute(String attrName) {
		return attributes.get(attrName);
	}

	/** 子元素列表，不会为 null */
	public List<XmlNode> getChildren() {
		return children;
	}

	/** 遍历子元素 */
	@Override
	public Iterator<XmlNode> iterator() {
		return children.iterator();
	}

	void setAttribute(String attrName, String value) {
		attributes.put(attrName, value);
	}

	void addChild(XmlNode child) {
		children.add(child);
	}

	void appendText(String value) {
		if (value != null) {
			text.append(value);
		}
	}
}
