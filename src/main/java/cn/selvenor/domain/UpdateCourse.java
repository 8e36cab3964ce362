/*
 * Serializable holder for a course that can be upgraded or extended, together with one chosen
 * upgrade option, so both can travel as one Intent extra. Every field is a String, price included,
 * so any arithmetic needs parsing first, and the caller must handle a null or non-numeric price.
 */
package cn.selvenor.domain;

import java.io.Serializable;

/**
 * 可升级/增加学时的课程，以及某个升级选项（typeid、price、updatetitle）
 */
public class UpdateCourse implements Serializable {

	private static final long serialVersionUID = -3358012697414920836L;

	/**
	 * Only stored and returned; nothing in this class reads or checks it.
	 */
	private String token;
	private String courseid;
	private String coursename;
	private String coursetype;
	private String typeid;
	private String price;
	private String updatetitle;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getCourseid() {
		return courseid;
	}

	public void setCourseid(String courseid) {
		this.courseid = courseid;
	}

	public String getCoursename() {
		return coursename;
	}

	public void setCoursename(String coursename) {
		this.coursename = coursename;
	}

	public String getCoursetype() {
		return coursetype;
	}

	public void setCoursetype(String coursetype) {
		this.coursetype = coursetype;
	}

	public String getTypeid() {
		return typeid;
	}

	public void setTypeid(String typeid) {
		this.typeid = typeid;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getUpdatetitle() {
		return updatetitle;
	}

	public void setUpdatetitle(String updatetitle) {
		this.updatetitle = updatetitle;
	}
}
