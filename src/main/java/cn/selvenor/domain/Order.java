/*
 * Holds one order: creation time, state code and label, ids, several amounts and the courses it
 * contains. getStatename derives a label from the state code when none was supplied and writes it
 * back, so later calls return the stored text.
 */
package cn.selvenor.domain;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Order implements Serializable{
    private static final long serialVersionUID = -3671914679620877211L;

    private String createtime;        //创建时间
    private String statename;         //状态字符串
    private String orderguid;
    private String orderid;
    private String hint;
    /**
     * Codes 0, 1 and 2 have built-in labels in getStatename; any other code depends on statename
     * having been set.
     */
    private int state;           //状态
    /**
     * price, totalprice, amountdue and couponprice are stored as given, and nothing here derives
     * one from another.
     */
    private double price;           //价格
    private double totalprice;
    private double amountdue;
    private double couponprice;
    private int bkgold;
    /**
     * Starts empty; Course equality is by courseId, so contains or remove on this list match by
     * that id.
     */
    private List<Course> courselist = new ArrayList<Course>();

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public String getStatename() {
        String stateText = "";
        // A null or empty statename starts the fallback: state 2, for example, gives 未完成等待支付 and
        // stores it.
        if (TextUtils.isEmpty(statename)) {
            switch (state) {
                case 0:
                    stateText = "未完成";
                    break;

                case 1:
                    stateText = "成功";
                    break;

                case 2:
                    stateText = "未完成等待支付";
                    break;

                // For other codes statename is null or empty here, so that same value is stored
                // and returned.
                default:
                    stateText = statename;
                    break;
            }
            setStatename(stateText);
            return stateText;
        }
        return statename;
    }

    public void setStatename(String statename) {
        this.statename = statename;
    }

    public String getOrderguid() {
        return orderguid;
    }

    public void setOrderguid(String orderguid) {
        this.orderguid = orderguid;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getOrderid() {
        return orderid;
    }

    public void setOrderid(String orderid) {
        this.orderid = orderid;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public double getTotalprice() {
        return totalprice;
    }

    public void setTotalprice(double totalprice) {
        this.totalprice = totalprice;
    }

    public double getAmountdue() {
        return amountdue;
    }

    public void setAmountdue(double amountdue) {
        this.amountdue = amountdue;
    }

    public double getCouponprice() {
        return couponprice;
    }

    public void setCouponprice(double couponprice) {
        this.couponprice = couponprice;
    }

    public int getBkgold() {
        return bkgold;
    }

    public void setBkgold(int bkgold) {
        this.bkgold = bkgold;
    }

    public List<Course> getCourselist() {
        return courselist;
    }

    public void setCourselist(List<Course> courselist) {
        this.courselist = courselist;
    }

}
