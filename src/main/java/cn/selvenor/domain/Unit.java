/*
 * Serializable record for one course unit, holding its id, title, video code, description,
 * question count, watch state and free and selected flags, with no logic beyond getters and
 * setters.
 */
package cn.selvenor.domain;

import java.io.Serializable;

public class Unit implements Serializable {
	private static final long serialVersionUID = 8449507379531782409L;
	/**
	 * Boxed Integer, so getUnitid returns null until it is set, and unboxing that null into an int
	 * would throw.
	 */
	private Integer unitid;
	private String title;
	private String videoCode;
	private String content;// 描述
	private String time;
	private String unitIdStr;
	/**
	 * Stays -1 until setQuecount is called, which keeps an unset count apart from a real count of
	 * 0.
	 */
	private int quecount = -1;// 默认是-1
	private String watchState;// 观看状态
	/**
	 * Its accessors are named isFree and setFree, and isSelected follows the same pattern.
	 */
	private boolean isFree; // 是否免费
	private String vid;
	private boolean isSelected; // 是否选中

	public String getVid() {
		return vid;
	}

	public void setVid(String vid) {
		this.vid = vid;
	}

	public Integer getUnitid() {
		return unitid;
	}

	public void setUnitid(Integer unitid) {
		this.unitid = unitid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getQuecount() {
		return quecount;
	}

	public void setQuecount(int quecount) {
		this.quecount = quecount;
	}

	public String getUnitIdStr() {
		return unitIdStr;
	}

	public void setUnitIdStr(String unitIdStr) {
		this.unitIdStr = unitIdStr;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getWatchState() {
		return watchState;
	}

	public void setWatchState(String watchState) {
		this.watchState = watchState;
	}

	public boolean isFree() {
		return isFree;
	}

	public void setFree(boolean isFree) {
		this.isFree = isFree;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public String getVideoCode() {
		return videoCode;
	}

	public void setVideoCode(String videoCode) {
		this.videoCode = videoCode;
	}
}
