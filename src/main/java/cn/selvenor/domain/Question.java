/*
 * Models one question with its stem, options, correct and user answers, score and child questions,
 * and turns the server's raw strings into display values. Options arrive as delimited strings that
 * setOption(String), setOptionID and setOptionList split. Answers are comma-separated option IDs
 * whose commas may arrive as %2c and are restored by setUseranswerString. isRight compares the
 * decoded user answer with answers, and getScore builds on isRight together with a per-type map
 * keyed "q"+type. getAnswerTxt and getUserAnswerTxt branch on enginemode and look IDs up in
 * optionIDs through StringUtil.
 */
package cn.selvenor.domain;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import util.StringUtil;

public class Question implements Serializable, Cloneable {
	private static final long serialVersionUID = 7133003294049669638L;
	private int type = 3;// 题型（与服务器交互所用格式）
	private String stem;// 题干
	private String title;// 题目
	private String extent;// 试题难度;
	private String thisType;// 试题出题依据(如：省份,书本等)
	private String pageCode;// 试题的唯一编号
	private String explanation;// 试题的解析
	private String option[];// 试题选项
	private String answers;// 试题答案
	private String useranswer;// 用户回答的答案
	private String noteContent;// 试题笔记内容
	private String qId;// 试题Id
	private String collectState;// 是否收藏
	private String qGuid;// 历次求模拟中试题的唯一编号
	private String Qwastetime;// 做本题的时间
	private String score;//单题得分
	private String statistics;//试题统计信息
  
	private List<Question> branchque;//子题
	
	private String[] optionList;//服务器返回值
	private String[] optionIDs;//对应的选项ID

	private int enginemode;// 题型（与app界面呈现所用格式）
	private String knowcontent;//正确率/知识点，服务器返回的数据
	private String zhishidian;
	
	private String videocode; //视频唯一编码
	private String unitId;

	private String quetypename;//试题的题型名称
	
	private boolean hasLoadDetail = false; // 是否有加载试题详情

	/**
	 * The getters for quetypename and unitId substitute an empty string for null, and those for
	 * extent and noteContent substitute "0" or 暂无数据 for null or empty, so callers never get null
	 * from these four.
	 */
	public String getQuetypename() {
		return quetypename!=null?quetypename:"";
	}

	public void setQuetypename(String quetypename) {
		this.quetypename = quetypename;
	}

	public int getEnginemode() {
		return enginemode;
	}

	public void setEnginemode(int enginemode) {
		this.enginemode = enginemode;
	}

	public String getVideocode() {
		return videocode;
	}

	public void setVideocode(String videocode) {
		this.videocode = videocode;
	}

	public String getKnowcontent() {
		return knowcontent;
	}

	public String[] getOptionList() {
		return optionList;
	}

	public void setKnowcontent(String knowcontent) {
		this.knowcontent = knowcontent;
	}

	public String getQwastetime() {
		return Qwastetime;
	}

	public void setQwastetime(String qwastetime) {
		Qwastetime = qwastetime;
	}

	public String getStatistics() {
		return statistics;
	}

