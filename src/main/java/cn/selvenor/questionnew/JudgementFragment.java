/*
 * Shows a judgement question as a type label, an HTML title and one lettered, clickable row per
 * option, with a child AnalysisFragment placed in lyt_explain. The question arrives serialized
 * through the newInstance arguments and is read in onCreate, along with the host QuestionActNew
 * that supplies the study mode and learnType. A click selects a single option, saves its ID as the
 * user's answer, marks the activity's data as changed, refreshes the analysis and calls
 * onAnswerSubmitted. The analysis shows according to the study mode and, in practice mode, the
 * question's isRight value; while it shows, option clicks are ignored. onActivityResult forwards
 * results to every child fragment.
 */
package cn.selvenor.questionnew;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import util.DensityUtil;
import util.LogUtil2;

import cn.selvenor.R;
import cn.selvenor.domain.QuestionNew;
import cn.selvenor.pic.HtmlTextRenderer;

import java.util.ArrayList;
import java.util.List;

/*
*   判断题型视图
* */
public class JudgementFragment extends BaseQuestionFragment implements View.OnClickListener {
    private QuestionActNew activity;
    private QuestionFragment parentFragment;

    private QuestionNew question;

    private ViewGroup optionRoot;

    private ArrayList<ViewGroup> optionViews;

    private AnalysisFragment analysisFragment;

