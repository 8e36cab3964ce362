/*
 * Reuses OptionFragment's argument keys, branch pages, timing and submission unchanged; only the
 * factory differs, creating this subclass instead.
 */
package cn.selvenor.question;

import cn.selvenor.domain.Question;

/**
 * 阅读理解/案例题（type 10，答题页）：材料（题目、情形）下面每个支题一页，逐页作答。
 * 作答、翻页和计时与 OptionFragment 相同，因此同样在支题未翻到最后一页时挡住选题页。
 */
public class ReadingFragment extends OptionFragment {

    public static ReadingFragment newInstance(Question question, int index) {
        ReadingFragment fragment = new ReadingFragment();
        fragment.setArguments(buildArgs(question, index));
        return fragment;
    }
}
