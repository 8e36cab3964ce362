/*
 * Serializable value object for one course entry: course id and name, a remark, a current state,
 * an add time and advice. All are stored as strings through plain getters and setters with no
 * checks or conversion, so each value reaches callers exactly as it was set.
 */
package cn.selvenor.domain;

import java.io.Serializable;

public class RestudyCourse implements Serializable{

  /**
   * Fixed version id for Java serialization of this class.
   */
  private static final long serialVersionUID = -723000528650583282L;

  private String courseid;
  private String coursename;
  private String remark;
  private String curstate;
  private String addtime;
  private String advise;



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

  public String getRemark() {
    return remark;
  }

  public void setRemark(String remark) {
    this.remark = remark;
  }

  public String getCurstate() {
    return curstate;
  }

  public void setCurstate(String curstate) {
    this.curstate = curstate;
  }

  public String getAddtime() {
    return addtime;
  }

  public void setAddtime(String addtime) {
    this.addtime = addtime;
  }

  public String getAdvise() {
    return advise;
  }

  public void setAdvise(String advise) {
    this.advise = advise;
  }
}
