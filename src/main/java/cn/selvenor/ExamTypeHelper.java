/*
 * Turns a learn-type string into the decisions the answering screens need: the unitid to send,
 * whether analysis shows right after each answer, and whether results are counted by accuracy or
 * by score. Types are compared as exact strings, so null or "05" matches none of the listed types.
 */
package cn.selvenor;

import android.text.TextUtils;

import cn.selvenor.domain.Unit;
import cn.selvenor.main.MainAct;

/**
 * 按学习类型（learnType）决定请求参数和答题方式
 */
public class ExamTypeHelper {

	/**
	 * 请求中的 unitid：类型 5 为 "-1"，17 为 "-3"，30（猜你会错）为 "-5"；
	 * 其他类型取当前章节，章节没有 id 时为 "-1"，没有章节（unit 为 null）时为 "-3"。
	 */
	public static String getUnitIdFor(String learnType, Unit unit) {
		if ("5".equals(learnType)) {
			return "-1";
		} else if ("17".equals(learnType)) {
			return "-3";
		} else if ("30".equals(learnType)) {
			return "-5";
		}
		if (unit != null) {
			// A unit whose id is 42 gives "42".
			return unit.getUnitid() != null ? "" + unit.getUnitid() : "-1";
		}
		return "-3";
	}

	/**
	 * true：答题后立即显示解析（练习模式）；false：考试模式。
	 * 智能刷题（31）按设置里的刷题模式决定。
	 */
	public static boolean isVisibleType(String learnType) {
		if (TextUtils.equals("31", learnType)) {
			// The setting is read at each call, so a change takes effect on the next call; any
			// mode other than 1 means exam mode.
			return MainAct.brushQuestionMode == 1;
		}
		return TextUtils.equals("2", learnType) || TextUtils.equals("7", learnType)
				|| TextUtils.equals("12", learnType) || TextUtils.equals("13", learnType)
				|| TextUtils.equals("15", learnType) || TextUtils.equals("16", learnType);
	}

	/**
	 * true：按正确率统计；false：模拟测试类（5、6），按得分统计，主观题可作答评分。
	 */
	public static boolean isNotExcludedType(String learnType) {
		return !TextUtils.equals("5", learnType) && !TextUtils.equals("6", learnType);
	}
}
