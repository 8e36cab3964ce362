/*
 * Data holder for one study-history entry. unitid is an Integer rather than an int, so an absent
 * or null value stays null instead of becoming 0, and callers can tell an entry with no unit apart
 * from unit 0.
 */
package cn.selvenor.domain;

/**
 * 学习记录（studyhistory 接口的一项），由 Gson 映射，字段名即 JSON 的键名。
 * type 为学习类型（learnType）。
 */
public class StudyHistory {

	private String title;
	private String createtime;
	private String paperid;
	private Integer unitid;
	private String type;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCreatetime() {
		return createtime;
	}

	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}

	public String getPaperid() {
		return paperid;
	}

	public void setPaperid(String paperid) {
		this.paperid = paperid;
	}

	public Integer getUnitid() {
		return unitid;
	}

	public void setUnitid(Integer unitid) {
		this.unitid = unitid;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
