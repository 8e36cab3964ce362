/*
 * Shows a choice question read-only in the solution view: onCreate reads the question from the
 * arguments, and onCreateView builds it with ChoiceFragment's helpers on the same layout the
 * answer page uses.
 */
package cn.selvenor.question;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.selvenor.R;
import cn.selvenor.domain.Question;

import java.util.List;

/**
 * 选择题解析（SolutionFragment，enginemode 1/2/3）：题型、题目、情形和选项，只读；
 * 正确选项标绿，选错的选项标红。
 */
public class ChoiceQuestionFragment extends BaseQuestionFragment {

    private Question question;

    public static ChoiceQuestionFragment newInstance(Question question, int index) {
        ChoiceQuestionFragment fragment = new ChoiceQuestionFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("question", question);
        bundle.putInt("index", index);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        question = (Question) getArguments().getSerializable("question");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_question_choice, null);
        ChoiceFragment.showTitle(getActivity(), v, question);
        // A null listener leaves the rows without click handling; markResult then colours the
        // correct and the wrongly chosen options and makes the rows unclickable.
        List<View> rows = ChoiceFragment.addOptions(getActivity(), (ViewGroup) v.findViewById(R.id.question_option_root), question, null);
        ChoiceFragment.markResult(rows, question);
        // The shared layout includes a confirm button, which is hidden here because nothing can be
        // submitted.
        v.findViewById(R.id.btn_submit_answer).setVisibility(View.GONE);
        return v;
    }
}
