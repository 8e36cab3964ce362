/*
 * Shows a multiple-choice question: a type label, an HTML title, optional material, lettered
 * options that toggle on click, a submit button, and a child AnalysisFragment in lyt_explain.
 * Clicking an option only toggles its selection and reveals the submit button. Submitting joins
 * the selected option IDs with commas through getSelectedAnswer, stores them on the question,
 * marks the activity's data as changed, refreshes the analysis, notifies the activity and hides
 * the button. When the view is built, a stored answer is restored by matching each option ID
 * against its comma-separated entries. The analysis follows the same study-mode rule as the
 * judgement view, and results are forwarded to child fragments.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import util.DensityUtil;
import util.LogUtil2;

import cn.selvenor.R;
import cn.selvenor.domain.QuestionNew;
import cn.selvenor.pic.HtmlTextRenderer;
import cn.selvenor.view.CustomToast;

import java.util.ArrayList;
import java.util.List;

/*
*   多选题型视图
* */
public class MultipleChoiceFragment extends BaseQuestionFragment implements View.OnClickListener {
    private QuestionActNew activity;
    private QuestionFragment parentFragment;

    private Button btn_submit;

    private QuestionNew question;

    private ViewGroup optionRoot;

    private ArrayList<ViewGroup> optionViews;

    private LinearLayout stemLayout;

    private AnalysisFragment analysisFragment;

    public static MultipleChoiceFragment newInstance(QuestionNew question) {
        MultipleChoiceFragment fragment = new MultipleChoiceFragment();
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
        // The inflated layout must supply btn_multi_submit, lyt_stem, question_stem, lyt_explain
        // and the option root that initViews and the analysis code look up.
        View rootView = inflater.inflate(R.layout.fragment_single_choice_question, null);
        initViews(rootView);
        return rootView;
    }

    private void initViews(View rootView) {
        btn_submit = (Button) rootView.findViewById(R.id.btn_multi_submit);

        // 题型
        String type = String.format("(%s)", question.getQuetypename());
        ((TextView) rootView.findViewById(R.id.question_type)).setText(type);

        // 题目内容
        String placeHolder = "";
        // Four &nbsp; per character of the type name, plus four more; for example, a 2-character
        // name gives 12 &nbsp; ahead of the title.
        int length = question.getQuetypename().length();
        while (length-- > 0) {
            placeHolder = "&nbsp;&nbsp;&nbsp;&nbsp;" + placeHolder;
        }
        placeHolder += "&nbsp;&nbsp;&nbsp;&nbsp;";
        TextView tv_title = (TextView) rootView.findViewById(R.id.question_title);
        try {
            new HtmlTextRenderer(getActivity(), tv_title, placeHolder + question.getTitle(), false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 资料
        if (!TextUtils.isEmpty(question.getStem()) && TextUtils.isEmpty(question.getParentqid())) {
            stemLayout = (LinearLayout) rootView.findViewById(R.id.lyt_stem);
            stemLayout.setVisibility(View.VISIBLE);
            try {
                new HtmlTextRenderer(getActivity(), (TextView) rootView.findViewById(R.id.question_stem), question.getStem(), false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        optionRoot = (ViewGroup) rootView.findViewById(R.id.question_option_root);

        int optionLength = question.getOptionIDs().length;

        optionViews = new ArrayList<>();

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        String userAnswer = question.getUseranswer();

        for (int i = 0; i < optionLength; i++) {
            View optionView = inflater.inflate(R.layout.sub_question_option, null);
            TextView tv_tab = (TextView) optionView.findViewById(R.id.question_option_tab);
            TextView tv_txt = (TextView) optionView.findViewById(R.id.question_option_txt);
            // Replaces the tab background with the multiple-choice selector drawable, whose
            // appearance follows the tab's selected state.
            tv_tab.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.multiple_question_option_selector));
            tv_tab.setText(Html.fromHtml(String.valueOf(Character.toChars(i + 65))));
            try {
                new HtmlTextRenderer(getActivity(), tv_txt, question.getOption()[i], true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            ViewGroup option = (ViewGroup) optionView.findViewById(R.id.question_option);
            String optionID = question.getOptionIDs()[i];
            option.setTag(optionID);

            // Restores a submitted answer by checking whether the stored string holds this ID as
            // one of its comma-separated entries.
            // Both container and tab are selected so getSelectedAnswer picks it up again.
            if (userAnswer != null && ("," + userAnswer.replaceAll("%2c", ",") + ",").contains("," + optionID + ",")) {
                // Example: a stored "12%2c15" becomes ",12,15,", which contains ",15," but not
                // ",1,", so option 15 is restored and option 1 is not. A partial ID never matches.
                tv_tab.setSelected(true);
                option.setSelected(true);
            }

            option.setOnClickListener(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.leftMargin = DensityUtil.dip2px(getActivity(), 15.0F);
            params.rightMargin = DensityUtil.dip2px(getActivity(), 15.0F);
            params.topMargin = DensityUtil.dip2px(getActivity(), 20.0F);
            optionRoot.addView(optionView, params);

            optionViews.add(option);
        }

        // Runs before the submit listener is attached, so a restored answer in practice or
        // analysis mode shows its analysis straight away.
        refreshAnalysis();

        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty selection only shows a toast and leaves the stored answer unchanged.
                String tempAnswer = getSelectedAnswer();
                if (TextUtils.isEmpty(tempAnswer)) {
                    CustomToast.makeText(activity, "答案不能为空，请先选择答案再提交！", Toast.LENGTH_SHORT).show();
                } else {
                    question.setUseranswer(tempAnswer);
                    activity.setDataChanged(true);
                    refreshAnalysis();
                    activity.onAnswerSubmitted();
                    // The button stays hidden until the next option click brings it back.
                    btn_submit.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // While the analysis shows, the selection is locked.
        if (shouldShowAnalysis()) {// 用户不可以作答
            LogUtil2.logDebug("MultipleChoiceFragmentNew", "isNeedShowAnalysis true 用户不可以作答！");
            return;
        }
        // Any toggle shows the button again, even one that clears the last selection; submit then
        // rejects the empty answer.
        btn_submit.setVisibility(View.VISIBLE);
        ViewGroup option = (ViewGroup) v;
        // The container and its first child are kept in the same state, because getSelectedAnswer
        // reads the container and the tab shows the look.
        if (option.isSelected()) {
            option.setSelected(false);
            option.getChildAt(0).setSelected(false);
        } else {
            option.setSelected(true);
            option.getChildAt(0).setSelected(true);
        }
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
     * Joins the tags of the selected rows in option order; for example, if the first and third
     * rows are selected with IDs "a" and "c", the result is "a,c". The output always uses plain
     * commas, although restoring also accepts "%2c".
     */
    public String getSelectedAnswer() {
        StringBuffer sb = new StringBuffer();
        boolean isSelect = false;
        for (int j = 0; j < optionViews.size(); j++) {
            if (optionViews.get(j).isSelected()) {
                isSelect = true;
                // A comma is added only between entries, and is skipped if the text so far already
                // ends with a comma.
                if (sb.length() > 0
                        && !sb.toString().endsWith(",")) {
                    sb.append(",");
                }
                sb.append(optionViews.get(j).getTag());
            }
        }
        String answer;
        // When no row is selected the result is an empty string, which the submit handler rejects.
        if (isSelect) {
            answer = sb.toString();
        } else {
            answer = "";
        }
        return answer;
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
