/*
 * Holds one test paper: fields read from JSON by the static parse method, plus a list of Question
 * objects whose answer state drives the counting methods. parse fills the fields, decodes the
 * fenzhi and tixingguize strings into maps, and turns each entry of the list array into a
 * Question. The count and accuracy methods rescan questionList on every call and compare each
 * question's isRight value with "0", "1" and "2", which their own comments treat as unanswered,
 * right and wrong. The score methods also pass the fenzhi map to the Question's score getters.
 */
package cn.selvenor.domain;

import android.text.TextUtils;

import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：卷子Bean
 */
public class TestPaper implements Serializable {

  private static final long serialVersionUID = 3434878607051416367L;

  private String answertimes;

  private String answernumber;

  private String total;

  private String learnAccuracy;

  private String currentaccuracy;

  private String learningtime;

  private int wastetime;

  /**
   * Raw branchlist array from the JSON, kept as given; null when the key is absent or not an
   * array.
   */
  private JSONArray branchlist;

  private int lastqid;

  /**
   * 课程名
   */
  private String coursename;
  /**
   * 小节名
   */
  private String unitname;
  /**
   * 该小节剩余多少题
   */
  private int remainder;
  /**
   * 该小节是否有限时答题
   */
  private int timing;
  /**
   * 完成答题时间
   */
  private int interval;


  /**
   * Filled from the key loadquestioninterval; 0 when missing.
   */
  private int loadQuestionInterval;

  /** 课程的标识 */
  private String tid;
  private String suff;
  private String kaoqi;

  /**
   * Keys q1 to q10 as built by parse; stays null unless the JSON had a non-empty fenzhi string.
   */
  private HashMap<String, String> fenzhi;
  /**
   * Keys case1 to caseN as built by parse; stays null unless the JSON had a non-empty tixingguize
   * string.
   */
  private HashMap<String, String> tixingguize;

  /**
   * The questionlist string split on '|'; stays null when that string was empty.
   */
  private String[] questionIds;

  private String paperId;

  private String ebookunitid;
  private String learnType;

  /**
   * Starts as an empty list, so parse and the counting methods can use it at once; those methods
   * iterate it with no null check, so it must not be replaced by null.
   */
  private List<Question> questionList = new ArrayList<Question>();

  public String getAnswertimes() {
    return answertimes;
  }

  public void setAnswertimes(String answertimes) {
    this.answertimes = answertimes;
  }

  public String getAnswernumber() {
    return answernumber;
  }

  public void setAnswernumber(String answernumber) {
    this.answernumber = answernumber;
  }

  public String getTotal() {
    return total;
  }

  public void setTotal(String total) {
    this.total = total;
  }

  public String getLearnAccuracy() {
    return learnAccuracy;
  }

  public void setLearnAccuracy(String learnAccuracy) {
    this.learnAccuracy = learnAccuracy;
  }

  public String getLearningtime() {
    return learningtime;
  }

  public void setLearningtime(String learningtime) {
    this.learningtime = learningtime;
  }

  public int getWastetime() {
    return wastetime;
  }

  public void setWastetime(int wastetime) {
    this.wastetime = wastetime;
  }

  public String getCurrentaccuracy() {
    return currentaccuracy;
  }

  public void setCurrentaccuracy(String currentaccuracy) {
    this.currentaccuracy = currentaccuracy;
  }

  public JSONArray getBranchlist() {
    return branchlist;
  }

  public void setBranchlist(JSONArray branchlist) {
    this.branchlist = branchlist;
  }

  public int getLastqid() {
    return lastqid;
  }

  public void setLastqid(int lastqid) {
    this.lastqid = lastqid;
  }

  public String getLearnType() {
    // Returns "" instead of null, so callers can compare or concatenate without checking; parse
    // never sets this field.
    return learnType == null ? "" : learnType;
  }

  public void setLearnType(String learnType) {
    this.learnType = learnType;
  }

  public String getCoursename() {
    return coursename;
  }

  public void setCoursename(String coursename) {
    this.coursename = coursename;
  }

  public String getUnitname() {
    return unitname;
  }

  public void setUnitname(String unitname) {
    this.unitname = unitname;
  }

  public int getRemainder() {
    return remainder;
  }

  public void setRemainder(int remainder) {
    this.remainder = remainder;
  }

  public int getTiming() {
    return timing;
  }

  public void setTiming(int timing) {
    this.timing = timing;
  }

  public int getInterval() {
    return interval;
  }

  public void setInterval(int interval) {
    this.interval = interval;
  }

  public int getLoadQuestionInterval() {
    return loadQuestionInterval;
  }

  public void setLoadQuestionInterval(int loadQuestionInterval) {
    this.loadQuestionInterval = loadQuestionInterval;
  }

  public String getTid() {
    return tid;
  }

  public void setTid(String tid) {
    this.tid = tid;
  }

  public String getSuff() {
    return suff;
  }

