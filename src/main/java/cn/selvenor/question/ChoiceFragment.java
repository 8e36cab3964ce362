/*
 * Shows a choice question and records the answer. onCreate reads the question, index and single
 * flag from the arguments, and onCreateView builds option rows whose tags are option IDs. onClick
 * selects rows and calls submitAnswer, which joins the selected IDs, stores them on the question
 * with the elapsed seconds and passes them to QuestionAct. When the parent QuestionFragment is in
 * explain mode, an answered question is locked and shown with right and wrong marks. The static
 * helpers draw titles, options, marks and the answer line, and the solution fragments reuse them
 * on their own layouts.
 */
package cn.selvenor.question;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.selvenor.R;
import cn.selvenor.domain.Question;
import cn.selvenor.pic.HtmlTextRenderer;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择题（答题页）：题型、题干、情形和选项。single 为 true 时点选即作答（单选、判断），
 * 为 false 时可多选，点“确定”后作答。答案（选项ID，逗号分隔）记入试题并交给 QuestionAct 上传；
 * 边做边看解析模式下作答后显示对错并展开解析，且不能再改。
 * 静态方法也供 OptionFragment、ChoiceQuestionFragment、ObjectiveCaseFragment 显示选项与答案。
 */
public class ChoiceFragment extends BaseQuestionFragment implements View.OnClickListener {

    protected Question question;
    protected int index;
    protected boolean single;
    /**
     * Taken from getActivity() in onCreate, so the host must be a QuestionAct or the cast fails.
     */
    protected QuestionAct activity;
    /**
     * Null unless the fragment sits inside a QuestionFragment; when it is null, explain mode is
     * off and isLocked always returns false.
     */
    protected QuestionFragment parent;

    private List<View> optionRows = new ArrayList<View>();
    private View submitButton;
    /**
     * Set in onCreateView, so the time sent with an answer counts from the latest time the view
     * was built.
     */
    private long startTime;

    public static ChoiceFragment newInstance(Question question, int index, boolean single) {
        ChoiceFragment fragment = new ChoiceFragment();
        fragment.setArguments(buildArgs(question, index, single));
        return fragment;
    }

    /**
     * Shared with FillBlankFragment so both classes store the same three keys that onCreate reads
     * back.
     */
    static Bundle buildArgs(Question question, int index, boolean single) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("question", question);
        bundle.putInt("index", index);
        bundle.putBoolean("single", single);
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        question = (Question) getArguments().getSerializable("question");
        index = getArguments().getInt("index");
        single = getArguments().getBoolean("single");
        activity = (QuestionAct) getActivity();
        Fragment fragment = getParentFragment();
        if (fragment instanceof QuestionFragment) {
            parent = (QuestionFragment) fragment;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_question_choice, null);
        showTitle(getActivity(), v, question);
        optionRows = addOptions(getActivity(), (ViewGroup) v.findViewById(R.id.question_option_root), question, this);
        submitButton = v.findViewById(R.id.btn_submit_answer);
        submitButton.setOnClickListener(this);

