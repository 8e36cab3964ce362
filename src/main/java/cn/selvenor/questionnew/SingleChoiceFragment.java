/*
 * Renders a single-choice question: a type label, the title, an optional stem, and one tappable
 * row per option id, with a saved user answer preselected. A tap clears all rows, selects the
 * tapped one, writes its option id back to the question, marks the activity's data as changed and
 * notifies it. The analysis child fragment is created lazily by ensureExplainFragment.
 * updateExplain shows or hides it according to isAnswerable, and toggleAnalysis flips it.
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

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * @description 单选题
 */
public class SingleChoiceFragment extends BaseQuestionFragment implements View.OnClickListener {
    private QuestionActNew activity;
    private QuestionFragment parentFragment;
    private QuestionNew question;

    private LinearLayout stemLayout;
    private ViewGroup optionRoot;
    /**
     * Row containers in option order; each tag holds that option's id, which saveUserAnswer reads.
     */
    private ArrayList<ViewGroup> optionGroups;
    private TextView tabView;
    private AnalysisFragment explainFragment;

    public static SingleChoiceFragment newInstance(QuestionNew q) {
        SingleChoiceFragment fragment = new SingleChoiceFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("question", q);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        question = (QuestionNew) getArguments().getSerializable("question");
        activity = (QuestionActNew) getActivity();
        // The parent must be a QuestionFragment and the host a QuestionActNew, or these casts
        // throw.
        parentFragment = (QuestionFragment) getParentFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_single_choice_question, null);
        bindViews(view);
        return view;
    }

    private void bindViews(View v) {
        //题型
        String typeText = String.format("(%s)", question.getQuetypename());
        ((TextView) v.findViewById(R.id.question_type)).setText(typeText);

        // Prefixes four &nbsp; per character of the type name, plus four more, to the title. A
        // four-character type name gives 4 × 4 + 4 = 20 &nbsp; before the title text.
        int size = question.getQuetypename().length();
        String heng = "";
        while (size-- > 0) {
            heng = "&nbsp;&nbsp;&nbsp;&nbsp;" + heng;
        }
        heng = heng + "&nbsp;&nbsp;&nbsp;&nbsp;";
        //题干title
        TextView txtTitle = (TextView) v.findViewById(R.id.question_title);
        try {
           new HtmlTextRenderer(getActivity(), txtTitle, heng
                    + question.getTitle(), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //情形
        if (!(TextUtils.isEmpty(question.getStem()))
                && TextUtils.isEmpty(question.getParentqid())) {
            stemLayout = (LinearLayout) v.findViewById(R.id.lyt_stem);
            stemLayout.setVisibility(View.VISIBLE);
            //情形文字
            try {
                new HtmlTextRenderer(getActivity(), ((TextView) v
                        .findViewById(R.id.question_stem)), question.getStem(), false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //选项
        optionRoot = (ViewGroup) v.findViewById(R.id.question_option_root);
        // The row count follows the option ids; getOption() must have at least as many entries,
        // indexed the same way.
        int size2 = question.getOptionIDs().length;
        optionGroups = new ArrayList<ViewGroup>();
        ViewGroup optionGroup;
        TextView optionTxt;
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        String useranswer = question.getUseranswer();
        for (int i = 0; i < size2; i++) {
            View item = inflater.inflate(R.layout.sub_question_option, null);
            optionTxt = (TextView) item.findViewById(R.id.question_option_txt);
            tabView = (TextView) item.findViewById(R.id.question_option_tab);
            // 65 is 'A', so rows are lettered A, B, C and so on from index 0.
            tabView.setText(Html.fromHtml(String.valueOf(Character.toChars(65 + i))));

            try {
                new HtmlTextRenderer(getActivity(), optionTxt,
                        question.getOption()[i], true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            optionGroup = (ViewGroup) item.findViewById(R.id.question_option);
            String optionId = question.getOptionIDs()[i];
            optionGroup.setTag(optionId);
            // TextUtils.equals tolerates a null answer. Only the letter tab is marked here; the
            // row group itself stays unselected.
            if (TextUtils.equals(useranswer, optionId)) {
                tabView.setSelected(true);
            }
            optionGroup.setOnClickListener(this);
            LinearLayout.LayoutParams llp1 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Each row gets 15dp left and right margins and a 20dp top margin, converted to
            // pixels.
            llp1.leftMargin = DensityUtil.dpToPx(getActivity(), 15.0F);
            llp1.rightMargin = DensityUtil.dpToPx(getActivity(), 15.0F);
            llp1.topMargin = DensityUtil.dpToPx(getActivity(), 20.0F);
            optionRoot.addView(item, llp1);
            optionGroups.add(optionGroup);
        }
        // Sets the initial visibility of the analysis once the rows exist.
        updateExplain();
    }

    @Override
    public void onClick(View view) {
        NBSEventTraceEngine.onClickEventEnter(view,this);
        // Taps are ignored whenever isAnswerable is true, which is also when updateExplain shows
        // the analysis.
        if (isAnswerable()) {
            LogUtil2.logDebug("SingleChoiceFragmentNew", "isNeedShowAnalysis true 用户不可以作答！");
            NBSEventTraceEngine.onClickEventExit();
            return;
        }

        // The order matters: clearing first, then selecting the tapped row, leaves exactly one row
        // selected for saveUserAnswer to find.
        clearSelection();
        //模拟测试和练习情况下可选。
        ViewGroup child = (ViewGroup) view;
        child.setSelected(true);
        ((ViewGroup) child).getChildAt(0).setSelected(true);
        saveUserAnswer();
        activity.setDataChanged(true);

        updateExplain(); //显示/隐藏 解析页面
        // Runs after the answer is saved and the analysis visibility updated.
        activity.onAnswerSubmitted();
        NBSEventTraceEngine.onClickEventExit();
    }

    @Override
    public void toggleAnalysis() {
        //延迟加载解析界面
        ensureExplainFragment();

        // Flips visibility regardless of isAnswerable. A fragment created in this same call is not
        // yet added, because commits run asynchronously, so refresh is skipped for it.
        if (explainFragment.isHidden()) {
            getChildFragmentManager().beginTransaction().show(explainFragment).commitAllowingStateLoss();
            if (explainFragment.isAdded()) {
                explainFragment.refresh();
            }
        } else {
            getChildFragmentManager().beginTransaction().hide(explainFragment).commitAllowingStateLoss();
        }
    }

    /**
     * On first use it builds AnalysisFragment with the question and the activity's learnType.
     * Later it re-adds the same instance if that instance exists but is no longer added.
     */
    private void ensureExplainFragment() {
        if (explainFragment == null) { //首次显示解析页面
            Bundle explainArgs = new Bundle();
            explainArgs.putSerializable("question", question);
            explainArgs.putString("learnType", activity.learnType);

            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            explainFragment = AnalysisFragment.newInstance(explainArgs);
            fragmentTransaction.add(R.id.lyt_explain, explainFragment).commitAllowingStateLoss();
        } else if (!explainFragment.isAdded()) { //重启
            getChildFragmentManager().beginTransaction().add(R.id.lyt_explain, explainFragment).commitAllowingStateLoss();
        }
    }

    /**
     * @description 更新显示/隐藏解析
     */
    public void updateExplain() {
        //解析界面 默认隐藏
        ensureExplainFragment();
        // Shows and refreshes the analysis when isAnswerable is true and hides it otherwise; the
        // refresh is skipped if the add has not been applied yet.
        if (isAnswerable()) {
            getChildFragmentManager().beginTransaction().show(explainFragment).commitAllowingStateLoss();
            if (explainFragment.isAdded()) {
                explainFragment.refresh();
            }
        } else {
            getChildFragmentManager().beginTransaction().hide(explainFragment).commitAllowingStateLoss();
        }
    }

    /**
     * Practice mode returns false when isRight() is "0" and true otherwise; isRight must be
     * non-null there. Analysis mode returns true, while exam mode and any other mode return false.
     */
    public boolean isAnswerable() {
        boolean isAnswerable = true;
        if (activity.studyMode == QuestionActNew.StudyMode.EnumStudyMode_Practice) {
            if (question.isRight().equals("0")) {
                isAnswerable = false;
            }
        } else if (activity.studyMode == QuestionActNew.StudyMode.EnumStudyMode_Exam) {
            isAnswerable = false;
        } else if (activity.studyMode != QuestionActNew.StudyMode.EnumStudyMode_Analysis) {
            isAnswerable = false;
        }
        return isAnswerable;
    }

    private void clearSelection() {
        // Clears both the row and its first child, matching what onClick sets.
        for (ViewGroup view : optionGroups) {
            view.setSelected(false);
            view.getChildAt(0).setSelected(false);
        }
    }

    /**
     * Stores the tag of the first selected row, or an empty string when no row is selected.
     */
    private void saveUserAnswer() {
        String userAnswers = "";
        for (int i = 0; i < optionGroups.size(); i++) {
            if (optionGroups.get(i).isSelected()) {
                userAnswers = (String) optionGroups.get(i).getTag();
                break;
            }
        }
        question.setUseranswer(userAnswers);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards activity results to child fragments such as the analysis page; getFragments may
        // return null, hence the check.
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
