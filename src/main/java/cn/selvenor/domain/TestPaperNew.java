/*
 * Holds one exam or practice paper, with its timing and identity fields and a two-level tree of
 * questions, and derives views over that tree. parse builds the tree from a JSON object.
 * Stand-alone questions and composite (struct 2) containers go at the top level, and child
 * questions go into their parent's subquestion list. The other methods walk the tree and read the
 * isright code of each counted question (1 right, 2 wrong, 3 subjective). From it they sum
 * subjective scores, count answered questions, collect subjective questions or build a paper of
 * wrong answers.
 */
package cn.selvenor.domain;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestPaperNew implements Serializable {
	private static final long serialVersionUID = 6319358774887554096L;
	private String coursename;	//课程名称
	private String unitname;	// 章节名称
	private String currentaccuracy;//当前正确率
	private long remainder;		//剩余考试时间
	private long timing;		// 需要交卷的时间
	private long wastetime;		//已用考试时间
	private long interval;		 //保存考试进度时间间隔
	private long loadquestioninterval;	//加载题目时间间隔
	private String tid;					//练习id
	private String suff;
	private String kaoqi;			//考期名称
	private String paperid;		//试卷ID
	private String state;		//试卷状态
	private String handintime;	//交卷时间
	private int lastqid;		//上次做的题目的qid
	private String learnType;
	
	/**
	 * After parse this holds only top-level items; a question with a parent sits in that parent's
	 * subquestion list. The getter returns this list itself, so parse and getWrongQuestionPaper
	 * add to it directly.
	 */
	private List<QuestionNew> questionList = new ArrayList<QuestionNew>();	//试卷中的试题
	
	public String getCoursename() {
		return coursename;
	}
	public void setCoursename(String coursename) {
		this.coursename = coursename;
	}
	public long getInterval() {
		return interval;
	}
	public void setInterval(long interval) {
		this.interval = interval;
	}
	public String getKaoqi() {
		return kaoqi;
	}
	public void setKaoqi(String kaoqi) {
		this.kaoqi = kaoqi;
	}
	public long getLoadquestioninterval() {
		return loadquestioninterval;
	}
	public void setLoadquestioninterval(long loadquestioninterval) {
		this.loadquestioninterval = loadquestioninterval;
	}
	public String getPaperid() {
		return paperid;
	}
	public void setPaperid(String paperid) {
		this.paperid = paperid;
	}
	public long getRemainder() {
		return remainder;
	}
	public void setRemainder(long remainder) {
		this.remainder = remainder;
	}
	public String getSuff() {
		return suff;
	}
	public void setSuff(String suff) {
		this.suff = suff;
	}
	public String getTid() {
		return tid;
	}
	public void setTid(String tid) {
		this.tid = tid;
	}
	public long getTiming() {
		return timing;
	}
	public void setTiming(long timing) {
		this.timing = timing;
	}
	public String getUnitname() {
		return unitname;
	}
	public void setUnitname(String unitname) {
		this.unitname = unitname;
	}
	public long getWastetime() {
		return wastetime;
	}
	public void setWastetime(long wastetime) {
		this.wastetime = wastetime;
	}
	public String getHandintime() {
		return handintime;
	}
	public void setHandintime(String handintime) {
		this.handintime = handintime;
	}
	public String getCurrentaccuracy() {
		return currentaccuracy;
	}
	public void setCurrentaccuracy(String currentaccuracy) {
		this.currentaccuracy = currentaccuracy;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public int getLastqid() {
		return lastqid;
	}
	public void setLastqid(int lastqid) {
		this.lastqid = lastqid;
	}
	public String getLearnType() {
		return learnType;
	}
	public void setLearnType(String learnType) {
		this.learnType = learnType;
	}
	public List<QuestionNew> getQuestionList() {
		return questionList;
	}
	public void setQuestionList(List<QuestionNew> questionList) {
		this.questionList = questionList;
	}

	/**
	 * 通过题目数据结构获取当前已经做过的主观题分数和
	 */
	public double getStudyedSubjectScore() {
		// For a composite, only its subquestions count, each by isright 3 alone, while a top-level
		// question also needs enginemode 4. Example: a composite with subquestions scored 5
		// (isright 3) and 3 (isright 1), plus a question with enginemode 4, isright 3 and score
		// 10, gives 5 + 10 = 15.
		double studyedSubjectScore = 0f;
		for(QuestionNew question : getQuestionList()){
			if(question.getStruct() == 2){ // 综合题
				for(QuestionNew question1 : question.getSubquestionList()){
					if(question1.getIsright()  == 3){
						// A score absent from the JSON is parsed as 0, so it adds nothing to the
						// sum.
						studyedSubjectScore += question1.getScore();
					}
				}
			}else{
				if(question.getEnginemode() == 4 && question.getIsright() == 3){
					studyedSubjectScore += question.getScore();
				}
			}
		}
		return studyedSubjectScore;
	}
	
	/**
	 * 获取此试卷裏的错题试卷
	 */
	public TestPaperNew getWrongQuestionPaper(){
		// Copies every paper field except learnType, which stays null, and starts with an empty
		// question list.
		TestPaperNew tpn = new TestPaperNew();
		tpn.setCoursename(getCoursename());
		tpn.setUnitname(getUnitname());
		tpn.setRemainder(getRemainder());
		tpn.setTiming(getTiming());
		tpn.setWastetime(getWastetime());
		tpn.setInterval(getInterval());
		tpn.setLoadquestioninterval(getLoadquestioninterval());
		tpn.setTid(getTid());
		tpn.setSuff(getSuff());
		tpn.setKaoqi(getKaoqi());
		tpn.setPaperid(getPaperid());
		tpn.setCurrentaccuracy(getCurrentaccuracy());
		tpn.setState(getState());
		tpn.setHandintime(getHandintime());
		tpn.setLastqid(getLastqid());
		
		for(QuestionNew question : getQuestionList()){
			if(question.getStruct() == 2){ // 综合题
				// A fresh container keeps the composite's identity but none of its subquestions,
				// so the original composite is not changed.
				QuestionNew tempQuestion = new QuestionNew();
				tempQuestion.setQid(question.getQid());
				tempQuestion.setEnginemode(question.getEnginemode());
				tempQuestion.setStruct(question.getStruct());
				tempQuestion.setQuetypename(question.getQuetypename());
				for(QuestionNew question1 : question.getSubquestionList()){
					if(question1.getIsright()  == 2){ // 错题
						tempQuestion.getSubquestionList().add(question1);
					}
				}
				// A composite with no wrong subquestions is left out instead of being added empty.
				if(tempQuestion.getSubquestionList().size()>0){
					tpn.getQuestionList().add(tempQuestion);
				}
			}else{
				if(question.getIsright() == 2){
					// The same QuestionNew object is added, not a copy, so edits to it show in
					// both papers; wrong subquestions are shared the same way.
					tpn.getQuestionList().add(question);
				}
			}
		}
			
		return tpn;
	}
	
	// isright: 1 正确, 2 错误, 3 主观题
	public Map<String,Integer> getStudyedStatus(){
		// totalnum is the sum of the other three counts, and an isright value other than 1, 2 or 3
		// is not counted. Example: one right question plus a composite with one wrong and one
		// subjective subquestion gives totalnum 3, rightnum 1, wrongnum 1, subjectednum 1.
		Map<String,Integer> studyedStatusMap = new HashMap<String,Integer>();
		int wrongQuestionCount = 0;
		int rightQuestionCount = 0;
		int subjectedQuestionCount = 0;
		int studyedQuestionCount = 0;
		
		for(QuestionNew question : getQuestionList()){
			// A composite is not counted itself; each of its subquestions counts as one question.
			if(question.getStruct() == 2){
				for(QuestionNew question1 : question.getSubquestionList()){
					if(question1.getIsright()  == 3){
						subjectedQuestionCount ++;
						studyedQuestionCount ++;
					}else if(question1.getIsright() == 1){
						rightQuestionCount ++ ;
						studyedQuestionCount ++;
					}else if(question1.getIsright() == 2){
						wrongQuestionCount ++;
						studyedQuestionCount ++;
					}
				}
			}else{
				if(question.getIsright() == 3){
					subjectedQuestionCount ++;
					studyedQuestionCount ++;
				}else if(question.getIsright() == 1){
					rightQuestionCount ++ ;
					studyedQuestionCount ++;
				}else if(question.getIsright() == 2){
					wrongQuestionCount ++;
					studyedQuestionCount ++;
				}
			}
		}
		
		studyedStatusMap.put("totalnum", studyedQuestionCount);
		studyedStatusMap.put("rightnum", rightQuestionCount);
		studyedStatusMap.put("wrongnum", wrongQuestionCount);
		studyedStatusMap.put("subjectednum", subjectedQuestionCount);

		return studyedStatusMap;
	}
	
	/**
	 * Unlike getStudyedSubjectScore, this also checks enginemode 4 on subquestions, and it filters
	 * on isRight() not equalling the string "0" instead of on isright 3.
	 */
	public List<QuestionNew> getStudyedSubjectQuestions(){
		List<QuestionNew> studyedSubjectQuestionList = new ArrayList<QuestionNew>();

		for(QuestionNew question : getQuestionList()){
			if(question.getStruct() == 2){
				for(QuestionNew question1 : question.getSubquestionList()){
					if(question1.getEnginemode() == 4){
						if(!"0".equals(question1.isRight())){
							studyedSubjectQuestionList.add(question1); 
						}
					}
				}
			}else{
				if(question.getEnginemode() == 4){
					if(!"0".equals(question.isRight())){
						studyedSubjectQuestionList.add(question); 
					}
				}
			}
		}
	
		return studyedSubjectQuestionList;
	}
	
	public static TestPaperNew parse(JSONObject jsonObject) throws JSONException {
		// optInt gives 0 when errcode is absent, so only an explicit nonzero errcode makes parse
		// return null, which callers must handle.
		if (jsonObject.optInt("errcode") != 0) {
			return null;
		}

		TestPaperNew testpaper = new TestPaperNew();
		// optString and optLong give an empty string or 0 for missing keys, so absent fields do
		// not throw here.
		testpaper.setCoursename(jsonObject.optString("coursename"));
		testpaper.setUnitname(jsonObject.optString("unitname"));
		testpaper.setRemainder(jsonObject.optLong("remainder"));
		testpaper.setTiming(jsonObject.optLong("timing"));
		testpaper.setWastetime(jsonObject.optLong("wastetime"));
		testpaper.setInterval(jsonObject.optLong("interval"));
		testpaper.setLoadquestioninterval(jsonObject.optLong("loadquestioninterval"));
		testpaper.setTid(jsonObject.optString("tid"));
		testpaper.setSuff(jsonObject.optString("suff"));
		testpaper.setKaoqi(jsonObject.optString("kaoqi"));
		testpaper.setPaperid(jsonObject.optString("paperid"));
		testpaper.setCurrentaccuracy(jsonObject.optString("currentaccuracy"));
		testpaper.setState(jsonObject.optString("state"));
		testpaper.setHandintime(jsonObject.optString("handintime"));
		testpaper.setLastqid(jsonObject.optInt("lastqid"));
		
		JSONArray array = jsonObject.optJSONArray("list");
		// Without a list array the paper keeps an empty question list.
		if (array != null) {
			List<QuestionNew> childQuestions = new ArrayList<QuestionNew>();
			testpaper.getQuestionList().clear();
			for(int i = 0; i < array.length(); i ++){
				JSONObject questionJson = array.optJSONObject(i);
				QuestionNew question = new QuestionNew();
				question.setAnswer(questionJson.optString("answer"));
				question.setEnginemode(questionJson.optInt("enginemode"));
				question.setStruct(questionJson.optInt("struct"));
				question.setIsright(questionJson.optInt("isright"));
				question.setScore(questionJson.optDouble("score", 0));
				question.setParentqid(questionJson.optString("parentqid"));
				question.setQid(questionJson.optString("qid"));
				question.setQuetypename(questionJson.optString("quetypename"));
				question.setUseranswer(questionJson.optString("useranswer"));
				
				// Each struct 2 entry is wrapped in a new container that carries its qid,
				// enginemode, struct and type name. The entry itself becomes the container's first
				// subquestion, with its parentqid set to its own qid.
				if(question.getStruct() == 2){
					QuestionNew tempQuestion = new QuestionNew();
					tempQuestion.setQid(question.getQid());
					tempQuestion.setEnginemode(question.getEnginemode());
					tempQuestion.setStruct(question.getStruct());
					tempQuestion.setQuetypename(question.getQuetypename());
					question.setParentqid(question.getQid());
					tempQuestion.getSubquestionList().add(question);
					testpaper.getQuestionList().add(tempQuestion);
				}else{
					// A missing parentqid reads as an empty string, so that question is top-level;
					// the others wait in childQuestions for the second pass.
					if(TextUtils.isEmpty(question.getParentqid())){
						testpaper.getQuestionList().add(question);
					}else {
						childQuestions.add(question);
					}
				}
			}
			// 子题挂到对应的父题下
			for(int i = 0; i < childQuestions.size(); i ++){
				QuestionNew subQuestion = childQuestions.get(i);
				// Children are attached only after every entry is read, so a child may come before
				// its parent in the array. Each child goes to the first top-level item whose qid
				// matches, which can be a struct 2 container, and a child with no match is
				// dropped. Example: entries A (no parent) and B (parentqid A), in either order,
				// leave A with subquestion B.
				for(QuestionNew parentQuestion : testpaper.getQuestionList()){
					if(subQuestion.getParentqid().equals(parentQuestion.getQid())){
						parentQuestion.getSubquestionList().add(subQuestion);
						break;
					}
				}
			}
		}
		
		return testpaper;
	}
}