        // 已作答的试题恢复选择；已锁定时显示对错
        markSelected(optionRows, question.getUseranswer());
        // markResult repaints the tab backgrounds that markSelected just set and makes the rows
        // unclickable, so a locked question cannot be changed.
        if (isLocked()) {
            markResult(optionRows, question);
            submitButton.setVisibility(View.GONE);
        } else {
            // Single-choice rows submit on tap, so the confirm button appears only for multiple
            // choice.
            submitButton.setVisibility(single ? View.GONE : View.VISIBLE);
        }
        startTime = System.currentTimeMillis();
        return v;
    }

    @Override
    public void onClick(View v) {
        // Every exit path calls onClickEventExit, including the early return for a locked
        // question, so the trace enter and exit calls stay paired.
        NBSEventTraceEngine.onClickEventEnter(v, this);
        if (isLocked()) {
            NBSEventTraceEngine.onClickEventExit();
            return;
        }
        if (v.getId() == R.id.btn_submit_answer) {
            // The confirm button rejects an empty selection with an alert instead of submitting an
            // empty answer string.
            if (TextUtils.isEmpty(joinSelected(optionRows))) {
                showAlert("请先选择答案");
            } else {
                submitAnswer();
            }
        } else if (single) {
            // Clearing every other row before submitting leaves exactly one ID in the joined
            // answer.
            for (View row : optionRows) {
                setRowSelected(row, row == v);
            }
            submitAnswer();
        } else {
            // Multiple choice only toggles the row; nothing is stored until the confirm button is
            // pressed.
            setRowSelected(v, !v.isSelected());
        }
        NBSEventTraceEngine.onClickEventExit();
    }

    /**
     * 边做边看解析模式下，作答后不能再改
     */
    protected boolean isLocked() {
        // The question locks only when the host is in explain mode and an answer is already
        // stored; outside explain mode an answer can be changed and submitted again.
        return parent != null && parent.isExplainMode() && !TextUtils.isEmpty(question.getUseranswer());
    }

    private void submitAnswer() {
        String answer = joinSelected(optionRows);
        // Whole seconds since the view was built, truncated: 12,900 ms gives 12.
        int useTime = (int) ((System.currentTimeMillis() - startTime) / 1000);
        question.setUseranswer(answer);
        question.setQwastetime(String.valueOf(useTime));
        // Read after the new answer has been set on the question.
        boolean right = "1".equals(question.isRight());
        boolean explainMode = parent != null && parent.isExplainMode();
        // 边做边看解析时停留在本题（QuestionAct 收到保存结果后不切换）
        activity.submitAnswer(answer, index, useTime, right, explainMode);
        // In explain mode the result is shown in place: the rows get their marks and become
        // unclickable, the button is hidden, and the parent refreshes its explain panel with the
        // updated question.
        if (explainMode) {
            markResult(optionRows, question);
            submitButton.setVisibility(View.GONE);
            parent.updateExplainQuestion(question);
            parent.showExplainScrollOption();
        }
    }

    // ---------------------------------------------------------------- 公用显示

    static boolean isBlank(String text) {
        // The literal text "null" counts as blank, as do null and the empty string.
        return TextUtils.isEmpty(text) || "null".equals(text);
    }

    /**
     * 题型、题目和情形（情形为空时隐藏）
     */
    static void showTitle(Activity activity, View root, Question question) {
        TextView typeView = (TextView) root.findViewById(R.id.question_type);
        // Each view is looked up and skipped when absent, so layouts without a type label or a
        // stem container still work with this method.
        if (typeView != null) {
            String typeName = question.getQuetypename();
            // An empty type name leaves the label empty instead of showing "()".
            typeView.setText(TextUtils.isEmpty(typeName) ? "" : "(" + typeName + ")");
        }
        renderHtml(activity, (TextView) root.findViewById(R.id.question_title), question.getTitle(), false);
        View stemLayout = root.findViewById(R.id.lyt_stem);
        TextView stemView = (TextView) root.findViewById(R.id.question_stem);
        if (isBlank(question.getStem())) {
            // The whole stem container is hidden when the layout has one; otherwise only the stem
            // text view is hidden.
            if (stemLayout != null) {
                stemLayout.setVisibility(View.GONE);
            } else if (stemView != null) {
                stemView.setVisibility(View.GONE);
            }
        } else {
            if (stemLayout != null) {
                stemLayout.setVisibility(View.VISIBLE);
            }
            renderHtml(activity, stemView, question.getStem(), false);
        }
    }

    static void renderHtml(Activity activity, TextView view, String html, boolean option) {
        if (view == null) {
            return;
        }
        // Blank markup clears the view, so a reused view does not keep earlier text.
        if (isBlank(html)) {
            view.setText("");
            return;
        }
        try {
            new HtmlTextRenderer(activity, view, html, option);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 按选项ID顺序加入选项行，行的 tag 为选项ID。listener 为空时只显示。
     */
    static List<View> addOptions(Activity activity, ViewGroup root, Question question, View.OnClickListener listener) {
        List<View> rows = new ArrayList<View>();
        // The ID array drives the rows, and option texts are looked up by the same index.
        String[] ids = question.getOptionIDs();
        if (ids == null || root == null) {
            return rows;
        }
        LayoutInflater inflater = LayoutInflater.from(activity);
        for (int i = 0; i < ids.length; i++) {
            // Blank IDs are skipped, but the letter still comes from the array index, so IDs
            // ["11", "", "13"] give rows labelled A and C; lettersOf uses the same indexing, so
            // answer letters match the row labels.
            if (isBlank(ids[i])) {
                continue;
            }
            View row = inflater.inflate(R.layout.item_question_option, root, false);
            ((TextView) row.findViewById(R.id.option_tab)).setText(letterOf(i));
            renderHtml(activity, (TextView) row.findViewById(R.id.option_txt), optionTextAt(question, i), true);
            // The tag holds the option ID that joinSelected, markSelected and markResult read
            // back.
            row.setTag(ids[i]);
            setRowSelected(row, false);
            // With a null listener the rows are for display only, as in the solution fragments.
            if (listener != null) {
                row.setOnClickListener(listener);
            }
            root.addView(row);
            rows.add(row);
        }
        return rows;
    }

    /**
     * 选项文字；判断题没有选项文字时用“正确/错误”
     */
    static String optionTextAt(Question question, int i) {
        String[] options = question.getOption();
        // The text array may be missing or shorter than the ID array; those indexes fall back to
        // empty text.
        String text = (options != null && i < options.length) ? options[i] : null;
        // For enginemode 3, the first two blank options show the words for correct and wrong.
        if (isBlank(text) && question.getEnginemode() == 3 && i < 2) {
            text = i == 0 ? "正确" : "错误";
        }
        return isBlank(text) ? "" : text;
    }

    static String letterOf(int i) {
        // Index 0 gives "A", and 2 gives "C".
        return String.valueOf((char) ('A' + i));
    }

    static void setRowSelected(View row, boolean selected) {
        row.setSelected(selected);
        View tab = row.findViewById(R.id.option_tab);
        tab.setSelected(selected);
        // The tab background changes along with the selected flag, and joinSelected reads that
        // flag.
        tab.setBackgroundResource(selected ? R.drawable.multiple_question_option_selector : R.drawable.circle_question_noanswer);
    }

    /**
     * 已选的选项ID，按选项顺序以逗号连接
     */
    static String joinSelected(List<View> rows) {
        // Rows tagged "11", "12" and "13" with the first and third selected give "11,13"; the
        // order follows the rows, not the order of the taps.
        StringBuilder answer = new StringBuilder();
        for (View row : rows) {
            if (row.isSelected()) {
                if (answer.length() > 0) {
                    answer.append(",");
                }
                answer.append(row.getTag());
            }
        }
        return answer.toString();
    }

    static boolean containsId(String answer, Object id) {
        if (TextUtils.isEmpty(answer) || id == null) {
            return false;
        }
        // The encoded comma "%2c" becomes a comma first, so "11%2c13" and "11, 13" both match id
        // "13" once each item is trimmed.
        for (String item : answer.replaceAll("%2c", ",").split(",")) {
            if (item.trim().equals(id)) {
                return true;
            }
        }
        return false;
    }

    static void markSelected(List<View> rows, String answer) {
        for (View row : rows) {
            // Rows whose ID is not in the answer are cleared, so an empty answer deselects every
            // row.
            setRowSelected(row, containsId(answer, row.getTag()));
        }
    }

    /**
     * 正确选项标绿，选错的选项标红
     */
    static void markResult(List<View> rows, Question question) {
        for (View row : rows) {
            TextView tab = (TextView) row.findViewById(R.id.option_tab);
            boolean correct = containsId(question.getAnswers(), row.getTag());
            boolean chosen = containsId(question.getUseranswer(), row.getTag());
            row.setSelected(chosen);
            // A correct option is green whether or not it was chosen; only a chosen wrong option
            // is red.
            if (correct) {
                tab.setBackgroundResource(R.drawable.circle_question_right);
                tab.setTextColor(Color.WHITE);
            } else if (chosen) {
                tab.setBackgroundResource(R.drawable.circle_question_wrong);
                tab.setTextColor(Color.WHITE);
            } else {
                tab.setBackgroundResource(R.drawable.circle_question_noanswer);
            }
            // Marked rows are made unclickable, so tapping cannot change a shown result.
            row.setClickable(false);
        }
    }

    /**
     * 选项ID串转为字母，如 "A,C"
     */
    static String lettersOf(String answer, String[] ids) {
        StringBuilder letters = new StringBuilder();
        if (TextUtils.isEmpty(answer) || ids == null) {
            return "";
        }
        for (int i = 0; i < ids.length; i++) {
            // Letters come from positions in the ID array: with IDs ["11","12","13"], answer "13"
            // gives "C" and "11,13" gives "A,C".
            if (containsId(answer, ids[i])) {
                if (letters.length() > 0) {
                    letters.append(",");
                }
                letters.append(letterOf(i));
            }
        }
        return letters.toString();
    }

    /**
     * “正确答案是：A，您的答案是：B，很遗憾，回答错误”一行（主观题显示您的答案与参考答案）
     */
    static CharSequence buildAnswerLine(Question question) {
        String userAnswer = question.getUseranswer();
        // Enginemode 4 returns plain text with the user's answer and the reference answer, without
        // letters or colours.
        if (question.getEnginemode() == 4) {
            String text = TextUtils.isEmpty(userAnswer) ? "您未回答这道题。" : "您的答案是：" + userAnswer;
            if (!isBlank(question.getAnswers())) {
                text += "\n参考答案：" + question.getAnswers();
            }
            return text;
        }
        // Five segments: the label, the correct letters, the result text or "your answer is", the
        // user's letters and the wrong-answer text. The last two stay empty unless the answer is
        // wrong.
        String[] parts = new String[5];
        parts[0] = "正确答案是：";
        parts[1] = lettersOf(question.getAnswers(), question.getOptionIDs());
        parts[3] = "";
        parts[4] = "";
        if (TextUtils.isEmpty(userAnswer)) {
            parts[2] = "，您未回答这道题";
        } else if ("1".equals(question.isRight())) {
            parts[2] = "，恭喜您，回答正确";
        } else {
            parts[2] = "，您的答案是：";
            parts[3] = lettersOf(userAnswer, question.getOptionIDs());
            parts[4] = "，很遗憾，回答错误";
        }
        // Dark grey for plain text, green for the correct letters and red for the user's letters.
        int[] colors = new int[]{Color.rgb(51, 51, 51), Color.rgb(27, 157, 30), Color.rgb(51, 51, 51),
                Color.rgb(255, 0, 0), Color.rgb(51, 51, 51)};
        SpannableStringBuilder builder = new SpannableStringBuilder();
        for (int i = 0; i < parts.length; i++) {
            int start = builder.length();
            builder.append(parts[i]);
            // Empty segments are appended without a span.
            if (parts[i].length() > 0) {
                builder.setSpan(new ForegroundColorSpan(colors[i]), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // The time is added only when there is an answer and a stored time. With correct B, a user
        // answer of C and a time of 12, the line says the correct answer is B, your answer is C,
        // wrong, answered in 12 seconds.
        if (TextUtils.isEmpty(userAnswer) || isBlank(question.getQwastetime())) {
            builder.append("。");
        } else {
            builder.append("，作答用时" + question.getQwastetime() + "秒。");
        }
        return builder;
    }
}
