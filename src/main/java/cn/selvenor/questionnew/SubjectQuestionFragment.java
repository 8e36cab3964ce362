/*
 * Shows one free-text question: a type label, the title, an optional stem, an answer box with a
 * submit button, and a child AnalysisFragment for the explanation. newInstance puts the question
 * in the arguments. onCreate reads it back and casts the host activity to QuestionActNew and the
 * parent to QuestionFragment. Submitting stores the typed text as the user answer, flags the
 * activity's data as changed, refreshes the explanation, notifies the activity and hides the
 * button. Typing again makes the button visible. shouldShowExplain sets the explanation's
 * visibility from the activity's study mode and whether the question is answered;
 * ensureExplainFragment creates that child on first use.
 */
package cn.selvenor.questionnew;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import util.LogUtil2;

import cn.selvenor.R;
import cn.selvenor.ExamTypeHelper;
import cn.selvenor.domain.QuestionNew;
import cn.selvenor.pic.HtmlTextRenderer;
import cn.selvenor.view.CustomToast;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.net.URLDecoder;
import java.util.List;

public class SubjectQuestionFragment extends BaseFragment {
    private QuestionActNew activity;
    private QuestionFragment parentFragment;
    private QuestionNew question;

    private EditText answerEdit;
    private TextView disableHint;
    private Button submitButton;
    private LinearLayout stemLayout;
    private AnalysisFragment explainFragment;



