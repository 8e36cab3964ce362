/*
 * Holds a question with its answers, options, scoring fields and a list of sub-questions, plus an
 * index into that list. When set, option text is split on a fixed delimiter, and option IDs and
 * list entries on a pipe. isRight compares the stored user answer with answer. getAnswerTxt and
 * getUserAnswerTxt decode %2c to commas, split the result into IDs and, depending on enginemode,
 * turn one or all of them into letters through StringUtil and optionIDs. The note and difficulty
 * getters return defaults when their fields are empty.
 */
package cn.selvenor.domain;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import util.StringUtil;

public class QuestionNew implements Serializable{

	private static final long serialVersionUID = -9110300841208007346L;
	private String qid;
	private String answer;
	private String useranswer;
	private int enginemode;//试题类型
	private int struct;
	private String statistics;
	private String explanation;
	private String knowcontent;
	private String title;
	private String unitId;
	private String qGuid;
	private String stem;
	private String collectstate;
	private String notecontent;
	private String Qwastetime;
	private String extent;//试题难度;
	private String thisType;//试题出题依据(如：省份,书本等)
	private String pageCode;//试题的唯一编号
	private String option[];//试题选项
	private String quetypename;
	private int isright;
	private double score;
	private String parentqid;
	private String videocode;
	private double fenzhi;
	private String zhishidian;
	private boolean hasLoadDetail = false;
	/**
	 * Starts at 0, the first entry of subquestionList; nothing in this class moves or bounds it.
	 */
	private int curSubQuestionIndex = 0;

    private String[] optionList;//服务器返回值
    private String[] optionIDs;//对应的选项ID

	/** 套题里对应的小题 */	
	private List<QuestionNew> subquestionList = new ArrayList<QuestionNew>();
	public String getQid() {
		return qid;
	}
	public void setQid(String qid) {
		this.qid = qid;
	}
	public String getAnswer() {
		return answer;
	}
	public void setAnswer(String answer) {
		this.answer = answer;
	}
	public String getUseranswer() {
		return useranswer;
	}
	public void setUseranswer(String useranswer) {
		this.useranswer = useranswer;
	}
	public int getEnginemode() {
		return enginemode;
	}
	public void setEnginemode(int enginemode) {
		this.enginemode = enginemode;
	}
	public int getStruct() {
		return struct;
	}
	public void setStruct(int struct) {
		this.struct = struct;
	}
	public String getQuetypename() {
		return quetypename;
	}
	public void setQuetypename(String quetypename) {
		this.quetypename = quetypename;
	}
	public int getIsright() {
		return isright;
	}
	public void setIsright(int isright) {
		this.isright = isright;
	}
	public double getScore() {
		return score;
	}
	public void setScore(double score) {
		this.score = score;
	}
	public String getParentqid() {
		return parentqid;
	}
	public void setParentqid(String parentqid) {
		this.parentqid = parentqid;
	}
	public String getQwastetime() {
		return Qwastetime;
	}
	public void setQwastetime(String qwastetime) {
		Qwastetime = qwastetime;
	}
	public String getCollectstate() {
		return collectstate;
	}
	public void setCollectstate(String collectstate) {
		this.collectstate = collectstate;
	}
	public double getFenzhi() {
		return fenzhi;
	}
	public void setFenzhi(double fenzhi) {
		this.fenzhi = fenzhi;
	}
	/**
	 * Falls back to 暂无数据 when the note is null or empty, as getExtent falls back to "0".
	 */
	public String getNotecontent() {
		return TextUtils.isEmpty(notecontent)?"暂无数据":notecontent;
	}
	public void setNotecontent(String notecontent) {
		this.notecontent = notecontent;
	}

