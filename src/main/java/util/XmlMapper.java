/*
 * Converts an XML string parsed by XmlParser into nested maps, where each node with children
 * becomes a Map and each leaf becomes its value. parseXmlToMap parses the string and hands the
 * document to xmlDocumentToMap. That method maps the nodes iterated from the root and recurses
 * through xmlNodeToMap, which gathers repeated child names into lists.
 */
package util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import xml.XmlDocument;
import xml.XmlNode;
import xml.XmlParseException;
import xml.XmlParser;

public class XmlMapper {
 
	/**
	 * 解析xml字符串，并转换为Map<String,Object>
	 * 
	 * @return Map<String,Object>
	 */
	public static Map<String, Object> parseXmlToMap(String xmlString) {
		Map<String, Object> valueMap = null;
		try {
			// 解析xml字符串
			XmlDocument xmlDoc = XmlParser.parse(xmlString);
			valueMap = xmlDocumentToMap(xmlDoc);
		} catch (XmlParseException e) {
			e.printStackTrace();
		}
		// Returns null when parsing fails, as distinct from the empty map returned for a null
		// document.
		return valueMap;
	}

 
	public static Map<String, Object> xmlDocumentToMap(XmlDocument xmlDoc) {
		Map<String, Object> valueMap = new HashMap<String, Object>();
		if (xmlDoc != null) {
			Iterator nodeIterator = xmlDoc.getRoot().iterator();
			while (nodeIterator.hasNext()) {
				XmlNode currNode = (XmlNode) nodeIterator.next();
				// 判断具有此节点下还有节点，如果有递归
				if (currNode.getChildren().size() > 0) {
					// Top-level entries go into a plain HashMap, so a later node with the same
					// name replaces an earlier one, unlike in xmlNodeToMap.
					valueMap.put(currNode.getName(), xmlNodeToMap(currNode));
				} else {
					// 当前节点没有子节点, 直接赋值
					valueMap.put(currNode.getName(), currNode.getValue());
					// Option节点额外存放其ID属性
					if ("Option".equals(currNode.getName())) {
						// Example: a leaf named Option with ID attribute "3" adds "Option" mapped
						// to its text and "OptionID" mapped to "3".
						valueMap.put((currNode.getName() + "ID"), currNode.getAttribute("ID"));
					}
				}
			}
		}
 
		return valueMap;
	}
	/**
	 * 将子节点转换为Map，同名节点的值合并为列表
	 */
	public static Map xmlNodeToMap(XmlNode node) {
		Map valueMap = new HashMap();
		List children = node.getChildren();
		// 判断当前节点的子节点数量，如果大于0， 则再次调用自己，以递归方式进行。
		if (children.size() > 0) {
			for (int j = 0; j < children.size(); j++) {
				XmlNode chileNode = (XmlNode) children.get(j);
				List<Object> childNameList = new ArrayList<Object>();
				// 判断子节点是否还有孩子节点
				if (chileNode.getChildren().size() > 0) {
					Map childValueMap = xmlNodeToMap(chileNode);
					// A second child with the same name turns the entry into an ArrayList holding
					// both values, and further ones are appended. Example:
					// <a><b>1</b><b>2</b><b>3</b></a> gives {b=[1, 2, 3]}. A stored null counts as
					// absent and is overwritten.
					if (valueMap.get(chileNode.getName()) != null) {
						Object object = valueMap.get(chileNode.getName());
						// Only an exact java.util.ArrayList is treated as a list already built;
						// any other existing value, including a map, is wrapped in a new list.
						if (!object.getClass().getName().equals("java.util.ArrayList")) {
							childNameList = new ArrayList<Object>();
							childNameList.add(object);
							childNameList.add(childValueMap);
						}
						if (object.getClass().getName().equals("java.util.ArrayList")) {
							childNameList = (List) object;
							childNameList.add(childValueMap);
						}
						valueMap.put(chileNode.getName(), childNameList);
					} else {
						valueMap.put(chileNode.getName(), childValueMap);
					}
				} else {
					if (valueMap.get(chileNode.getName()) != null) {
						Object object = valueMap.get(chileNode.getName());
						if (!object.getClass().getName().equals("java.util.ArrayList")) {
							childNameList = new ArrayList<Object>();
							childNameList.add(object);
							childNameList.add(chileNode.getValue());
						}
						if (object.getClass().getName().equals("java.util.ArrayList")) {
							childNameList = (List) object;
							childNameList.add(chileNode.getValue());
						}
						valueMap.put(chileNode.getName(), childNameList);
					} else {
						valueMap.put(chileNode.getName(), chileNode.getValue());
					}
				}
			}
		} else {
			// 没有子节点的情况
			valueMap.put(node.getName(), node.getValue());
		}
		return valueMap;
	}

}