	public void setStatistics(String statistics) {
		this.statistics = statistics;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public String getqGuid() {
		return qGuid;
	}

	public void setqGuid(String qGuid) {
		this.qGuid = qGuid;
	} 

	public String getCollectState() {
		return collectState;
	}

	public void setCollectState(String collectState) {
		this.collectState = collectState;
	}

	/**
	 * Stores the array as given; the setOption(String) overload splits one delimited string
	 * instead.
	 */
	public void setOption(String[] option) {
		this.option = option;
	}

	public String getUnitId() {
		return unitId==null?"":unitId;
	}

	public void setUnitId(String unitId) {
		this.unitId = unitId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getStem() {
		return stem;
	}

	public void setStem(String stem) {
		this.stem = stem;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getExtent() {
		return TextUtils.isEmpty(extent)?"0":extent;
	}

	public void setExtent(String extent) {
		this.extent = extent;
	}

	public String getThisType() {
		return thisType;
	}

	public void setThisType(String thisType) {
		this.thisType = thisType;
	}

	public String getPageCode() {
		return pageCode;
	}

	public void setPageCode(String pageCode) {
		this.pageCode = pageCode;
	}

	public String getExplanation() {
		return explanation;
	}

	public void setExplanation(String explanation) {
		this.explanation = explanation;
	}
	
	public List<String> getExplanations() {
		return StringUtil.extractImageUrls(explanation);
	}
	
	public String getNoImgExplanation() {
		// Removes every <img src=...> tag the regex matches and keeps the surrounding text;
		// getExplanations hands the same field to StringUtil.extractImageUrls.
		String noimgExplanation = explanation.replaceAll("<img src=[\"\\']{1}(.[^\\<\\(\\)]*?)[\"\\']{1}[^\\<]*\\/?\\>", "");	
		return noimgExplanation;
	}
	public String[] getOption() {
		return option;
	}

	public void setOption(String option) {
		// Splits the raw option text on a fixed delimiter pattern; String.split drops trailing
		// empty pieces, so a delimiter at the very end adds no blank option.
		this.option = option.split("\\|b\\#k\\*w\\|");
	}

	public String getAnswers() {
		return answers;
	}

	public void setAnswers(String answers) {
		this.answers = answers;
	}

	/**
	 * Object.clone makes a shallow copy, so the option arrays and the branchque list are shared
	 * with the original and changes to them show in both. Because the class implements Cloneable,
	 * super.clone does not throw here; the catch branch would return this rather than a copy.
	 */
	@Override
	public Question clone() {
		Question o;
        try {
            o = (Question) super.clone();
        }
        catch (CloneNotSupportedException e) {
            e.printStackTrace();
            o = this;
        }
        return o;
	}

	public String getUseranswer() {
		return useranswer;
	}

	public void setUseranswer(String useranswer) {
		this.useranswer = useranswer;
	}

	public String getNoteContent() {
		return TextUtils.isEmpty(noteContent)?"暂无数据":noteContent;
	}

	public void setNoteContent(String noteContent) {
		this.noteContent = noteContent;
	}

	public String getqId() {
		return qId;
	}

	public void setqId(String qId) {
		this.qId = qId;
	}
	
	public List<Question> getBranchque() {
		return branchque;
	}

	public void setBranchque(List<Question> branchque) {
		this.branchque = branchque;
	}

	public boolean isHasLoadDetail() {
		return hasLoadDetail;
	}

	public void setHasLoadDetail(boolean hasLoadDetail) {
		this.hasLoadDetail = hasLoadDetail;
	}

	/**
	 * Returns "0" when there is no user answer, "1" when the decoded user answer equals answers
	 * exactly, else "2". For useranswer a%2cb and answers a,b the result is "1"; b,a against a,b
	 * gives "2", since the strings are compared, not sets of IDs.
	 */
	public String isRight() {
		if(TextUtils.isEmpty(useranswer))
			return "0";
		else {
			return setUseranswerString(useranswer).equals(answers) ? "1":"2";
		}
	}

	/**
	 * optionIDs is the array that both answer-text methods search when they turn an ID into a
	 * letter.
	 */
	public void setOptionID(String optionids) {
		this.optionIDs = optionids.split("\\|");
	}
	
	public void setOptionList(String optionlist) {
		this.optionList = optionlist.split("\\|");
	}
	
	public String[] getOptionIDs() { 
		return optionIDs;
	}

	/**
	 * Returns the per-type value stored in rightMap under "q"+type only when the answer is
	 * correct; otherwise falls back to the stored score, or "0". With type 3, rightMap {q3=2} and
	 * isRight "1", the result is "2".
	 */
	public String getScore(HashMap<String, String> rightMap) {
		if("1".equals(isRight())&&!TextUtils.isEmpty(rightMap.get("q"+type))){
			return rightMap.get("q"+type);
		}
		return TextUtils.isEmpty(score)?"0":score;
	}

	/**
	 * Same key lookup as getScore but regardless of correctness; a type without an entry gives
	 * "0".
	 */
	public String getQuestionScore(HashMap<String, String> rightMap) {
		if(!TextUtils.isEmpty(rightMap.get("q"+type))){
			return rightMap.get("q"+type);
		}
		return "0";
	}

	public String getNoImgStem() {
		String noimgStem = stem.replaceAll("<img src=[\"\\']{1}(.[^\\<\\(\\)]*?)[\"\\']{1}[^\\<]*\\/?\\>", "");	
		return noimgStem;
	}
	
	public List<String> getImgStem() {
		return StringUtil.extractImageUrls(stem);
	}
	
	public String getNoImgTitle() {
		String noimgTitle = title.replaceAll("<img src=[\"\\']{1}(.[^\\<\\(\\)]*?)[\"\\']{1}[^\\<]*\\/?\\>", "");	
		return noimgTitle;
	}
	
	public List<String> getImgTitle() {
		return StringUtil.extractImageUrls(title);
	}
	
	/**
	 * 获取正确答案的选项文本
	 * @return
	 */
	public String getAnswerTxt() {
		String option = "";
		String answer = "";
		// Modes 1 and 3 show one letter, mode 2 a comma-joined list, mode 4 the stored answers
		// text, and any other mode 无.
		switch (enginemode) {
		case 1:
		case 3:
			option = answers.split(",")[0];//若包含多个，只取第一个
			answer = (StringUtil.indexToLetter(StringUtil.indexOfString(option, optionIDs)));
			break;
		case 2:
			String[] opitons = answers.split(",");
			boolean isNeedDot = false;
			for (int i = 0; i < opitons.length; i++) {
				// A comma is added only after a non-empty piece, so a piece that converts to an
				// empty string leaves no leading or doubled comma.
				if(isNeedDot && answer.length()>0 && !answer.endsWith(","))
					answer +=",";
				answer += StringUtil.indexToLetter(StringUtil.indexOfString(opitons[i], optionIDs));
				isNeedDot = true;
			}
			
			if(TextUtils.isEmpty(answer))
				answer = "无";
			break;
		case 4:
			answer = answers;
			break;

		default:
			answer = "无";
			break;
		}
		return answer;
	}
	
	/**
	 * 获取用户选择的答案的选项文本
	 * @return
	 */
	public String getUserAnswerTxt() {
		String option = "";
		String answer = "";
		// The user answer is %2c-decoded before splitting. Mode 0 is handled like mode 2, and an
		// unknown mode returns an empty string rather than 无.
		switch (enginemode) {
		
		case 0:
		case 2:
			boolean isNeedDot = false;
			option = setUseranswerString(useranswer);
			for (int i = 0; i < option.split(",").length; i++) {
				if(isNeedDot && answer.length()>0 && !answer.endsWith(","))
					answer +=",";
				answer += StringUtil.indexToLetter(StringUtil.indexOfString(setUseranswerString(useranswer).split(",")[i], optionIDs));
				isNeedDot = true;
			}
			break;
			
		case 1:
		case 3:
			option = setUseranswerString(useranswer).split(",")[0];//若包含多个，只取第一个
			answer = (StringUtil.indexToLetter(StringUtil.indexOfString(option, optionIDs)));
			break;
		case 4:
			answer = useranswer;
			break;
		default:
			break;
		}
		return answer;
	}
	
	public String getZhishidian() {
		return zhishidian;
	}

	public void setZhishidian(String zhishidian) {
		this.zhishidian = zhishidian;
	}
	
	/**
	 * Changes no field: returns the argument with every lowercase %2c replaced by a comma, so
	 * a%2cb becomes a,b.
	 */
	public String setUseranswerString(String useranswer){
		return useranswer.replaceAll("%2c", ",");
	}
}
