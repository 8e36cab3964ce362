/*
 * Shows a subjective question with a text box, restoring any earlier answer. On submit, the
 * trimmed text and the whole seconds since the view was created are stored in the question. They
 * are then sent to QuestionAct with the question's index. In explain mode under a
 * QuestionFragment, a submitted answer locks the box, hides the button and updates the parent's
 * explanation. Outside explain mode the answer stays editable and can be sent again.
 */
package cn.selvenor.question;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import cn.selvenor.R;
import cn.selvenor.domain.Question;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

/**
 * 主观题（enginemode 4，答题页）：题目、情形和答案输入框。提交后答案文字记入试题并交给
 * QuestionAct 上传（评分在交卷时由 ScoreSubjectAct 自评）；边做边看解析模式下提交后不能再改，
 * 并展开解析（含参考答案）。
 */
public class SubjectiveFragment extends BaseQuestionFragment implements View.OnClickListener {

    private Question question;
    private int index;
    private QuestionAct activity;
    private QuestionFragment parent;

    private EditText answerEdit;
    private View submitButton;
    /**
     * Set once in onCreateView and never reset, so a resubmission records the time since the view
     * was created, not since the last submit.
     */
    private long startTime;

    public static SubjectiveFragment newInstance(Question question, int index) {
        SubjectiveFragment fragment = new SubjectiveFragment();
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
        index = getArguments().getInt("index");
        // Unchecked cast: the host must be a QuestionAct.
        activity = (QuestionAct) getActivity();
        Fragment fragment = getParentFragment();
        if (fragment instanceof QuestionFragment) {
            parent = (QuestionFragment) fragment;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_question_subjective, null);
        ChoiceFragment.showTitle(getActivity(), v, question);
        answerEdit = (EditText) v.findViewById(R.id.subjective_answer_edit);
        submitButton = v.findViewById(R.id.btn_submit_answer);
        submitButton.setOnClickListener(this);
        if (!TextUtils.isEmpty(question.getUseranswer())) {
            answerEdit.setText(question.getUseranswer());
        }
        // A question already answered opens locked when in explain mode.
        if (isLocked()) {
            lock();
        }
        startTime = System.currentTimeMillis();
        return v;
    }

    private boolean isLocked() {
        // Needs a QuestionFragment parent in explain mode and a non-empty stored answer.
        return parent != null && parent.isExplainMode() && !TextUtils.isEmpty(question.getUseranswer());
    }

    private void lock() {
        answerEdit.setEnabled(false);
        submitButton.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        NBSEventTraceEngine.onClickEventEnter(v, this);
        if (v.getId() == R.id.btn_submit_answer && !isLocked()) {
            // Trimmed, so whitespace-only input counts as empty and shows the alert.
            String answer = answerEdit.getText().toString().trim();
            if (TextUtils.isEmpty(answer)) {
                showAlert("请输入您的答案");
            } else {
                hideKeyboard();
                submitAnswer(answer);
            }
        }
        NBSEventTraceEngine.onClickEventExit();
    }

    private void submitAnswer(String answer) {
        // Whole seconds, truncated: 65.4 s records as 65.
        int useTime = (int) ((System.currentTimeMillis() - startTime) / 1000);
        question.setUseranswer(answer);
        question.setQwastetime(String.valueOf(useTime));
        boolean right = "1".equals(question.isRight());
        boolean explainMode = parent != null && parent.isExplainMode();
        activity.submitAnswer(answer, index, useTime, right, explainMode);
        // explainMode is true only with a non-null parent, so the parent calls below are reached
        // only when one exists.
        if (explainMode) {
            lock();
            parent.updateExplainQuestion(question);
            parent.showExplainScrollOption();
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(answerEdit.getWindowToken(), 0);
        }
    }
}
