/*
 * Holds one node of a tree of points: string fields for the node, a list of child ExaminationPoint
 * objects, and a choosetrue flag. Instances are built empty and filled through setters, or filled
 * at once through the full constructor.
 */
package cn.selvenor.domain;

import java.util.ArrayList;
import java.util.List;

public class ExaminationPoint {

    private String kpid;
    private String intro;
    private String desc;
    private String content;
    private String del;
    private String sign;
    private String master;
    private String learningtimes;
    /**
     * Starts as an empty list, so a default-built point has no children rather than null; the full
     * constructor stores whatever list it gets, null included.
     */
    private List<ExaminationPoint> list = new ArrayList<ExaminationPoint>();
    /**
     * Starts false, and neither constructor sets it; only setChoosetrue changes it.
     */
    private boolean choosetrue = false;   //是否选择了

    /**
     * Leaves every string null and the child list empty, for setup through the setters.
     */
    public ExaminationPoint() {
    }

    /**
     * Sets every field except choosetrue, which stays false. The list is stored by reference, so
     * later changes to the caller's list show up here.
     */
    public ExaminationPoint(String kpid, String intro, String desc,
                            String content, String del, String sign, String master,
                            String learningtimes, List<ExaminationPoint> list) {
        super();
        this.kpid = kpid;
        this.intro = intro;
        this.desc = desc;
        this.content = content;
        this.del = del;
        this.sign = sign;
        this.master = master;
        this.learningtimes = learningtimes;
        this.list = list;
    }

    public boolean isChoosetrue() {
        return choosetrue;
    }

    public void setChoosetrue(boolean choosetrue) {
        this.choosetrue = choosetrue;
    }

    /**
     * Returns the live list, so adding to it changes this point's children directly.
     */
    public List<ExaminationPoint> getList() {
        return list;
    }

    public void setList(List<ExaminationPoint> list) {
        this.list = list;
    }

    public String getKpid() {
        return kpid;
    }

    public void setKpid(String kpid) {
        this.kpid = kpid;
    }

    public String getIntro() {
        return intro;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDel() {
        return del;
    }

    public void setDel(String del) {
        this.del = del;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getMaster() {
        return master;
    }

    public void setMaster(String master) {
        this.master = master;
    }

    public String getLearningtimes() {
        return learningtimes;
    }

    public void setLearningtimes(String learningtimes) {
        this.learningtimes = learningtimes;
    }
}
