/*
 * Holds one node of a chapter tree that Gson fills from JSON through an instrumentation wrapper. A
 * node can carry child chapters in childlist and a list of units. loadJson builds a whole node,
 * children included, from one JSON string. loadUnits later replaces the units with a separately
 * parsed JSON array. chapterType stays -1 unless the JSON or a setter supplies a value.
 */
package cn.selvenor.domain;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class Chapter implements Serializable {
	private static final long serialVersionUID = 4914748790453340156L;

	private String title;
    /**
     * Starts as an empty list, so getUnits returns a list until setUnits or loadUnits replaces it.
     */
    private List<Unit> units = new ArrayList<Unit>();
    private boolean isSelected;
    /**
     * Gson matches JSON keys to field names, so the keys must be spelled "NodeId" and "NodeName"
     * with the capital letters as they are here.
     */
    private String NodeId;
    private String unitid;
    private String NodeName;
    private String kpcount;
    private String chlidcount;
    private List<Chapter> childlist;
    private boolean isFree;
    private int chapterType;
    private String kpid;
    private String desc;
    private String videoCode;
    /**
     * The three type codes are 3, 1 and 2, so their numeric order does not follow the constant
     * names; compare chapterType against these constants, not against ranges.
     */
    public final static int CHAPTER_TYPE_ONE = 3;
    public final static int CHAPTER_TYPE_TWO = 1;
    public final static int CHAPTER_TYPE_MORE = 2;
    
    /**
     * Gson calls this no-argument constructor, so a JSON object without chapterType leaves -1,
     * which matches none of the three constants.
     */
    public Chapter(){
    	this.chapterType = -1;
    }

	public static Chapter loadJson(String jsonString) {
        Gson gson = new Gson();
        return (Chapter) NBSGsonInstrumentation.fromJson(gson, jsonString, Chapter.class);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Unit> getUnits() {
        return units;
    }

    public void setUnits(List<Unit> units) {
        this.units = units;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    @SuppressWarnings("unchecked")
    public void loadUnits(String jsonString) {
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic type ArrayList<Unit>, so Gson builds
        // Unit elements rather than maps; the cast is therefore unchecked.
        Type listType = new TypeToken<ArrayList<Unit>>(){}.getType();
        this.units = (List<Unit>) NBSGsonInstrumentation.fromJson(gson, jsonString, listType);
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

	public List<Chapter> getChildlist() {
		return childlist;
	}

	public void setChildlist(List<Chapter> childlist) {
		this.childlist = childlist;
	}
	public boolean isFree() {
		return isFree;
	}

	public void setFree(boolean isFree) {
		this.isFree = isFree;
	}

	public int getChapterType() {
		return chapterType;
	}

	public void setChapterType(int chapterType) {
		this.chapterType = chapterType;
	}

	public String getKpid() {
		return kpid;
	}

	public void setKpid(String kpid) {
		this.kpid = kpid;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getVideoCode() {
		return videoCode;
	}

	public void setVideoCode(String videoCode) {
		this.videoCode = videoCode;
	}
}
