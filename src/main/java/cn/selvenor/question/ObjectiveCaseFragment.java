/*
 * Shows a case question's material through showTitle, then a pager with one page per sub-question
 * from the list filled in onCreate. CasePagerAdapter draws each page with ChoiceFragment's
 * helpers: read-only option rows with right and wrong marks, the answer line and, when present,
 * the explanation.
 */
package cn.selvenor.question;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.selvenor.R;
import cn.selvenor.domain.Question;

import java.util.ArrayList;
import java.util.List;

/**
 * 案例分析题解析（SolutionFragment，type 10）：上面是材料（题目、情形），拖动按钮可调高度；
 * 下面每个支题一页（没有支题时本题一页），显示选项对错、答案行和解析。
 */
public class ObjectiveCaseFragment extends BaseQuestionFragment {

    private Question question;
    private List<Question> parts = new ArrayList<Question>();

    public static ObjectiveCaseFragment newInstance(Question question) {
        ObjectiveCaseFragment fragment = new ObjectiveCaseFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("question", question);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        question = (Question) getArguments().getSerializable("question");
        // Cleared first, so running onCreate again does not add the sub-questions twice.
        parts.clear();
        if (question.getBranchque() != null && question.getBranchque().size() > 0) {
            parts.addAll(question.getBranchque());
        } else {
            // With no sub-questions the question itself is the only page, and instantiateItem
            // recognises it by identity to hide the page title.
            parts.add(question);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_objective_case, null);
        ChoiceFragment.showTitle(getActivity(), v, question);
        ObjectiveCaseViewPager viewPager = (ObjectiveCaseViewPager) v.findViewById(R.id.objective_case_pager);
        viewPager.setAdapter(new CasePagerAdapter());
        return v;
    }

    class CasePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return parts.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Question part = parts.get(position);
            View page = LayoutInflater.from(getActivity()).inflate(R.layout.item_question_option_page, container, false);
            TextView titleView = (TextView) page.findViewById(R.id.page_title);
            if (part == question) {
                titleView.setVisibility(View.GONE);
            } else {
                // A page title is the position and count followed by the sub-question title, so
                // the second of five pages starts with "(2/5)".
                ChoiceFragment.renderHtml(getActivity(), titleView, "(" + (position + 1) + "/" + parts.size() + ")"
                        + (ChoiceFragment.isBlank(part.getTitle()) ? "" : part.getTitle()), false);
            }
            // With a null listener the rows cannot be tapped, and markResult marks them against
            // this part's own answers.
            List<View> rows = ChoiceFragment.addOptions(getActivity(), (ViewGroup) page.findViewById(R.id.page_option_root), part, null);
            ChoiceFragment.markResult(rows, part);

            TextView answerView = (TextView) page.findViewById(R.id.page_answer);
            answerView.setVisibility(View.VISIBLE);
            answerView.setText(ChoiceFragment.buildAnswerLine(part));
            if (!ChoiceFragment.isBlank(part.getExplanation())) {
                TextView explanationView = (TextView) page.findViewById(R.id.page_explanation);
                explanationView.setVisibility(View.VISIBLE);
                ChoiceFragment.renderHtml(getActivity(), explanationView, part.getExplanation(), false);
            }
            // The page is added to the container and returned as the key; isViewFromObject
            // compares it by identity and destroyItem removes it.
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
