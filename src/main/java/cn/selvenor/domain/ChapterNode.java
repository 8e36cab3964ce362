/*
 * Holds one node of a chapter tree that Gson builds from JSON. It has the same node fields as
 * Chapter but no units or type. childlist nests further ChapterNode objects, so one loadJson call
 * builds the whole subtree.
 */
package cn.selvenor.domain;

import com.google.gson.Gson;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;

import java.io.Serializable;
import java.util.List;

public class ChapterNode implements Serializable {
	private static final long serialVersionUID = 4914748333443340156L;

	/**
	 * The capitalised "NodeId" and "NodeName" must match the JSON keys exactly, because Gson maps
	 * keys by field name.
	 */
	private String NodeId;
	private String unitid;
	private String NodeName;
	private String kpcount;
	private String chlidcount;
	/**
	 * Has no initializer, so it stays null when the JSON omits it.
	 */
	private List<ChapterNode> childlist;

	public static ChapterNode loadJson(String jsonString) {
        Gson gson = new Gson();
        return (ChapterNode) NBSGsonInstrumentation.fromJson(gson, jsonString, ChapterNode.class);
    }

	public String getNodeId() {
		return NodeId;
	}

	public void setNodeId(String nodeId) {
		NodeId = nodeId;
	}

	public String getUnitid() {
		return unitid;
	}

	public void setUnitid(String unitid) {
		this.unitid = unitid;
	}

	public String getNodeName() {
		return NodeName;
	}

	public void setNodeName(String nodeName) {
		NodeName = nodeName;
	}

	public String getKpcount() {
		return kpcount;
	}

	public void setKpcount(String kpcount) {
		this.kpcount = kpcount;
	}

	public String getChlidcount() {
		return chlidcount;
	}

	public void setChlidcount(String chlidcount) {
		this.chlidcount = chlidcount;
	}

	public List<ChapterNode> getChildlist() {
		return childlist;
	}

	public void setChildlist(List<ChapterNode> childlist) {
		this.childlist = childlist;
	}
	
}
