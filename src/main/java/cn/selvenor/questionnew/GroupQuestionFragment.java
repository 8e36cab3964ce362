/*
 * Shows a composite question: the first sub-question's stem is rendered as HTML above a tab strip
 * and a pager, with one page per sub-question, and each page's fragment is chosen by that
 * sub-question's engine mode. The question travels serialized in the arguments set by newInstance
 * and is read back in onCreate, together with the host activity and the parent fragment. initViews
 * builds the pages from onCreateView. Selecting a page writes its index back into the question and
 * marks the activity's data as changed, and the pager opens at the stored index. toggleAnalysis
 * passes the call on to the fragment on the current page.
 */
package cn.selvenor.questionnew;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import util.LogUtil2;

import cn.selvenor.R;
import cn.selvenor.domain.QuestionNew;
import cn.selvenor.pic.HtmlTextRenderer;

import java.util.ArrayList;
import java.util.List;

/*
*   组合题视图
* */
public class GroupQuestionFragment extends BaseQuestionFragment {
    private LinearLayout stemLayout;

    private QuestionActNew activity;
    private QuestionFragment parentFragment;

    private ViewPager viewPager;
    private TabLayout tabLayout;

    private QuestionNew question;

    public static GroupQuestionFragment newInstance(QuestionNew question) {
        GroupQuestionFragment fragment = new GroupQuestionFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("question", question);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the arguments set by newInstance; getArguments() is null for an instance built
        // any other way.
        question = (QuestionNew) getArguments().getSerializable("question");
        // The host activity must be a QuestionActNew, or this cast throws ClassCastException.
        activity = (QuestionActNew) getActivity();
        parentFragment = (QuestionFragment) getParentFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.fragment_groupobj_question, null);
        initViews(content);
        return content;
    }

    private void initViews(View content) {
        // The shared material is taken from the first sub-question only, so get(0) throws if the
        // sub-question list is empty; a null or empty stem falls back to this placeholder text.
        String strTempStem = "该题没有资料！";
        if (!TextUtils.isEmpty(((QuestionNew) question.getSubquestionList().get(0)).getStem())) {
            strTempStem = ((QuestionNew) question.getSubquestionList().get(0)).getStem();
        }
        stemLayout = (LinearLayout) content.findViewById(R.id.lyt_stem);
        // A rendering error is printed and swallowed so that the tabs and pages below are still
        // built.
        try {
            new HtmlTextRenderer(getActivity(), (TextView) content.findViewById(R.id.question_stem), strTempStem, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 子题目
        tabLayout = (TabLayout) content.findViewById(R.id.tab_subquestion_title);
        viewPager = (ViewPager) content.findViewById(R.id.vp_subquestion_pager);

        List<Fragment> fragments = new ArrayList<>();
        List<String> titles = new ArrayList<>();

        // Exactly one title and one fragment are added per sub-question, so tab i, title i and
        // page i stay aligned; for example, three sub-questions give the titles 问题1, 问题2 and 问题3.
        for (int i = 0; i < question.getSubquestionList().size(); i++) {
            titles.add("问题" + (i + 1));
            QuestionNew subQuestion = (QuestionNew) question.getSubquestionList().get(i);
            // Engine modes 1 to 4 map to OptionFragment, MultipleChoiceFragment, JudgementFragment
            // and SubjectQuestionFragment. Any other value still adds an ErrorTypeFragment, so the
            // page count matches the title count.
            switch (subQuestion.getEnginemode()) {
                case 1:
                    fragments.add(OptionFragment.newInstance(subQuestion));
                    break;
                case 2:
                    fragments.add(MultipleChoiceFragment.newInstance(subQuestion));
                    break;
                case 3:
                    fragments.add(JudgementFragment.newInstance(subQuestion));
                    break;
                case 4:
                    fragments.add(SubjectQuestionFragment.newInstance(subQuestion));
                    break;
                default:
                    fragments.add(ErrorTypeFragment.newInstance());// 错误类型
                    break;
            }
        }

        // The adapter keeps these same lists; getItem returns the prebuilt fragments rather than
        // creating new ones.
        SubQuestionPagerAdapter adapter = new SubQuestionPagerAdapter(getFragmentManager(), fragments, titles);
        viewPager.setAdapter(adapter);
        // Builds one tab for each page, using the labels from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Moving to another sub-question is recorded in the question itself, so the next
                // view built from this question reopens at the same page.
                activity.setDataChanged(true);
                question.setCurSubQuestionIndex(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Restores the sub-question last viewed, using the index saved by onPageSelected.
        viewPager.setCurrentItem(question.getCurSubQuestionIndex());
        LogUtil2.logDebug("mqz", "setCurrentItem  question.getCurSubQuestionIndex()" + question.getCurSubQuestionIndex());
    }

    /**
     * 选中对应的题目
     *
     * @param index 子题目序号
     */
    public void selectPage(int index) {
        // Only valid after onCreateView, because viewPager is null before then.
        viewPager.setCurrentItem(index);
    }

    @Override
    public void toggleAnalysis() {
        // The adapter is the SubQuestionPagerAdapter set in initViews, so this method also
        // requires the view to exist.
        SubQuestionPagerAdapter subQuestionPagerAdapter = (SubQuestionPagerAdapter) viewPager.getAdapter();
        // instantiateItem returns the page fragment held by the pager, and it must extend
        // BaseQuestionFragment for this cast.
        BaseQuestionFragment fragment = (BaseQuestionFragment) subQuestionPagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
        fragment.toggleAnalysis();
    }

    public class SubQuestionPagerAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragments;
        private List<String> titles;

        public SubQuestionPagerAdapter(FragmentManager fm, List<Fragment> fragments, List<String> titles) {
            super(fm);
            this.fragments = fragments;
            this.titles = titles;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            // The count comes from titles, which initViews fills to the same length as fragments.
            return titles.size();
        }

        @Override
        public CharSequence getPageTitle(int i) {
            // The modulo leaves an in-range index unchanged; for example, with 3 titles, i = 2
            // gives 2 % 3 = 2.
            return titles.get(i % titles.size());
        }
    }
}
