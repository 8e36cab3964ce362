/*
 * Factory that puts the question under "question", the key SingleChoiceFragment reads; no index or
 * learnType is added.
 */
package cn.selvenor.questionnew;

import android.os.Bundle;

import cn.selvenor.domain.QuestionNew;

/**
 * 组合题中的单选子题：与单选题相同的视图与作答。
 */
public class OptionFragment extends SingleChoiceFragment {

    public static OptionFragment newInstance(QuestionNew q) {
        OptionFragment fragment = new OptionFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("question", q);
        fragment.setArguments(bundle);
        return fragment;
    }
}
