/*
 * Plain data holder for a member level, filled only through its setters; discount stays 0.0 if it
 * is never set, and expirydate can be set but has no getter here.
 */
package cn.selvenor.domain;

/**
 * 会员体系：会员类型（ordinary 为普通用户）、名称、折扣（如 0.9）、到期日
 */
public class MemberSystem {

	private String membertype;
	private String title;
	private double discount;
	private String expirydate;

	public String getMembertype() {
		return membertype;
	}

	public void setMembertype(String membertype) {
		this.membertype = membertype;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public double getDiscount() {
		return discount;
	}

	public void setDiscount(double discount) {
		this.discount = discount;
	}

	public void setExpirydate(String expirydate) {
		this.expirydate = expirydate;
	}
}
