/*
 * Pairs a member course's id, name and end time with purchase options that are loaded separately.
 * The option lists are transient, so Gson skips them by default and Java serialization drops them.
 * After a JSON parse or a Bundle round trip they are null and must be set again before getId,
 * getPrice or getText is used.
 */
package cn.selvenor.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 会员课程。我的会员（getmycoursemember）的每一项由 Gson 映射，字段名即 JSON 的键名。
 * id、price、expirationdate 是购买页加载的会员时长选项，不参与 JSON 映射。
 */
public class Vip implements Serializable {

	private static final long serialVersionUID = -2316871465039126615L;

	private String courseid;
	private String coursename;
	private String endtime;		// 会员截止时间
	// 会员选项：id、价格、截止日期，下标一一对应
	private transient ArrayList<String> id;
	private transient ArrayList<String> price;
	private transient ArrayList<String> expirationdate;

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

	public String getEndtime() {
		return endtime;
	}

	public void setEndtime(String endtime) {
		this.endtime = endtime;
	}

	public List<String> getId() {
		return id;
	}

	public void setId(ArrayList<String> id) {
		this.id = id;
	}

	public List<String> getPrice() {
		return price;
	}

	public void setPrice(ArrayList<String> price) {
		this.price = price;
	}

	public void setExpirationdate(ArrayList<String> expirationdate) {
		this.expirationdate = expirationdate;
	}

	/**
	 * 第 i 个会员选项的显示文字：价格和截止日期
	 */
	public String getText(int i) {
		// For example, price "199" at index 0 gives "199元  有效期至" followed by
		// expirationdate.get(0); i must be a valid index in both lists.
		return price.get(i) + "元  有效期至" + expirationdate.get(i);
	}
}
