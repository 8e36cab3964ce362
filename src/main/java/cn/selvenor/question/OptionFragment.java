/*
 * Shows one question's title above a ViewPager of answer pages, with one page per branch question,
 * or a single page for the question itself when it has no branches. Answers are written into those
 * Question objects and then sent to QuestionAct. onCreate fixes the page list, onCreateView builds
 * the pager, and each page that PartPagerAdapter builds routes its clicks into submitPart. The
 * timing fields are shared by setActive, page changes and submitPart. In explain mode an answered
 * page is locked and shows its result.
 */
package cn.selvenor.question;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.selvenor.R;
import cn.selvenor.domain.Question;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * 多选题（enginemode 2，答题页）：题目和情形下面是一组可左右翻的作答页。试题带支题时每个支题
 * 一页（支题答案含多个选项时可多选），否则本题一页。多选点“确定”作答，单选点选即作答；
 * 答案记入（支）题并交给 QuestionAct 上传，支题全部作答后本题记为已答。
 * 翻页未到最后一页时，QuestionAct 在最后一题上左滑不会打开选题页（见 getViewPager）。
 * 本题页离开屏幕时 QuestionFragment 调 setActive(false)，作答用时从重新激活时算起。
 */
public class OptionFragment extends BaseQuestionFragment {

    /**
     * Set from the arguments in onCreate. When there are no branches, this same object is the only
     * element of parts, so identity checks against it select whole-question behaviour.
     */
    protected Question question;
    /**
     * Passed back unchanged with every submission to QuestionAct.
     */
    protected int index;
    /**
     * Cast without a check, so this fragment must be hosted by a QuestionAct.
     */
    protected QuestionAct activity;
    /**
     * Stays null unless the enclosing fragment is a QuestionFragment; explain mode is then always
     * off and parent calls are never reached.
     */
    protected QuestionFragment parent;

    private ViewPager viewPager;
    private TextView pageIndicator;
    /**
     * Pages in pager order; filled once in onCreate and read by the adapter, the indicator and the
     * branch-completion check.
     */
    private List<Question> parts = new ArrayList<Question>();
    private boolean active = true;
    /**
     * Start of the current timed interval in milliseconds; spentTime holds earlier intervals on
     * the same page that ended when the question went inactive.
     */
    private long startTime;
    private long spentTime;

    public static OptionFragment newInstance(Question question, int index) {
        OptionFragment fragment = new OptionFragment();
        fragment.setArguments(buildArgs(question, index));
        return fragment;
    }

