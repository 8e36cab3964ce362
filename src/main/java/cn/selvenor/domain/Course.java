/*
 * Holds one course with its purchase fields, and groups its packages by attribute so that the
 * user's package picks can be stored, listed and totalled. getCoursePackages builds two maps with
 * matching keys, "智能刷题" or "高清视频". map holds the display strings and coursePackages holds the
 * Classes objects, both in the same order. Selections live in mCheckedIds as positions into those
 * coursePackages lists, so getCoursePackages must run before any method that indexes
 * coursePackages. getSelectedCourse turns each attribute that has a pick into a clone tagged with
 * that key, and equality and hashing use courseId alone.
 */
package cn.selvenor.domain;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Course implements Serializable, Cloneable {
    private static final long serialVersionUID = 1932680242767624249L;
    /**
     * Numeric id that alone decides equals and hashCode; it is separate from the String id field.
     */
    private int courseId;
    private String id;                                //课程ID
    private String courseName;                        //课程名称
    private String ctname;                            //考试名称
    private String isyearsquestion;
    private String isvideo;
    private String courseType;
    private String endTime;                            //过期时间
    private String remainderTime;                    //剩余天数
    private String studyTime;                        //学习时间
    private String agreementId;                        //协议id
    private String curState;                        //状态
    private String buyType;                            //订单类型
    private String price;                            //课程价格
    private String categoryid;
    private String courseAttribute;                    //课程所属属性，高清视频，智能刷题
    private String token;
    private int type;
    /**
     * Flat package list read by getCoursePackages; it starts empty, and a null set here makes
     * getCoursePackages return null until the map is built.
     */
    private List<Classes> packages = new ArrayList<Classes>();
    /**
     * Built by getCoursePackages with the same keys and order as map, so a position picked from a
     * list of display strings indexes the matching Classes here.
     */
    private LinkedHashMap<String, List<Classes>> coursePackages;
    /**
     * Created lazily by putCheckedIds; every value is read as positions into the coursePackages
     * list for the same key.
     */
    private Map<String, long[]> mCheckedIds;        //选择的套餐id列表
    /**
     * Cache of display strings per key; once it is non-null, getCoursePackages returns it without
     * regrouping, so later changes to packages are not reflected.
     */
    private LinkedHashMap<String, List<String>> map;

    /**
     * Maps the buyType code to a label through a chain of TextUtils.equals tests; that helper
     * accepts null, so a null or unlisted code falls through to 未知的订单类型.
     */
    public String getBuyTypeName() {
        return TextUtils.equals(buyType, "buypackage") ? "购买套餐" : TextUtils.equals(buyType, "buytime") ? "购买学时" : TextUtils.equals(buyType, "changecourse") ? "更换课程" :
        		TextUtils.equals(buyType, "goldmember") ? "购买白金会员" : TextUtils.equals(buyType, "blackcard") ? "购买黑卡会员" : TextUtils.equals(buyType, "senior") ? "购买高级会员" :
                TextUtils.equals(buyType, "open") ? "购买课程" : TextUtils.equals(buyType, "update") ? "升级课程" : "未知的订单类型";
    }

    //转换课程包类型
    public static String getKey(String key) {
        // Only an exact "智能刷题" keeps its value, and anything else, null included, becomes "高清视频",
        // so every package lands under one of these two keys.
        return TextUtils.equals(key, "智能刷题") ? "智能刷题" : "高清视频";
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getCtname() {
        return ctname;
    }

    public void setCtname(String ctname) {
        this.ctname = ctname;
    }

    public String getIsyearsquestion() {
        return isyearsquestion;
    }

    public void setIsyearsquestion(String isyearsquestion) {
        this.isyearsquestion = isyearsquestion;
    }

    public String getIsvideo() {
        return isvideo;
    }

    public void setIsvideo(String isvideo) {
        this.isvideo = isvideo;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getAgreementId() {
        return agreementId;
    }

    public void setAgreementId(String agreementId) {
        this.agreementId = agreementId;
    }

    public String getCurState() {
        return curState;
    }

    public void setCurState(String curState) {
        this.curState = curState;
    }

    public String getStudyTime() {
        return studyTime;
    }

    public void setStudyTime(String studyTime) {
        this.studyTime = studyTime;
    }

    public int getCourseId() {
        return courseId;
    }

    public void setCourseId(int courseId) {
        this.courseId = courseId;
    }

    public String getCourseType() {
        // A null field reads as an empty string, so callers can compare or display it without a
        // null check; the stored field stays null.
        return null == courseType ? "" : courseType;
    }

    public void setCourseType(String courseType) {
        this.courseType = courseType;
    }

    public String getRemainderTime() {
        return remainderTime;
    }

    public void setRemainderTime(String remainderTime) {
        this.remainderTime = remainderTime;
    }

    public String getCourseName() {
        return courseName;
    }

    public void setCourseName(String courseName) {
        this.courseName = courseName;
    }

    public String getCourseTypeForChinese() {
        String name = "";

        // A course type never set gives an empty string. Otherwise courseType must hold a decimal
        // integer, or parseInt throws NumberFormatException. Codes not listed, such as 3, give an
        // empty string.
        if (TextUtils.isEmpty(courseType)) {
            return name;
        }
        // For example, courseType "5" parses to 5 and returns 考前串讲班, while " 5" with a space makes
        // parseInt throw.
        switch (Integer.parseInt(courseType)) {
            case 1:
                name = "零基础通关班";
                break;
            case 2:
                name = "VIP签约取证班";
                break;
            case 4:
                name = "基础特训班";
                break;
            case 5:
                name = "考前串讲班";
                break;
            case 6:
                name = "无忧退费班";
                break;
            case 7:
                name = "直播课程";
                break;
            case 8:
                name = "考点精讲班";
                break;
            case 9:
                name = "习题精讲班";
                break;
        }
        return name;
    }

    /**
     * Object.clone makes a shallow copy, so the copy shares packages, coursePackages, mCheckedIds
     * and map with this course, and a pick stored through either object is seen by both. Course
     * implements Cloneable, so super.clone does not throw here.
     */
    @Override
    public Course clone() {
        Course course = null;
        try {
            course = (Course) super.clone();
        } catch (CloneNotSupportedException e) {
        }
        return course;
    }

    public String getCategoryid() {
        return categoryid;
    }

    public void setCategoryid(String categoryid) {
        this.categoryid = categoryid;
    }

    public List<Classes> getPackages() {
        return packages;
    }

    public void setPackages(List<Classes> packages) {
        this.packages = packages;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Only courseId is compared, so a clone made by getSelectedCourse equals its source course.
     */
    @Override
    public boolean equals(Object o) {
        if (null == o || !(o instanceof Course))
            return false;
        return ((Course) o).courseId == this.courseId;
    }

    /**
     * Returns courseId itself, which keeps it consistent with equals.
     */
    @Override
    public int hashCode() {

        return courseId;
    }

    //返回购买的套餐列表数据
    public LinkedHashMap<String, List<String>> getCoursePackages() {
        // The first non-null result is returned on every later call.
        if (map != null)
            return map;

        if (getPackages() == null)
            return map;

        List<Classes> packages;
        // Both maps are created together so that their keys always match.
        map = new LinkedHashMap<String, List<String>>();
        coursePackages = new LinkedHashMap<String, List<Classes>>();

        // Each package goes into the list for its key, and both lists are created on the key's
        // first appearance; LinkedHashMap keeps keys in first-seen order.
        for (Classes classes : getPackages()) {
            String key = getKey(classes.getAttribution());
            List<String> title = null;

            if (map.containsKey(key)) {
                title = map.get(key);
                packages = coursePackages.get(key);
            } else {
                title = new ArrayList<String>();
                packages = new ArrayList<Classes>();
                map.put(key, title);
                coursePackages.put(key, packages);
            }

            packages.add(classes);
            // The text is the title and the price cast to int inside full-width brackets, so title
            // "A" with price 199.9 would read "A（￥199）", because the cast drops any fraction.
            title.add(String.format("%s（￥%s）", classes.getTitle(), (int) classes.getPrice()));
        }

        return map;
    }

    /**
     * Replaces the whole selection for a key with the given positions. The array is stored as
     * passed, so later writes to it change the selection. An empty or null array keeps the key,
     * but getSelectedCourse and the price methods skip it.
     */
    public void putCheckedIds(String key, long[] checkedIds) {
        if (null == mCheckedIds)
            mCheckedIds = new HashMap<String, long[]>();
            mCheckedIds.put(key, checkedIds);
    }

    /**
     * Records a single pick and replaces any earlier one for the key. It finds the package in the
     * key's coursePackages list by reference (==), so if classes is the third entry the key maps
     * to {2}. A package not in the list, or a key without a list, leaves the selection unchanged.
     * coursePackages must already be built.
     */
    public void putCheckedIds(String key, Classes classes) {
        if (null == mCheckedIds)
            mCheckedIds = new HashMap<String, long[]>();
        List<Classes> classesList = coursePackages.get(key);
        if (classesList != null) {
            int position = -1;
            for (int i = 0; i < classesList.size(); i++) {
                if (classesList.get(i) == classes) {
                    position = i;
                    break;
                }
            }
            long[] checkedIds = new long[]{(long) position};
            if (position != -1)
                mCheckedIds.put(key, checkedIds);
        }
    }

    public long[] getCheckedIds(String key) {
        // Returns an empty array only while nothing was ever stored; once mCheckedIds exists, a
        // key without a selection returns null.
        return (null == mCheckedIds ? new long[]{} : mCheckedIds.get(key));
    }

    public String getCourseAttribute() {
        return courseAttribute;
    }

    public void setCourseAttribute(String courseAttribute) {
        this.courseAttribute = courseAttribute;
    }

    //返回选择的课程列表
    public List<Course> getSelectedCourse() {
        // Gives one clone per key whose stored array is non-empty, with courseAttribute set to
        // that key, so picks under both keys give two entries. The clones share mCheckedIds, and
        // each reads its own key. HashMap iteration sets the order, which is not insertion order.
        List<Course> courses = new ArrayList<Course>();
        if (null != mCheckedIds) {
            Set<String> keys = mCheckedIds.keySet();
            for (String key : keys) {
                long[] ids = mCheckedIds.get(key);
                if (null == ids || ids.length == 0)
                    continue;

                Course course = this.clone();
                course.setCourseAttribute(key);
                courses.add(course);
            }
        }
        return courses;
    }

    //返回当前属性下选择的套餐列表
    public List<Classes> getSelectedPackageByType() {
        // Returns the Classes at each stored position under courseAttribute, in stored order; with
        // no attribute or no selection the list is empty.
        List<Classes> classes = new ArrayList<Classes>();
        if (!TextUtils.isEmpty(getCourseAttribute())) {
            if (null != mCheckedIds) {
                // When the current attribute has a selection, it needs an entry in coursePackages.
                long[] ids = mCheckedIds.get(getCourseAttribute());
                if (null != ids) {
                    for (long id : ids) {
                        classes.add(coursePackages.get(getCourseAttribute()).get((int) id));
                    }
                }
            }
        }
        return classes;
    }

    /**
     * Looks up by position, not id: it returns the entry at index id in the key's list, or null
     * when the maps are not built or the key has no list. id must lie in 0 to size-1, or List.get
     * throws.
     */
    public Classes getSelectedPackage(String key, int id) {
        Classes classes = null;
        if (coursePackages == null)
            return classes;

        List<Classes> classesList = coursePackages.get(key);
        if (classesList == null)
            return classes;

        return classesList.get(id);
    }

    //返回选择的套餐详细信息
    public Classes getSelectedPackage(int position) {
        // Indexes only the current attribute's selected packages, not all packages, and returns
        // null until coursePackages is built.
        Classes classes = null;
        if (coursePackages == null) {
            return classes;
        }

        List<Classes> classesList = getSelectedPackageByType();
        int count = null == classesList ? 0 : classesList.size();

        // --count turns the size into the last valid index: with size 2 it gives 1, so positions 0
        // and 1 pass and position 2 returns null.
        if (position <= --count) {
            classes = classesList.get(position);
        }
        return classes;
    }

    //返回选择的课程个数
    public int getSelectedCount() {
        // Counts the positions stored under the current courseAttribute only, and a null entry
        // counts as 0. putCheckedIds must have run at least once, because that is what creates
        // mCheckedIds.
        int count = 0;
        long[] ids = mCheckedIds.get(getCourseAttribute());
        if (null != ids) {
            count += ids.length;
        }
        return count;
    }

    //返回选择的课程总价
    public double getSelectedPrice() {
        // Sums the package prices at the stored positions under both keys, whatever
        // courseAttribute is. For example, {0} priced 100 under one key and {1} priced 50.5 under
        // the other total 150.5. Prices are not cast to int here, unlike in the display strings.
        double price = 0;

        if (null != mCheckedIds) {
            long[] ids = mCheckedIds.get("智能刷题");
            if (ids != null && ids.length > 0) {
                List<Classes> classes = coursePackages.get("智能刷题");
                for (long id : ids) {
                    price += classes.get((int) id).getPrice();
                }
            }
            ids = mCheckedIds.get("高清视频");
            if (ids != null && ids.length > 0) {
                List<Classes> classes = coursePackages.get("高清视频");
                for (long id : ids) {
                    price += classes.get((int) id).getPrice();
                }
            }
        }
        return price;
    }

    //返回选择的课程列名称列表
    public String getSelectedPackages() {
        // Builds "已选：" followed by "title(￥price)" for each pick, smart-practice first and HD
        // video second, comma-joined. For example, A at 99 and B at 200 give "已选：A(￥99),B(￥200)".
        // Returns null when mCheckedIds was never created or neither key has positions.
        StringBuilder builder = null;

        if (null != mCheckedIds) {
            long[] ids = mCheckedIds.get("智能刷题");
            builder = new StringBuilder();

            if (ids != null && ids.length > 0) {
                builder.append("已选：");
                List<Classes> classes = coursePackages.get("智能刷题");
                Classes clazz;

                for (long id : ids) {
                    clazz = classes.get((int) id);
                    builder.append(String.format("%s(￥%s)", clazz.getTitle(), (int) clazz.getPrice())).append(",");
                }
            }
            ids = mCheckedIds.get("高清视频");
            if (ids != null && ids.length > 0) {
                // The prefix is added here only when the first key appended nothing, so it appears
                // once.
                if (builder.length() == 0)
                    builder.append("已选：");

                List<Classes> classes = coursePackages.get("高清视频");
                Classes clazz;

                for (long id : ids) {
                    clazz = classes.get((int) id);
                    builder.append(String.format("%s(￥%s)", clazz.getTitle(), (int) clazz.getPrice())).append(",");
                }
            }
            // An empty builder means neither key had positions; otherwise the last character is
            // the trailing comma, and it is cut off.
            return builder.length() > 0 ? builder.substring(0, builder.length() - 1) : null;
        }
        return null;
    }

    public String getBuyType() {
        return buyType;
    }

    public void setBuyType(String buyType) {
        this.buyType = buyType;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

}