    public static JudgementFragment newInstance(QuestionNew question) {
        JudgementFragment fragment = new JudgementFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("question", question);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the arguments set by newInstance; the host activity must be a QuestionActNew for
        // the cast that follows.
        question = (QuestionNew) getArguments().getSerializable("question");
        activity = (QuestionActNew) getActivity();
        parentFragment = (QuestionFragment) getParentFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_judgement_question, null);
        initViews(rootView);
        return rootView;
    }

    private void initViews(View rootView) {
        // 题型
        String type = String.format("(%s)", question.getQuetypename());
        ((TextView) rootView.findViewById(R.id.question_type)).setText(type);

        // 题目内容
        String placeHolder = "";
        // Four &nbsp; per character of the type name, plus four more, blank the start of the title
        // to fit the type label. A 3-character name gives 16 &nbsp;.
        int length = question.getQuetypename().length();
        while (length-- > 0) {
            placeHolder = "&nbsp;&nbsp;&nbsp;&nbsp;" + placeHolder;
        }
        placeHolder += "&nbsp;&nbsp;&nbsp;&nbsp;";
        TextView tv_title = (TextView) rootView.findViewById(R.id.question_title);
        try {
            // The placeholder is put before the title so that the title's first line clears the
            // type label; a rendering error is printed and swallowed.
            new HtmlTextRenderer(getActivity(), tv_title, placeHolder + question.getTitle(), false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        optionRoot = (ViewGroup) rootView.findViewById(R.id.question_option_root);

        // The option count comes from the option IDs, so getOption() must hold at least as many
        // entries, or the text lookup below goes out of bounds.
        int optionLength = question.getOptionIDs().length;

        optionViews = new ArrayList<>();

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        String userAnswer = question.getUseranswer();

        for (int i = 0; i < optionLength; i++) {
            View optionView = inflater.inflate(R.layout.sub_question_option, null);
            TextView tv_tab = (TextView) optionView.findViewById(R.id.question_option_tab);
            TextView tv_txt = (TextView) optionView.findViewById(R.id.question_option_txt);

            // Letters come from code points counted up from 65, so i = 0 gives "A" and i = 1 gives
            // "B".
            tv_tab.setText(Html.fromHtml(String.valueOf(Character.toChars(i + 65))));

            try {
                new HtmlTextRenderer(getActivity(), tv_txt, question.getOption()[i], true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            ViewGroup option = (ViewGroup) optionView.findViewById(R.id.question_option);
            String optionID = question.getOptionIDs()[i];
            // The tag keeps the option ID, and saveAnswer reads it back from the selected row.
            option.setTag(optionID);
            // Restores a stored answer by exact string match against this option's ID; only the
            // letter tab is marked selected here.
            if (TextUtils.equals(userAnswer, optionID)) {
                tv_tab.setSelected(true);
            }
            option.setOnClickListener(this);
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The 15 dp side margins and the 20 dp
            // top margin are converted to pixels for the current screen.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.leftMargin = DensityUtil.dip2px(getActivity(), 15.0F);
            params.rightMargin = DensityUtil.dip2px(getActivity(), 15.0F);
            params.topMargin = DensityUtil.dip2px(getActivity(), 20.0F);
            optionRoot.addView(optionView, params);

            optionViews.add(option);
        }
        // Adds the analysis child once, and shows it or hides it according to the current mode and
        // answer state.
        refreshAnalysis();
    }

    @Override
    public void onClick(View v) {
        // While the analysis shows, the answer is locked.
        if (shouldShowAnalysis()) {// 用户不可以作答
            LogUtil2.logDebug("JudgementFragmentNew", "isNeedShowAnalysis true 用户不可以作答！");
            return;
        }

        // Clearing every row first keeps a single option selected, which is what saveAnswer relies
        // on.
        clearSelection();
        ViewGroup option = (ViewGroup) v;
        option.setSelected(true);
        option.getChildAt(0).setSelected(true);

        // The answer is written into the question before refreshAnalysis and onAnswerSubmitted
        // run.
        saveAnswer();
        activity.setDataChanged(true);
        refreshAnalysis();
        activity.onAnswerSubmitted();
    }

    @Override
    public void toggleAnalysis() {
        // Unlike refreshAnalysis, this flips visibility whatever the study mode is.
        ensureAnalysisAdded();
        if (analysisFragment.isHidden()) {
            getChildFragmentManager().beginTransaction().show(analysisFragment).commitAllowingStateLoss();
            // A commit is carried out later, so an analysis fragment added just now may not be
            // attached yet; refreshContent is skipped in that case.
            if (analysisFragment.isAdded()) {
                analysisFragment.refreshContent();
            }
        } else {
            getChildFragmentManager().beginTransaction().hide(analysisFragment).commitAllowingStateLoss();
        }
    }

    private void ensureAnalysisAdded() {
        // The analysis fragment is created once, from the question and the activity's learnType,
        // and is added again if it has been detached. Both commits tolerate state loss.
        if (analysisFragment == null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("question", question);
            bundle.putString("learnType", activity.learnType);
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            analysisFragment = AnalysisFragment.newInstance(bundle);
            transaction.add(R.id.lyt_explain, analysisFragment).commitAllowingStateLoss();
        } else if (!analysisFragment.isAdded()) {
            getChildFragmentManager().beginTransaction().add(R.id.lyt_explain, analysisFragment).commitAllowingStateLoss();
        }
    }

    public void refreshAnalysis() {
        ensureAnalysisAdded();
        if (shouldShowAnalysis()) {
            getChildFragmentManager().beginTransaction().show(analysisFragment).commitAllowingStateLoss();
            if (analysisFragment.isAdded()) {
                analysisFragment.refreshContent();
            }
        } else {
            getChildFragmentManager().beginTransaction().hide(analysisFragment).commitAllowingStateLoss();
        }
    }

    /**
     * Any study mode other than the three checked here returns false. In practice mode, isRight()
     * must not return null.
     */
    public boolean shouldShowAnalysis() {
        boolean show = false;
        // 考试模式 - 不会显示答案解析
        // 练习模式 - isRight 不为 "0" 时显示
        // 解析模式 - 总是显示
        if (activity.studyMode == QuestionActNew.StudyMode.EnumStudyMode_Practice) {
            if(!question.isRight().equals("0")){
                show = true;
            }
        } else if (activity.studyMode == QuestionActNew.StudyMode.EnumStudyMode_Exam) {// 考试模式 不显示
            show = false;
        } else if (activity.studyMode == QuestionActNew.StudyMode.EnumStudyMode_Analysis) {// 解析模式 显示
            show = true;
        }
        return show;
    }


    /**
     * Resets both each row container and its first child, the two views that onClick marks as
     * selected.
     */
    private void clearSelection() {
        for (ViewGroup option : optionViews) {
            option.setSelected(false);
            option.getChildAt(0).setSelected(false);
        }
    }

    /**
     * Takes the tag of the first selected row, or an empty string if no row is selected.
     */
    private void saveAnswer() {
        String answer = "";
        for (int i = 0; i < optionViews.size(); i++) {
            if (optionViews.get(i).isSelected()) {
                answer = (String) optionViews.get(i).getTag();
                break;
            }
        }
        question.setUseranswer(answer);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // getFragments() may return null and may contain null entries, so both cases are skipped.
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }
}
