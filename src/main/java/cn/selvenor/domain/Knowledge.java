/*
 * Holds one node of a tree of knowledge units: names, ids and counts for the node, with childlist
 * holding nested Knowledge nodes. The counts are stored as strings and are not computed here, so
 * callers must parse them.
 */
package cn.selvenor.domain;

import java.util.ArrayList;
import java.util.List;

public class Knowledge {

    /**
     * Stored as given and not kept in step with childlist.size().
     */
    private String chlidcount;            //子节点个数
    private String unitid;
    private String kpcount;                //知识点数量
    private String masterkpcount;        //掌握知识点数量
    private String NodeName;            //知识点名称
    private String NodeId;                //节点ID
    /**
     * Starts empty, so a new node has no children rather than null; setChildlist replaces it, null
     * included.
     */
    private List<Knowledge> childlist = new ArrayList<Knowledge>();

    public String getUnitid() {
        return unitid;
    }

    public void setUnitid(String unitid) {
        this.unitid = unitid;
    }

    public String getKpcount() {
        return kpcount;
    }

    public void setKpcount(String kpcount) {
        this.kpcount = kpcount;
    }

    public String getMasterkpcount() {
        return masterkpcount;
    }

    public void setMasterkpcount(String masterkpcount) {
        this.masterkpcount = masterkpcount;
    }

    public String getChlidcount() {
        return chlidcount;
    }

    public void setChlidcount(String chlidcount) {
        this.chlidcount = chlidcount;
    }

    public List<Knowledge> getChildlist() {
        return childlist;
    }

    public void setChildlist(List<Knowledge> childlist) {
        this.childlist = childlist;
    }

    public String getNodeId() {
        return NodeId;
    }

    /**
     * The capitalised field NodeId differs from the lower-case parameter, so no "this." is needed.
     */
    public void setNodeId(String nodeId) {
        NodeId = nodeId;
    }

    public String getNodeName() {
        return NodeName;
    }

    public void setNodeName(String nodeName) {
        NodeName = nodeName;
    }
}
