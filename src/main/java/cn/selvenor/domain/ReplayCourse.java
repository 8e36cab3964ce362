/*
 * One lesson in a replay or live list, built from JSON by parseJson and passed between screens as
 * a Serializable object. The playing flag is not transient, so Gson reads a playing key if one is
 * present, and the flag is kept when the object is serialized. The time and date fields are kept
 * as the strings they arrive as; nothing here parses or orders them.
 */
package cn.selvenor.domain;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * 直播回放（课程列表中的一节）。videocode 为可播放的地址。
 * state：1 未开始，2 直播中，3 已结束。
 */
public class ReplayCourse implements Serializable {

	private static final long serialVersionUID = 6230947716329518714L;

	private String title;
	private String remark;
	private String channelnumber;
	private String videocode;
	private String starttime;
	private String endtime;
	private String date;
	/**
	 * An int, so a missing state key leaves 0, which is none of the documented states.
	 */
	private int state;
	private String chatroomid;
	// 是否正在播放（列表中高亮）
	private boolean playing;

	/**
	 * Malformed JSON makes Gson throw, and the input "null" returns null rather than an object.
	 */
	public static ReplayCourse parseJson(String json) {
		// Gson 按字段名映射 JSON 的键名
		return new Gson().fromJson(json, ReplayCourse.class);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getChannelnumber() {
		return channelnumber;
	}

	public void setChannelnumber(String channelnumber) {
		this.channelnumber = channelnumber;
	}

	public String getVideocode() {
		return videocode;
	}

	public void setVideocode(String videocode) {
		this.videocode = videocode;
	}

	public String getStarttime() {
		return starttime;
	}

	public void setStarttime(String starttime) {
		this.starttime = starttime;
	}

	public String getEndtime() {
		return endtime;
	}

	public void setEndtime(String endtime) {
		this.endtime = endtime;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getChatroomid() {
		return chatroomid;
	}

	public void setChatroomid(String chatroomid) {
		this.chatroomid = chatroomid;
	}

	public boolean isPlaying() {
		return playing;
	}

	public void setPlaying(boolean playing) {
		this.playing = playing;
	}
}
