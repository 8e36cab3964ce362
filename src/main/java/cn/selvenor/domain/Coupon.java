/*
 * Holds a coupon, built either by parse from an org.json object or by the full constructor. A
 * no-argument instance keeps the title "不使用优惠券" and price 0.0, and toString returns that title.
 * getcoupontypeForString and getBanxingForChinese turn the stored codes into Chinese labels. They
 * read coupontype and banxing, and the caller must fill both first.
 */
package cn.selvenor.domain;

import cn.selvenor.ClassTypeNames;

import java.io.Serializable;

import org.json.JSONObject;

public class Coupon implements Serializable {
	private static final long serialVersionUID = -1058775813860395762L;
	
	private String couponid;
	private String banxing;
	private String courseid;
	private String title = "不使用优惠券";
	private String type;
	private double price = 0.0;
	private String validtime;
	private boolean TempUse;
	private String coupontype;// 优惠券类型：（package），（course），（allcategorydiscount，allcategoryrebate：全品类）
	private String needamount;
	private String starttime;	//优惠券开始时间
	/**
	 * This int is separate from the string coupontype even though the names differ only in case;
	 * neither parse nor the constructors set it.
	 */
	private int CouponType;

	public Coupon() {

	}

	public Coupon(String couponid, String banxing, String courseid, String title, String type, double price,
			String validtime) {
		this.couponid = couponid;
		this.banxing = banxing;
		this.courseid = courseid;
		this.title = title;
		this.type = type;
		this.price = price;
		this.validtime = validtime;
	}

	/**
	 * banxing is read twice: once as the stored string, and once through optInt, which gives 0
	 * when the key is missing or not numeric, to get the type name from ClassTypeNames. A missing
	 * price becomes NaN. coupontype, needamount, starttime and TempUse are left unset.
	 */
	public static Coupon parse(JSONObject json) {
		Coupon c = new Coupon();
		c.setCouponid(json.optString("couponid"));
		c.setTitle(json.optString("title"));
		c.setPrice(json.optDouble("price"));
		c.setValidtime(json.optString("validtime"));
		c.setBanxing(json.optString("banxing"));
		c.setType(ClassTypeNames.getClassTypeName(json.optInt("banxing")));
		c.setCourseid(json.optString("courseid"));
		return c;
	}
	/**
	 * Calls equals on coupontype, which parse never sets, so it throws NullPointerException unless
	 * setCoupontype has supplied a value. Any unmatched string returns the "错误的优惠券类型" text.
	 */
	public String getcoupontypeForString(){
		String getcoupontypeForString = "错误的优惠券类型";
		
		if(coupontype.equals("package"))
			getcoupontypeForString = "套餐优惠券";
		else if(coupontype.equals("course"))
			getcoupontypeForString = "课程优惠券";
		else if(coupontype.equals("allcategorydiscount"))
			getcoupontypeForString = "全品类优惠券-折扣率";
		else if(coupontype.equals("allcategoryrebate"))
			getcoupontypeForString = "全品类优惠券-满减";
		
		return getcoupontypeForString;
	}
	public String getBanxingForChinese(){
		String banxingForString = "";
		// Integer.parseInt throws NumberFormatException when banxing is null or not numeric. Codes
		// without a case, such as 3, return "". A value of "8", for example, gives "考点精讲班".
		switch (Integer.parseInt(banxing)) {
		case 1:
			banxingForString = "零基础通关班";
			break;
		case 2:
			banxingForString = "VIP签约取证班";
			break;
		case 4:
			banxingForString = "基础特训班";
			break;
		case 5:
			banxingForString = "考前串讲班";
			break;
		case 6:
			banxingForString = "无忧退费班";
			break;
		case 7:
			banxingForString = "直播课程";
			break;
		case 8:
			banxingForString = "考点精讲班";
			break;
		case 9:
			banxingForString = "习题精讲班";
			break;
		}
		return banxingForString;
	}
	public String getCouponid() {
		return couponid;
	}

	public void setCouponid(String couponid) {
		this.couponid = couponid;
	}

	public String getBanxing() {
		return banxing;
	}

	public void setBanxing(String banxing) {
		this.banxing = banxing;
	}

	public String getCourseid() {
		return courseid;
	}

	public void setCourseid(String courseid) {
		this.courseid = courseid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public String getValidtime() {
		return validtime;
	}

	public void setValidtime(String validtime) {
		this.validtime = validtime;
	}

	public boolean isTempUse() {
		return TempUse;
	}

	public void setTempUse(boolean tempUse) {
		TempUse = tempUse;
	}
	/**
	 * Returns the title, so the default "no coupon" instance shows "不使用优惠券" wherever the coupon is
	 * turned into text.
	 */
	@Override
	public String toString() {
		return this.getTitle();
	}

	public String getCoupontype() {
		return coupontype;
	}

	public void setCoupontype(String coupontype) {
		this.coupontype = coupontype;
	}

	public String getNeedamount() {
		return needamount;
	}

	public void setNeedamount(String needamount) {
		this.needamount = needamount;
	}

	public String getStarttime() {
		return starttime;
	}

	public void setStarttime(String starttime) {
		this.starttime = starttime;
	}

	public int getCouponType() {
		return CouponType;
	}

	public void setCouponType(int couponType) {
		CouponType = couponType;
	}
}
