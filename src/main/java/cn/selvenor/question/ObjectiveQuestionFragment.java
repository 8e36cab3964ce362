/*
 * Shows a subjective question read-only in the solution view. onCreateView reuses the answer
 * layout and hides its editor and submit button. It shows the user's answer as plain text, and the
 * reference answer as rendered markup when that is not blank.
 */
package cn.selvenor.question;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.selvenor.R;
import cn.selvenor.domain.Question;

/**
 * 主观题解析（SolutionFragment，enginemode 4）：题型、题目、情形，您的答案和参考答案。
 */
public class ObjectiveQuestionFragment extends BaseQuestionFragment {

    private Question question;

    public static ObjectiveQuestionFragment newInstance(Question question, int index) {
        ObjectiveQuestionFragment fragment = new ObjectiveQuestionFragment();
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
        View v = inflater.inflate(R.layout.fragment_question_subjective, null);
        ChoiceFragment.showTitle(getActivity(), v, question);
        v.findViewById(R.id.subjective_answer_edit).setVisibility(View.GONE);
        v.findViewById(R.id.btn_submit_answer).setVisibility(View.GONE);

        TextView userAnswerView = (TextView) v.findViewById(R.id.lbl_user_answer);
        userAnswerView.setVisibility(View.VISIBLE);
        // An empty answer shows a not-answered message instead of an empty label.
        if (TextUtils.isEmpty(question.getUseranswer())) {
            userAnswerView.setText("您未回答这道题");
        } else {
            userAnswerView.setText("您的答案：" + question.getUseranswer());
        }

        TextView referenceView = (TextView) v.findViewById(R.id.lbl_reference_answer);
        // A blank or "null" reference answer leaves the view as the layout defines it; otherwise
        // the view is shown and the answer is rendered with a prefix.
        if (!ChoiceFragment.isBlank(question.getAnswers())) {
            referenceView.setVisibility(View.VISIBLE);
            ChoiceFragment.renderHtml(getActivity(), referenceView, "参考答案：" + question.getAnswers(), false);
        }
        return v;
    }
}
