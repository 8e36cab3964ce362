/*
 * Creates a ChoiceFragment with single set to true, so one tap selects and submits; all other
 * behaviour is inherited.
 */
package cn.selvenor.question;

import cn.selvenor.domain.Question;

/**
 * 判断题（enginemode 3）：两个选项（无选项文字时显示“正确/错误”），点选即作答，
 * 作答、锁定和显示对错与 ChoiceFragment 的单选相同。
 */
public class FillBlankFragment extends ChoiceFragment {

    public static FillBlankFragment newInstance(Question question, int index) {
        FillBlankFragment fragment = new FillBlankFragment();
        fragment.setArguments(buildArgs(question, index, true));
        return fragment;
    }
}