    /**
     * Shared with ReadingFragment's factory so both read the same "question" and "index" keys in
     * onCreate.
     */
    static Bundle buildArgs(Question question, int index) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("question", question);
        bundle.putInt("index", index);
        return bundle;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    /**
     * 本题页是否在屏幕上：离开时停止计时，重新激活（回到本题后作答）时继续计时
     */
    public void setActive(boolean active) {
        // Only transitions count, so a repeated call with the same value changes nothing. Example:
        // after 10 s on the page the question leaves (spentTime 10000), and an answer 5 s after
        // returning records 15 s, because startTime restarts on return.
        if (active && !this.active) {
            startTime = System.currentTimeMillis();
        } else if (!active && this.active) {
            spentTime += System.currentTimeMillis() - startTime;
        }
        this.active = active;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        question = (Question) getArguments().getSerializable("question");
        index = getArguments().getInt("index");
        activity = (QuestionAct) getActivity();
        Fragment fragment = getParentFragment();
        if (fragment instanceof QuestionFragment) {
            parent = (QuestionFragment) fragment;
        }
        // Cleared first so a repeated onCreate on this instance does not duplicate pages. A null
        // or empty branch list makes the question its own single page.
        parts.clear();
        if (question.getBranchque() != null && question.getBranchque().size() > 0) {
            parts.addAll(question.getBranchque());
        } else {
            parts.add(question);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_question_option, null);
        ChoiceFragment.showTitle(getActivity(), v, question);
        pageIndicator = (TextView) v.findViewById(R.id.option_page_indicator);
        viewPager = (ViewPager) v.findViewById(R.id.option_view_pager);
        viewPager.setAdapter(new PartPagerAdapter());
        // Selecting another page resets spentTime and startTime, so each branch's recorded time
        // covers only its own page.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                NBSEventTraceEngine.onPageSelectedEnter(position, this);
                showIndicator(position);
                spentTime = 0;
                startTime = System.currentTimeMillis();
                NBSEventTraceEngine.onPageSelectedExit();
            }
        });
        // ViewPager does not fire onPageSelected for the initial page, so page 0's indicator and
        // timer are set here.
        showIndicator(0);
        startTime = System.currentTimeMillis();
        return v;
    }

    private void showIndicator(int position) {
        // With one page the indicator is hidden; on the second of three branch pages it reads
        // "2/3".
        if (parts.size() > 1) {
            pageIndicator.setVisibility(View.VISIBLE);
            pageIndicator.setText((position + 1) + "/" + parts.size());
        } else {
            pageIndicator.setVisibility(View.GONE);
        }
    }

    private boolean isExplainMode() {
        // False without a QuestionFragment parent, which also guards every later parent call made
        // in explain mode.
        return parent != null && parent.isExplainMode();
    }

    /**
     * 本题可多选；支题按其答案是否含多个选项
     */
    private boolean isMultiple(Question part) {
        // The whole-question page is multi-select for enginemode 2 or 0. A branch is multi-select
        // when its answer key contains a comma: "A,C" gives toggling rows, while "B" gives
        // submit-on-tap.
        if (part == question) {
            return question.getEnginemode() == 2 || question.getEnginemode() == 0;
        }
        return part.getAnswers() != null && part.getAnswers().contains(",");
    }

    private boolean isLocked(Question part) {
        // Locked only in explain mode once an answer is stored; outside explain mode answers can
        // be changed and sent again.
        return isExplainMode() && !TextUtils.isEmpty(part.getUseranswer());
    }

    private void submitPart(Question part, String answer, View page, List<View> rows) {
        // An answer arriving while inactive reactivates first, which restarts startTime so the
        // time away is not added.
        if (!active) {
            setActive(true);
        }
        // Whole seconds, truncated: 12.9 s of page time records as 12.
        int useTime = (int) ((spentTime + System.currentTimeMillis() - startTime) / 1000);
        boolean explainMode = isExplainMode();
        part.setUseranswer(answer);
        part.setQwastetime(String.valueOf(useTime));
        boolean right = "1".equals(part.isRight());
        // The whole question is sent by index; a branch is sent by its own id together with the
        // question's index.
        if (part == question) {
            activity.submitAnswer(answer, index, useTime, right, explainMode);
        } else {
            // 支题全部作答后，本题记为已答（答案为各支题答案依次相连）
            StringBuilder all = new StringBuilder();
            // Branch answers are joined in page order only when every branch has one. For example,
            // "A" and "B,D" give "A,B,D". If any branch is still empty, the question's own answer
            // is left as it was.
            boolean finished = true;
            for (Question branch : parts) {
                if (TextUtils.isEmpty(branch.getUseranswer())) {
                    finished = false;
                    break;
                }
                if (all.length() > 0) {
                    all.append(",");
                }
                all.append(branch.getUseranswer());
            }
            if (finished) {
                question.setUseranswer(all.toString());
            }
            // Only this branch's answer is sent, not the joined string.
            activity.submitAnswerById(answer, part.getqId(), index, useTime, right, explainMode);
        }
        // Timing restarts after each submission, so a later change records only the time since the
        // previous submit.
        spentTime = 0;
        startTime = System.currentTimeMillis();
        if (explainMode) {
            showPartResult(part, page, rows);
            // Only whole-question answers update the parent's explanation area; branch results
            // stay on the branch page.
            if (part == question) {
                parent.updateExplainQuestion(question);
                parent.showExplainScrollOption();
            }
        }
    }

    /**
     * 显示（支）题的对错；支题的答案与解析显示在本页
     */
    private void showPartResult(Question part, View page, List<View> rows) {
        ChoiceFragment.markResult(rows, part);
        // The submit button is hidden because the now-answered page is locked and isLocked makes
        // its clicks do nothing.
        page.findViewById(R.id.page_submit).setVisibility(View.GONE);
        // The whole-question page shows only the row marks here; its answer and explanation are
        // shown by the parent through updateExplainQuestion.
        if (part != question) {
            TextView answerView = (TextView) page.findViewById(R.id.page_answer);
            answerView.setVisibility(View.VISIBLE);
            answerView.setText(ChoiceFragment.buildAnswerLine(part));
            if (!ChoiceFragment.isBlank(part.getExplanation())) {
                TextView explanationView = (TextView) page.findViewById(R.id.page_explanation);
                explanationView.setVisibility(View.VISIBLE);
                ChoiceFragment.renderHtml(getActivity(), explanationView, part.getExplanation(), false);
            }
        }
    }

    class PartPagerAdapter extends PagerAdapter {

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
            // The part and its mode are captured by the listeners below, so a page keeps the
            // behaviour it was built with.
            final Question part = parts.get(position);
            final boolean multiple = isMultiple(part);
            final View page = LayoutInflater.from(getActivity()).inflate(R.layout.item_question_option_page, container, false);
            TextView titleView = (TextView) page.findViewById(R.id.page_title);
            // Branch titles get a 1-based prefix, e.g. "(2)" followed by the title, or just "(2)"
            // when the title is blank.
            if (part == question) {
                titleView.setVisibility(View.GONE);
            } else {
                ChoiceFragment.renderHtml(getActivity(), titleView,
                        "(" + (position + 1) + ")" + (ChoiceFragment.isBlank(part.getTitle()) ? "" : part.getTitle()), false);
            }
            // Filled after the listener is created; the listener reads it only on click, by which
            // time addOptions has returned the rows.
            final List<View> rows = new ArrayList<View>();
            final View submitButton = page.findViewById(R.id.page_submit);
            View.OnClickListener optionListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTraceEngine.onClickEventEnter(v, this);
                    // Locked pages ignore taps. A single-choice tap selects only the tapped row
                    // and submits at once; a multi-choice tap toggles the row and waits for the
                    // submit button.
                    if (!isLocked(part)) {
                        if (multiple) {
                            ChoiceFragment.setRowSelected(v, !v.isSelected());
                        } else {
                            for (View row : rows) {
                                ChoiceFragment.setRowSelected(row, row == v);
                            }
                            submitPart(part, ChoiceFragment.joinSelected(rows), page, rows);
                        }
                    }
                    NBSEventTraceEngine.onClickEventExit();
                }
            };
            rows.addAll(ChoiceFragment.addOptions(getActivity(), (ViewGroup) page.findViewById(R.id.page_option_root), part, optionListener));
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTraceEngine.onClickEventEnter(v, this);
                    if (!isLocked(part)) {
                        String answer = ChoiceFragment.joinSelected(rows);
                        // An empty selection shows an alert, and nothing is stored or sent.
                        if (TextUtils.isEmpty(answer)) {
                            showAlert("请先选择答案");
                        } else {
                            submitPart(part, answer, page, rows);
                        }
                    }
                    NBSEventTraceEngine.onClickEventExit();
                }
            });
            // Restores the stored answer whenever the pager rebuilds a page it had destroyed.
            ChoiceFragment.markSelected(rows, part.getUseranswer());
            // Locked pages show their result; otherwise the submit button appears only on
            // multi-select pages.
            if (isLocked(part)) {
                showPartResult(part, page, rows);
            } else {
                submitButton.setVisibility(multiple ? View.VISIBLE : View.GONE);
            }
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
