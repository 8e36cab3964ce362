package cn.selvenor.pc;

import cn.selvenor.domain.Course;
import cn.selvenor.question.BaseQuestionFragment;

/**
 * 课程选择页（我的课程）的基类
 * @描述 selectedCourse 记录在我的课程中选中（开始学习）的课程，
 * 回到主页时由 LeftMenuFragment 读取并设为当前课程，用完后置空
 */
public class OptionFragment extends BaseQuestionFragment {

	/** 在我的课程中选择的课程 */
	public static Course selectedCourse = null;

}
