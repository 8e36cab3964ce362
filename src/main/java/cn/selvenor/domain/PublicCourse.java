/*
 * Data holder for a public live course, parsed from one JSON object by loadJson. getState and
 * getCategoryid return an empty string instead of null, so callers can compare them with equals
 * without a null check.
 */
package cn.selvenor.domain;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * 公开课（直播公告）。列表接口的每一项由 Gson 映射，字段名即 JSON 的键名。
 * state：1 直播中，2 未开始，3 回放中。
 */
public class PublicCourse implements Serializable {

	private static final long serialVersionUID = -7781938452290746305L;

	private String title;
	private String prompt;		// 列表中显示的提示语
	private String state;
	private String cover;		// 封面图地址
	private String categoryid;	// 所属考试分类

	/**
	 * A new Gson instance per call; malformed JSON makes Gson throw, and the input "null" returns
	 * null.
	 */
	public static PublicCourse loadJson(String json) {
		return new Gson().fromJson(json, PublicCourse.class);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPrompt() {
		return prompt;
	}

	public String getState() {
		return state == null ? "" : state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCover() {
		return cover;
	}

	public String getCategoryid() {
		return categoryid == null ? "" : categoryid;
	}

	public void setCategoryid(String categoryid) {
		this.categoryid = categoryid;
	}
}