	public String getStatistics() {
		return statistics;
	}
	public void setStatistics(String statistics) {
		this.statistics = statistics;
	}
	public String getZhishidian() {
		return zhishidian;
	}
	public void setZhishidian(String zhishidian) {
		this.zhishidian = zhishidian;
	}
	public String getKnowcontent() {
		return knowcontent;
	}
	public void setKnowcontent(String knowcontent) {
		this.knowcontent = knowcontent;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getUnitId() {
		return unitId;
	}
	public void setUnitId(String unitId) {
		this.unitId = unitId;
	}
	public String getqGuid() {
		return qGuid;
	}
	public void setqGuid(String qGuid) {
		this.qGuid = qGuid;
	}
	public String getStem() {
		return stem;
	}
	public void setStem(String stem) {
		this.stem = stem;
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
	public String[] getOption() {
		return option;
	}
	/**
	 * Splits on the fixed delimiter pattern, while setOptionIDs and setOptionList split on a
	 * single pipe; in all three, String.split drops trailing empty pieces.
	 */
	public void setOption(String option) {
		this.option = option.split("\\|b\\#k\\*w\\|");
	}
	public String[] getOptionIDs() {
		return optionIDs;
	}
	public void setOptionIDs(String optionids) {
		this.optionIDs = optionids.split("\\|");
	}
	public String[] getOptionList() {
		return optionList;
	}
	public void setOptionList(String optionlist) {
		this.optionList = optionlist.split("\\|");
	}
	
	public String getVideocode() {
		return videocode;
	}
	public void setVideocode(String videocode) {
		this.videocode = videocode;
	}

	public boolean isHasLoadDetail() {
		return hasLoadDetail;
	}
	public void setHasLoadDetail(boolean hasLoadDetail) {
		this.hasLoadDetail = hasLoadDetail;
	}
	public int getCurSubQuestionIndex() {
		return curSubQuestionIndex;
	}
	public void setCurSubQuestionIndex(int curSubQuestionIndex) {
		this.curSubQuestionIndex = curSubQuestionIndex;
	}
	public List<QuestionNew> getSubquestionList() {
		return subquestionList;
	}
	public void setSubquestionList(List<QuestionNew> subquestionList) {
		this.subquestionList = subquestionList;
	}
	
	/**
	 * Changes no field: returns the argument with each lowercase %2c replaced by a comma. Both
	 * answer-text methods call it before splitting.
	 */
	public String setUseranswerString(String useranswer){
		return useranswer.replaceAll("%2c", ",");
	}
	
	public List<String> getExplanations() {
		return StringUtil.extractImageUrls(explanation);
	}
	
	/**
	 * Compares useranswer and answer as stored, with no %2c decoding, so a%2cb against a,b yields
	 * "2". "0" means unanswered and "1" means an exact match.
	 */
	public String isRight() {
		if(TextUtils.isEmpty(useranswer))
			return "0";
		else {
			return useranswer.equals(answer) ? "1":"2";
		}
	}
	
	/**
	 * 获取用户选择的答案的选项文本
	 * @return
	 */
	public String getUserAnswerTxt() {
		String option = "";
		String answer = "";
		// Modes 1 and 3 convert only the first comma-separated ID, mode 2 converts every ID and
		// joins the letters with commas, mode 4 returns the raw user answer, and any other mode
		// returns an empty string.
		switch (enginemode) {
		case 1:
		case 3:
			option = setUseranswerString(this.useranswer).split(",")[0];//若包含多个，只取第一个
			answer = (StringUtil.indexToLetter(StringUtil.indexOfString(option, optionIDs)));
			break;
		case 2:
			boolean isNeedDot = false;
			// The decoded answer is split again on every pass. For useranswer a%2cb the loop runs
			// twice and yields two letters with one comma between them, provided both conversions
			// are non-empty.
			for (int i = 0; i < setUseranswerString(useranswer).split(",").length; i++) {
				if(isNeedDot && answer.length()>0 && !answer.endsWith(","))
					answer +=",";
				answer += StringUtil.indexToLetter(StringUtil.indexOfString(setUseranswerString(useranswer).split(",")[i], optionIDs));
				isNeedDot = true;
			}
			break;
		case 4:
			answer = useranswer;
			break;

		default:
			break;
		}
		return answer;
	}
	
	/**
	 * 获取正确答案的选项文本
	 * @return
	 */
	public String getAnswerTxt() {
		String option = "";
		String answer = "";
		switch (enginemode) {
		case 1:
		case 3:
			// The correct answer goes through the same %2c decoding and splitting as the user
			// answer, so both texts are built from comma-separated IDs in the same way.
			option = setUseranswerString(this.answer).split(",")[0];//若包含多个，只取第一个
			answer = (StringUtil.indexToLetter(StringUtil.indexOfString(option, optionIDs)));
			break;
		case 2:

			boolean isNeedDot = false;
			// There is no placeholder here: if every ID converts to an empty string the result is
			// empty, as it is for any unlisted mode.
			for (int i = 0; i < setUseranswerString(this.answer).split(",").length; i++) {
				if(isNeedDot && answer.length()>0 && !answer.endsWith(","))
					answer +=",";
				answer += StringUtil.indexToLetter(StringUtil.indexOfString(setUseranswerString(this.answer).split(",")[i], optionIDs));
				isNeedDot = true;
			}
			break;
		case 4:
			answer = this.answer;
			break;

		default:
			break;
		}
		return answer;
	}
}
