/*
 * Holds one tree entry for an ebook: its id, title and child nodes. parse reads only ebookid and
 * ebooktitle from a JSONObject, so nodeList stays empty and the caller fills it.
 */
package cn.selvenor.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Node implements Serializable {

    private static final long serialVersionUID = 4914748333443340156L;

    private String ebookid;
    private String ebooktitle;
    private List<Node> nodeList = new ArrayList<Node>();

    public List<Node> getNodeList() {
        return nodeList;
    }

    public void setNodeList(List<Node> nodeList) {
        this.nodeList = nodeList;
    }

    public String getEbookid() {
        return ebookid;
    }

    public void setEbookid(String ebookid) {
        this.ebookid = ebookid;
    }

    public String getEbooktitle() {
        return ebooktitle;
    }

    public void setEbooktitle(String ebooktitle) {
        this.ebooktitle = ebooktitle;
    }

    /**
     * optString returns an empty string for a missing key, so absent fields become "" rather than
     * null.
     */
    public static Node parse(JSONObject object) {
        Node node = new Node();
        node.setEbookid(object.optString("ebookid"));
        node.setEbooktitle(object.optString("ebooktitle"));
        return node;
    }

}
