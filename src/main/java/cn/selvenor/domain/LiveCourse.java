/*
 * Describes one live session: times, title, remark, the three stream-location parts and chat-room
 * fields, all as strings. parseJson fills an instance from JSON through Gson, and getLiveAddress
 * joins the aly_ parts into a path ending in .flv.
 */
package cn.selvenor.domain;

import com.google.gson.Gson;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;

import java.io.Serializable;

public class LiveCourse implements Serializable {

    private static final long serialVersionUID = -8540544931008641682L;

    private String starttime;
    private String endtime;
    private String title;
    private String remark;
    private String aly_domain;
    private String aly_appname;
    private String aly_streamname;
    private String date;
    private String chatroomid;
    private String chatroomtitle;
    private String channelnumber;

    /**
     * Makes a new Gson per call; the JSON keys must match the field names, underscores included
     * (such as aly_domain), for the fields to be filled.
     */
    public static LiveCourse parseJson(String json) {
        Gson gson = new Gson();
        LiveCourse liveCourse = (LiveCourse) NBSGsonInstrumentation.fromJson(gson, json, LiveCourse.class);
        return liveCourse;
    }

    public String getAly_domain() {
        return aly_domain;
    }

    public void setAly_domain(String aly_domain) {
        this.aly_domain = aly_domain;
    }

    public String getAly_appname() {
        return aly_appname;
    }

    public void setAly_appname(String aly_appname) {
        this.aly_appname = aly_appname;
    }

    public String getAly_streamname() {
        return aly_streamname;
    }

    public void setAly_streamname(String aly_streamname) {
        this.aly_streamname = aly_streamname;
    }

    public String getChatroomid() {
        return chatroomid;
    }

    public void setChatroomid(String chatroomid) {
        this.chatroomid = chatroomid;
    }

    public String getChatroomtitle() {
        return chatroomtitle;
    }

    public void setChatroomtitle(String chatroomtitle) {
        this.chatroomtitle = chatroomtitle;
    }

    public String getLiveAddress() {

        // Joins domain, app name and stream name with slashes and adds .flv, so "d", "app" and
        // "s1" give "d/app/s1.flv". Nothing is added before aly_domain, and a null part is joined
        // as the text "null".
        return aly_domain + "/" + aly_appname + "/" + aly_streamname + ".flv";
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

    public String getChannelnumber() {
        return channelnumber;
    }

    public void setChannelnumber(String channelnumber) {
        this.channelnumber = channelnumber;
    }

}
