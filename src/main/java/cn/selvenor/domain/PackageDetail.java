/*
 * Serializable holder for one package's course id, masterid, course type code, type title and
 * package title, set and read through plain accessors. coursetype and coursetypetitle are stored
 * side by side, and nothing here maps one to the other.
 */
package cn.selvenor.domain;

import java.io.Serializable;

/**
 * 课程服务（套餐）详细信息
 *
 */
public class PackageDetail implements Serializable {
    private static final long serialVersionUID = 6896098768083187269L;

    /**
     * int fields default to 0 when they are never set.
     */
    private int courseid;
    private int masterid;
    private int coursetype;
    private String title;
    private String coursetypetitle;

    public int getMasterid() {
        return masterid;
    }

    public void setMasterid(int masterid) {
        this.masterid = masterid;
    }

    public int getCourseid() {
        return courseid;
    }

    public void setCourseid(int courseid) {
        this.courseid = courseid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getCoursetype() {
        return coursetype;
    }

    public void setCoursetype(int coursetype) {
        this.coursetype = coursetype;
    }

    public String getCoursetypetitle() {
        return coursetypetitle;
    }

    public void setCoursetypetitle(String coursetypetitle) {
        this.coursetypetitle = coursetypetitle;
    }

}