  public void setSuff(String suff) {
    this.suff = suff;
  }

  public String getKaoqi() {
    return kaoqi;
  }

  public void setKaoqi(String kaoqi) {
    this.kaoqi = kaoqi;
  }

  public HashMap<String, String> getFenzhi() {
    return fenzhi;
  }

  public void setFenzhi(HashMap<String, String> fenzhi) {
    this.fenzhi = fenzhi;
  }

  public void setTixingguize(HashMap<String, String> tixingguize) {
    this.tixingguize = tixingguize;
  }

  public HashMap<String, String> getTixingguize() {
    return tixingguize;
  }

  @Deprecated
  public String[] getQuestionIds() {
    return questionIds;
  }

  @Deprecated
  public void setQuestionIds(String[] questionIds) {
    this.questionIds = questionIds;
  }

  public void setPaperId(String paperId) {
    this.paperId = paperId;
  }

  public String getPaperId() {
    return paperId;
  }

  public List<Question> getQuestionList() {
    return questionList;
  }

  public void updateQuestionList(Question question) {
    if (questionList == null || question == null) {
      return;
    }
    String targetQId = question.getqId();
    for (Question entry : questionList) {
      if (targetQId.equals(entry.getqId())) {
        break;
      }
    }
  }

  public void setQuestionList(List<Question> questionList) {
    this.questionList = questionList;
  }

  public String getEbookunitid() {
    return ebookunitid;
  }

  public void setEbookunitid(String ebookunitid) {
    this.ebookunitid = ebookunitid;
  }

  /**
   * 是否都已经答题
   */
  public boolean isAllAnswerd() {
    // An empty list returns true, since no question is "0".
    for (Question q : questionList) {
      if ("0".equals(q.isRight())) {
        return false;
      }
    }
    return true;
  }

  /**
   * 获取已经答题状态数
   */
  public String getAnsewrNum() {
    // Counts every question whose state is not "0", so states other than "1" and "2", null
    // included, are also counted; this can differ from getAllTestNum.
    int num = 0;
    for (Question q : questionList) {
      if (!"0".equals(q.isRight())) {
        num++;
      }
    }
    return String.valueOf(num);
  }

  /**
   * 获取作答错误个数
   */
  public String getWrongNum() {
    int num = 0;
    for (Question q : questionList) {
      if ("2".equals(q.isRight())) {
        num++;
      }
    }
    return String.valueOf(num);
  }

  /**
   * 获取作答正确个数
   */
  public String getRightNum() {
    int num = 0;
    for (Question q : questionList) {
      if ("1".equals(q.isRight())) {
        num++;
      }
    }
    return String.valueOf(num);
  }

  /**
   * 获取作答状态数
   */
  public String getAllTestNum() {
    // Sum of getRightNum and getWrongNum, each of which rescans the list and is parsed back from
    // its string; 3 right and 2 wrong give "5".
    return String.valueOf((Integer.parseInt(getRightNum()) + Integer
        .parseInt(getWrongNum())));
  }

  /**
   * 计算正确率，保留两位小数
   */
  public String getAccuracyValue() {
    double wrong = 0;
    double right = 0;
    // Right questions add getScore(fenzhi) to right. Every other state, unanswered included, adds
    // getQuestionScore(fenzhi) to wrong, so unanswered questions lower the rate.
    for (Question question : questionList) {
      if ("1".equals(question.isRight())) {
        right += Double.valueOf(question.getScore(fenzhi));
      } else {
        wrong += Double.valueOf(question.getQuestionScore(fenzhi));
      }
    }
    String accuracy = "0";
    try {
      // Percentage of points earned: right 30 and wrong 10 give 3000/40 = 75.0. Rounding by
      // round(x*100)/100 turns 33.3333 into 3333/100 = "33.33", while 75.0 stays "75.0". With no
      // points at all, 0/0 is NaN in double math, Math.round(NaN) is 0, and the result is "0.0".
      double result = right * 100 / (wrong + right);
      String showValue = result + "";
      accuracy =
          String.valueOf((double) Math.round(Double
              .parseDouble(showValue)
              * (double) 100) / (double) 100);
    } catch (ArithmeticException e) {
    }
    return accuracy;
  }

  /**
   * 计算正确率
   */
  public String getAccuracy() {
    double wrong = 0;
    double right = 0;
    for (Question question : questionList) {
      if ("1".equals(question.isRight())) {
        right += Double.valueOf(question.getScore(fenzhi));
      } else {
        wrong += Double.valueOf(question.getQuestionScore(fenzhi));
      }
    }
    String accuracy = "0";
    try {
      double result = right * 100 / (wrong + right);
      String showValue = result + "";
      accuracy =
          String.valueOf((double) Math.round(Double
              .parseDouble(showValue)
              * (double) 100) / (double) 100);
    } catch (ArithmeticException e) {
    }
    // The same rounded value as getAccuracyValue with "%" appended, such as "75.0%".
    return accuracy + "%";
  }