    /**
     * The question travels as a Serializable under the key "question", the same key onCreate
     * reads.
     */
    public static SubjectQuestionFragment newInstance(QuestionNew question) {
        SubjectQuestionFragment fragment = new SubjectQuestionFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("question", question);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on the fragment having been built by newInstance; otherwise the arguments lack
        // the question.
        question = (QuestionNew) getArguments().getSerializable("question");

        // The casts require a QuestionActNew host and a QuestionFragment parent, or a
        // ClassCastException is thrown.
        activity = (QuestionActNew)getActivity();
        parentFragment = (QuestionFragment) getParentFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_subject_questionnew, null);
        initViews(layout);
        return layout;
    }

    private void initViews(View layout) {
        // A type name such as "AB" becomes "(AB)".
        String quesTypeName = String.format("(%s)", question.getQuetypename());
        TextView quesTypeView = (TextView) layout.findViewById(R.id.question_type);
        quesTypeView.setText(quesTypeName);
        // Adds four &nbsp; per character of the type name, plus four more. A three-character name
        // gives 16 &nbsp; before the title.
        String addBlank="";
        for(int i=question.getQuetypename().length();i>0;i--)
            addBlank="&nbsp;&nbsp;&nbsp;&nbsp;"+addBlank;
        addBlank +="&nbsp;&nbsp;&nbsp;&nbsp;";
        TextView titleView = (TextView) layout.findViewById(R.id.question_title);
        try {
            // Renderer failures are caught and printed, so the rest of the view setup still runs.
            new HtmlTextRenderer(getActivity(),titleView,addBlank+question.getTitle(),false);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        // The stem is shown only for a top-level question: the stem must be non-empty and
        // parentqid empty.
        if (!TextUtils.isEmpty(question.getStem()) && TextUtils.isEmpty(question.getParentqid())) {
            stemLayout = (LinearLayout) layout.findViewById(R.id.lyt_stem);
            stemLayout.setVisibility(View.VISIBLE);
            try {
                new HtmlTextRenderer(getActivity(),(TextView) layout.findViewById(R.id.question_stem),question.getStem(),false);
            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        submitButton = (Button) layout.findViewById(R.id.submitbut);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSEventTraceEngine.onClickEventEnter(view, this);
                String answerText = answerEdit.getText().toString();
                // Whitespace-only input is rejected, but the stored answer below is the untrimmed
                // text.
                if (TextUtils.isEmpty(answerText.trim())) {
                    CustomToast.makeText(activity, "答案不能为空，请先输入答案再提交！",Toast.LENGTH_SHORT).show();
                    // The exit call is made before the early return, so the enter and exit trace
                    // calls stay paired.
                    NBSEventTraceEngine.onClickEventExit();
                    return;
                }
                // The answer is stored before refreshExplain and onAnswerSubmitted run, so both
                // see the new answer. The button is then hidden until textWatcher sees another
                // edit.
                question.setUseranswer(answerText);
                activity.setDataChanged(true);
                refreshExplain();
                activity.onAnswerSubmitted();
                submitButton.setVisibility(View.GONE);
                NBSEventTraceEngine.onClickEventExit();
            }
        });

        disableHint = (TextView)layout.findViewById(R.id.txt_answer_disable);
        answerEdit = (EditText) layout.findViewById(R.id.txt_answer);
        // The stored answer is URL-decoded as UTF-8; if decoding throws, for example on a null
        // answer, the box starts empty.
        String txtAnswer="";
        try{
            txtAnswer=URLDecoder.decode(question.getUseranswer(), "utf-8");
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        // When this returns true, the user cannot answer: the input row is hidden, the hint is
        // shown, and the decoded answer is not put in the box.
        if(ExamTypeHelper.isNotExcludedType(activity.learnType))
        {
            LogUtil2.logDebug("SubjectFragmentNew", "显示百分比 用户不可以作答！");
            answerEdit.setEnabled(false);
            layout.findViewById(R.id.linearLay_answer).setVisibility(View.GONE);
            disableHint.setVisibility(View.VISIBLE);
        }
        else
        {
            // The text is set before the watcher is attached, so prefilling does not reveal the
            // submit button.
            answerEdit.setText(txtAnswer);
            if(activity.studyMode == QuestionActNew.StudyMode.EnumStudyMode_Analysis)
            answerEdit.setEnabled(false);
            else
                answerEdit.addTextChangedListener(textWatcher);
        }
        // Sets the explanation's first visibility from shouldShowExplain.
        refreshExplain();
    }
    @Override
    public void toggleAnalysis() {
        ensureExplainFragment();
        if(explainFragment.isHidden())
        {
            getChildFragmentManager().beginTransaction().show(explainFragment).commitAllowingStateLoss();
            if (explainFragment.isAdded())
                explainFragment.refresh();
        }
        else
        {
            getChildFragmentManager().beginTransaction().hide(explainFragment).commitAllowingStateLoss();
        }
    }
    /**
     * Creates the child once with the question and learnType as arguments and adds it to
     * lyt_explain. An existing instance that is not added is added again.
     */
    private void ensureExplainFragment() {
        if (explainFragment==null) {
            Bundle args = new Bundle();
            args.putSerializable("question",question);
            args.putString("learnType", activity.learnType);
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            explainFragment= AnalysisFragment.newInstance(args);
            transaction.add(R.id.lyt_explain, explainFragment).commitAllowingStateLoss();
        } else if (!explainFragment.isAdded()) {
            getChildFragmentManager().beginTransaction().add(R.id.lyt_explain, explainFragment).commitAllowingStateLoss();
        }
    }

    /**
     * Unlike toggleAnalysis, this forces visibility to match shouldShowExplain.
     */
    public void refreshExplain() {
        ensureExplainFragment();
        if (shouldShowExplain()) {
            getChildFragmentManager().beginTransaction().show(explainFragment).commitAllowingStateLoss();
            if (explainFragment.isAdded())
                explainFragment.refresh();
        } else {
            getChildFragmentManager().beginTransaction().hide(explainFragment).commitAllowingStateLoss();
        }
    }
    /**
     * 解析模块是否需要显示，练习模式已作答时显示，考试模式下不显示，解析模式下显示。
     */
    public boolean shouldShowExplain() {
        boolean show = false;
        // For example, in Practice mode with isRight() "1" the explanation shows; with "0" it
        // stays hidden.
        if(activity.studyMode == QuestionActNew.StudyMode.EnumStudyMode_Practice) {
            //用户是否已作答此题
            show=!question.isRight().equals("0");
        } else {
            if(activity.studyMode == QuestionActNew.StudyMode.EnumStudyMode_Exam)
            show=false;
            else if(activity.studyMode == QuestionActNew.StudyMode.EnumStudyMode_Analysis)
            show=true;
        }
        // A study mode other than Practice, Exam or Analysis also yields false.
        return show;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards each result to every non-null child, such as the explanation fragment; the list
        // may hold null entries.
        List<Fragment> childFragments = getChildFragmentManager().getFragments();
        if (childFragments != null) {
            for(Fragment f:childFragments) {
                if (f != null)
                    f.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
    /**
     * Only afterTextChanged acts; it brings back the submit button that a submission hid.
     */
    private TextWatcher textWatcher=new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            if(submitButton.getVisibility()==View.GONE)
                submitButton.setVisibility(View.VISIBLE);
        }
    };
}
