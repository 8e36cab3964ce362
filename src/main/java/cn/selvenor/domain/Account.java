/*
 * Holds the logged-in user's profile, balance, gold and course lists. App stores the whole object
 * as Gson JSON in preferences and copies it into saved-state Bundles through Java serialization.
 * For the Bundle path, every non-null nested Vip, Coupon and Course must be Serializable too. The
 * list getters replace a null field with a stored empty list, so callers can add items without
 * null checks, and the additions stay in the account.
 */
package cn.selvenor.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 登录账号。登录接口（applogin）的返回由 Gson 直接映射，字段名即 JSON 的键名。
 * 课程列表、会员课程、优惠券在登录后由各页面填入。
 */
public class Account implements Serializable {

	/**
	 * Must stay fixed, or an Account serialized before a change to it can no longer be read back.
	 */
	private static final long serialVersionUID = 3170452618306874811L;

	/**
	 * uid and sessionid have no setters, so only Gson or deserialization fills them.
	 */
	private String uid;
	private String sessionid;
	private String username;
	private String nickname;
	private String icon;
	private String linkman;		// 联系人（真实姓名）
	private String tel;
	private String email;
	private String qq;
	private String weixin;
	private String address;
	private String area;
	private String idcard;		// 身份证号
	/**
	 * A double, so amounts such as 0.1 are held in binary and may not print exactly.
	 */
	private double balance;		// 账户余额
	/**
	 * An int that defaults to 0 when the response omits it.
	 */
	private int bkgold;			// 金币
	private String examination;
	private int coursecount;
	private String noticecount;
	private String ordercount;
	private String rebatecount;
	// 已购会员课程
	private ArrayList<Vip> vipCourse;
	// 优惠券
	private List<Coupon> couponList = new ArrayList<Coupon>();
	// 可学习的课程
	private List<Course> availableCourses = new ArrayList<Course>();
	// 已过期的课程
	private List<Course> unAvailableCourses = new ArrayList<Course>();
	// 已冻结的课程
	private List<Course> freezeCourses = new ArrayList<Course>();

	public String getUid() {
		return uid;
	}

	public String getSessionid() {
		return sessionid;
	}

	public String getUsername() {
		return username;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getLinkman() {
		return linkman;
	}

	public void setLinkman(String linkman) {
		this.linkman = linkman;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getQq() {
		return qq;
	}

	public void setQq(String qq) {
		this.qq = qq;
	}

	public String getWeixin() {
		return weixin;
	}

	public void setWeixin(String weixin) {
		this.weixin = weixin;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getIdCard() {
		return idcard;
	}

	public void setIdCard(String idcard) {
		this.idcard = idcard;
	}

	public double getBalance() {
		return balance;
	}

	public void setBalance(double balance) {
		this.balance = balance;
	}

	public int getBkgold() {
		return bkgold;
	}

	public void setBkgold(int bkgold) {
		this.bkgold = bkgold;
	}

	public void setExamination(String examination) {
		this.examination = examination;
	}

	public int getCoursecount() {
		return coursecount;
	}

	public void setCoursecount(int coursecount) {
		this.coursecount = coursecount;
	}

	public void setNoticecount(String noticecount) {
		this.noticecount = noticecount;
	}

	public void setOrdercount(String ordercount) {
		this.ordercount = ordercount;
	}

	public void setRebatecount(String rebatecount) {
		this.rebatecount = rebatecount;
	}

	/**
	 * 未加载时为 null
	 */
	public ArrayList<Vip> getVipCourse() {
		return vipCourse;
	}

	public void setVipCourse(ArrayList<Vip> vipCourse) {
		this.vipCourse = vipCourse;
	}

	public List<Coupon> getCouponList() {
		// The new list is stored in the field, not just returned, so items a caller adds are kept
		// in the account.
		if (couponList == null) {
			couponList = new ArrayList<Coupon>();
		}
		return couponList;
	}

	public void setCouponList(List<Coupon> couponList) {
		this.couponList = couponList;
	}

	/**
	 * The same lazy creation as getCouponList, which covers a field set to null by a JSON null.
	 */
	public List<Course> getAvailableCourses() {
		if (availableCourses == null) {
			availableCourses = new ArrayList<Course>();
		}
		return availableCourses;
	}

	public List<Course> getUnAvailableCourses() {
		if (unAvailableCourses == null) {
			unAvailableCourses = new ArrayList<Course>();
		}
		return unAvailableCourses;
	}

	public List<Course> getFreezeCourses() {
		if (freezeCourses == null) {
			freezeCourses = new ArrayList<Course>();
		}
		return freezeCourses;
	}
}
