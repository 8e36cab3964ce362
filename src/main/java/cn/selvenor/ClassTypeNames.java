/*
 * Maps a numeric class-type code to its display name through a fixed switch, so supporting a new
 * type means adding a case here.
 */
package cn.selvenor;

/**
 * 班型编号与名称的对应
 */
public class ClassTypeNames {

	/**
	 * 班型名称；未列出的编号（如 0、3）返回空串
	 */
	public static String getClassTypeName(int code) {
		switch (code) {
		case 1:
			return "零基础通关班";
		case 2:
			return "VIP签约取证班";
		case 4:
			return "基础特训班";
		case 5:
			return "考前串讲班";
		case 6:
			return "无忧退费班";
		case 7:
			return "直播课程";
		case 8:
			return "考点精讲班";
		case 9:
			return "习题精讲班";
		default:
			return "";
		}
	}
}