  /**
   * 获取正确题目分数
   */
  public double getRightRecord() {
    double score = 0;
    for (Question question : questionList) {
      // Only state "1" adds, using getScore(fenzhi), the same figure that feeds right in the
      // accuracy methods.
      if ("1".equals(question.isRight())) {
        score += Double.valueOf(question.getScore(fenzhi));
      }
    }
    return score;
  }

  // build a paper from its JSON; '#' in fenzhi and tixingguize stands for '"'
  public static TestPaper parse(JSONObject json) throws JSONException {

    // Missing string keys become "" through optString and missing numbers become 0 through optInt,
    // so every string field read here is at least "".
    TestPaper testPaper = new TestPaper();
    testPaper.setAnswertimes(json.optString("answertimes"));
    testPaper.setAnswernumber(json.optString("answernumber"));
    testPaper.setTotal(json.optString("total"));
    // The JSON key accuracy goes into learnAccuracy; the computed accuracy methods do not use it.
    testPaper.setLearnAccuracy(json.optString("accuracy"));
    testPaper.setCurrentaccuracy(json.optString("currentaccuracy"));
    testPaper.setLearningtime(json.optString("learningtime"));
    testPaper.setCoursename(json.optString("coursename"));
    testPaper.setUnitname(json.optString("unitname"));
    testPaper.setRemainder(json.optInt("remainder"));
    testPaper.setTiming(json.optInt("timing"));
    testPaper.setWastetime(json.optInt("wastetime"));
    testPaper.setInterval(json.optInt("interval"));
    testPaper.setLoadQuestionInterval(json.optInt("loadquestioninterval"));
    testPaper.setTid(json.optString("tid"));
    testPaper.setSuff(json.optString("suff"));
    testPaper.setKaoqi(json.optString("kaoqi"));
    String fenzhi = json.optString("fenzhi");
    if (!TextUtils.isEmpty(fenzhi)) {
      // Each '#' is turned into '"' before parsing, so {#q1#:#2#} is read as {"q1":"2"}.
      JSONObject json2 = NBSJSONObjectInstrumentation.init(fenzhi.replaceAll("#", "\""));
      HashMap<String, String> fenzhiMap = new HashMap<String, String>();
      // Always stores exactly the keys q1 to q10: a missing key maps to "", and any other key in
      // the object is dropped.
      for (int i = 1; i <= 10; i++) {
        String fenzhiStr = json2.optString("q" + i);
        fenzhiMap.put("q" + i, fenzhiStr);
      }
      testPaper.setFenzhi(fenzhiMap);
    }

    String tixingguize = json.optString("tixingguize");
    if (!TextUtils.isEmpty(tixingguize)) {
      JSONObject json3 = NBSJSONObjectInstrumentation.init(tixingguize.replaceAll("#", "\""));
      HashMap<String, String> tixingguizeMap = new HashMap<String, String>();
      // Reads case1 up to caseN, where N is the number of keys in the object. With keys case1 and
      // case3 it stores case1 and case2, the latter as "", and case3 is lost.
      for (int i = 1; i <= json3.length(); i++) {
        String tixingStr = json3.optString("case" + i);
        tixingguizeMap.put("case" + i, tixingStr);
      }
      testPaper.setTixingguize(tixingguizeMap);
    }

    String questionIdStr = json.optString("questionlist");
    if (!TextUtils.isEmpty(questionIdStr)) {
      // split takes a regex, so the pipe is escaped; "11|12|13" gives three ids.
      testPaper.setQuestionIds(questionIdStr.split("\\|"));
    }
    testPaper.setPaperId(json.optString("paperid"));

    JSONArray cclist = json.optJSONArray("list");
    if (cclist != null) {
      testPaper.getQuestionList().clear();
      for (int j = 0; j < cclist.length(); j++) {
        JSONObject session = cclist.optJSONObject(j);
        Question question = new Question();
        question.setqId(session.optString("qid"));
        question.setAnswers(session.optString("answer"));
        question.setUseranswer(session.optString("useranswer"));
        String quetype = session.optString("quetype");
        String enginemode = session.optString("enginemode");
        // quetype and enginemode must be integer strings. A missing key yields "",
        // Integer.parseInt then throws NumberFormatException, and the whole parse ends there.
        int type = Integer.parseInt(quetype);
        question.setEnginemode(Integer.parseInt(enginemode));
        question.setType(type);
        question.setQuetypename(session.optString("quetypename"));
        testPaper.getQuestionList().add(question);
      }
    }

    // Stored as is; null when absent.
    JSONArray branchlist = json.optJSONArray("branchlist");
    testPaper.setBranchlist(branchlist);

    testPaper.setEbookunitid(json.optString("ebookunitid"));

    testPaper.setLastqid(json.optInt("lastqid"));
    return testPaper;
  }
}
