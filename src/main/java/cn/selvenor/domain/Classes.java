/*
 * Holds one class offering that parse reads from an org.json object. The Course parent, the pinyin
 * and the coupon value are not read from JSON and must be set afterwards. getChnName turns the
 * numeric coursetype into a display name and falls back to name for codes it does not know.
 */
package cn.selvenor.domain;

import java.io.Serializable;

import org.json.JSONObject;

public class Classes implements Serializable {

    private static final long serialVersionUID = -5802483577209148411L;
    
	private Course parent;
    private String name;
    private boolean open;
    
    /**
     * Both start at 0, and parse never sets coupon, so it stays 0 until setCoupon is called.
     */
    private double price = 0;
    private double coupon = 0;

    private String xueshi;
    private String pinyin;
    private int coursetype;
    private String title;
    private String describe;
    private String attribution;
    private boolean isSelected = false;

    /**
     * The opt* getters never throw on a missing key: optString gives "", optBoolean gives false
     * and optInt gives 0.
     */
    public static Classes parse(JSONObject json) {
        Classes classes = new Classes();
        String name = json.optString("name");
        classes.setName(name);
        String title = json.optString("title");
        classes.setTitle(title);
        String describe = json.optString("describe");
        classes.setDescribe(describe);
        classes.setOpen(json.optBoolean("open"));
        // optDouble returns NaN for a missing key, so the has check keeps price at 0 when the key
        // is absent.
        if(json.has("price")){
            classes.setPrice(json.optDouble("price"));
        }
        String xueshi = json.optString("xueshi");
        classes.setXueshi(xueshi);
        // A missing coursetype reads as 0, which getChnName sends to the default branch, so it
        // returns name.
        classes.setCoursetype(json.optInt("coursetype"));
        classes.setAttribution(json.optString("attribution"));
        return classes;
    }

    public Course getParent() {
		return parent;
	}

	public void setParent(Course parent) {
		this.parent = parent;
	}

	public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }
    
    public String getXueshi() {
        return xueshi;
    }

    public void setXueshi(String xueshi) {
        this.xueshi = xueshi;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public int getCoursetype() {
        return coursetype;
    }

    public void setCoursetype(int coursetype) {
        this.coursetype = coursetype;
    }

    public double getCoupon() {
        return coupon;
    }

    public void setCoupon(double coupon) {
        this.coupon = coupon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescribe() {
        return describe;
    }

    public void setDescribe(String describe) {
        this.describe = describe;
    }

    public String getAttribution() {
        return attribution;
    }

    public void setAttribution(String attribution) {
        this.attribution = attribution;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    /**
     * Maps codes 1, 2 and 4 to 9 to fixed labels. Code 5, for example, gives "考前串讲班". Any other
     * value, including 0 and 3, returns name, which can be null on an instance that parse did not
     * build.
     */
    public String getChnName(){
        String chndis = "";
        switch (coursetype) {
        case 1:
            chndis = "零基础通关班";
            break;
        case 2:
            chndis = "VIP签约取证班 ";
            break;
        case 4:
            chndis = "基础特训班";
            break;
        case 5:
            chndis = "考前串讲班";
            break;
        case 6:
            chndis = "无忧退费班";
            break;
        case 7:
            chndis = "直播课程";
            break;
        case 8:
            chndis = "考点精讲班";
            break;
        case 9:
            chndis = "习题精讲班";
            break;
        default:
            chndis = name;
        }
        return chndis;
    } 
}
