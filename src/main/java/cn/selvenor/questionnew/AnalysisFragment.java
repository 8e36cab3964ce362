/*
 * Shows a new-bank question's answer line, difficulty, explanation, statistics, test point,
 * knowledge-point entry and note. refresh fills every view from the question's current fields, and
 * it does nothing before onCreateView has run. The note button opens NoteEditAct for a result, and
 * the returned text is written into both the question and the note view. The knowledge entry
 * either plays the question's video or asks the host QuestionActNew to show page 3, depending on
 * the module configuration.
 */
package cn.selvenor.questionnew;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import cn.selvenor.domain.QuestionNew;
import cn.selvenor.main.HomeFragment;
import cn.selvenor.pic.HtmlTextRenderer;
import cn.selvenor.question.NoteEditAct;
import cn.selvenor.question.QuestionVideoAct;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.net.URLDecoder;

import org.json.JSONObject;

/**
 * 答案解析（新题库）：正确答案与用户答案、难度、解析、统计、考点、知识点视频和笔记。
 * Added by each question type fragment into its lyt_explain and re-rendered by refresh() from the
 * shared (mutated) question.
 */
public class AnalysisFragment extends Fragment implements View.OnClickListener {
    /**
     * Request code that onActivityResult matches to recognise the note editor's result.
     */
    private static final int REQUEST_NOTE = 0x4e;

    /**
     * Cast in onAttach: the host must be a QuestionActNew, whose showPage the knowledge listener
     * uses.
     */
    QuestionActNew activity;
    QuestionNew question;
    /**
     * Passed to NoteEditAct unchanged; null if the arguments lack it.
     */
    private String learnType;

    private View rootView;
    private TextView answerView;
    private TextView difficultyView;
    private TextView explanationView;
    private TextView statisticView;
    private TextView noteView;

    public static AnalysisFragment newInstance(Bundle args) {
        AnalysisFragment fragment = new AnalysisFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        activity = (QuestionActNew) act;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must contain a serialized QuestionNew under "question".
        question = (QuestionNew) getArguments().getSerializable("question");
        learnType = getArguments().getString("learnType");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_analysis_questionnew, null);
        answerView = (TextView) rootView.findViewById(R.id.lbl_answer);
        difficultyView = (TextView) rootView.findViewById(R.id.lbl_difficulty);
        explanationView = (TextView) rootView.findViewById(R.id.lbl_explanation);
        statisticView = (TextView) rootView.findViewById(R.id.Statistic);
        noteView = (TextView) rootView.findViewById(R.id.lbl_note);
        rootView.findViewById(R.id.btn_edit_note).setOnClickListener(this);
        // All views are looked up before this call because refresh uses every one of them.
        refresh();
        return rootView;
    }

    /**
     * 按试题当前的作答状态重新显示解析
     */
    public void refresh() {
        // Returns quietly before onCreateView or without a question, so callers need not track the
        // view lifecycle.
        if (rootView == null || question == null) {
            return;
        }
        showAnswer();

        // 难度："0" 不显示
        if (TextUtils.isEmpty(question.getExtent()) || "0".equals(question.getExtent())) {
            difficultyView.setVisibility(View.GONE);
        } else {
            difficultyView.setVisibility(View.VISIBLE);
            difficultyView.setText(getString(R.string.difficulty_solution1) + question.getExtent());
        }

        // 解析
        try {
            // Rendering errors are printed and swallowed so the remaining sections still get
            // filled.
            new HtmlTextRenderer(getActivity(), explanationView, question.getExplanation(), false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 统计
        if (question.getStatistics() == null || TextUtils.isEmpty(question.getStatistics().trim())) {
            statisticView.setText("本题暂无统计");
        } else {
            // A fixed leading label is removed from the statistics text; blank or whitespace-only
            // statistics show the placeholder instead.
            statisticView.setText(question.getStatistics().replace("帮考统计：", ""));
        }

        // 考点
        if (TextUtils.isEmpty(question.getZhishidian())) {
            rootView.findViewById(R.id.testing_centre).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.testing_centre).setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.testing_centre_text)).setText(question.getZhishidian());
        }

        // 知识点视频：m28 为 0 不显示，1 播放视频，其它打开知识点页面
        View knowledgeView = rootView.findViewById(R.id.explain_knowledge);
        if (TextUtils.isEmpty(question.getVideocode())) {
            knowledgeView.setVisibility(View.GONE);
        } else {
            JSONObject config = HomeFragment.moduleConfig;
            // A missing config or a missing m28 key defaults to mode 1, which plays the video;
            // mode 0 hides the entry even when a video code exists.
            int mode = (config != null && config.has("m28")) ? config.optInt("m28") : 1;
            if (mode == 0) {
                knowledgeView.setVisibility(View.GONE);
            } else {
                knowledgeView.setVisibility(View.VISIBLE);
                // A fresh listener replaces the previous one on every refresh, so a changed mode
                // takes effect.
                rootView.findViewById(R.id.explain_knowledge_img).setOnClickListener(new KnowledgeButtonListener(this, mode));
            }
        }

        // 笔记
        noteView.setText(question.getNotecontent());
    }

    /**
     * 同 refresh()：判断题、多选题以此名重新显示解析
     */
    public void refreshContent() {
        refresh();
    }

    /**
     * 正确答案/用户答案/对错，与作答用时
     */
    private void showAnswer() {
        String userAnswer = question.getUseranswer();
        // Subjective answers show only the user's text, URL-decoded as UTF-8; if decoding fails
        // the raw text is shown.
        if (question.getEnginemode() == 4) {
            if (TextUtils.isEmpty(userAnswer)) {
                answerView.setText("您未回答这道题。");
            } else {
                String text = userAnswer;
                try {
                    text = URLDecoder.decode(userAnswer, "utf-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                answerView.setText("您的答案是：" + text);
            }
            return;
        }

        // The five segments are the label, correct answer, result text, user answer and closing
        // text. They are coloured dark grey, green, dark grey, red and dark grey. The user answer
        // and closing text stay empty unless the answer is wrong.
        String[] parts = new String[5];
        parts[0] = "正确答案是：";
        parts[1] = TextUtils.isEmpty(question.getAnswer()) ? "" : question.getAnswerTxt();
        parts[3] = "";
        parts[4] = "";
        if (TextUtils.isEmpty(userAnswer)) {
            parts[2] = "，您未回答这道题";
        } else if ("1".equals(question.isRight())) {
            parts[2] = "，恭喜您，回答正确";
        } else {
            parts[2] = "，您的答案是：";
            parts[3] = question.getUserAnswerTxt();
            parts[4] = "，很遗憾，回答错误";
        }
        int[] colors = new int[]{Color.rgb(51, 51, 51), Color.rgb(27, 157, 30), Color.rgb(51, 51, 51),
                Color.rgb(255, 0, 0), Color.rgb(51, 51, 51)};

        SpannableStringBuilder builder = new SpannableStringBuilder();
        for (int i = 0; i < parts.length; i++) {
            int start = builder.length();
            builder.append(parts[i]);
            // Empty segments get no span, so only visible text is coloured.
            if (parts[i].length() > 0) {
                builder.setSpan(new ForegroundColorSpan(colors[i]), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // The time appears only for an answered question with a stored time, e.g. 15 gives
        // "，作答用时15秒。"; otherwise the line just ends with a full stop.
        if (TextUtils.isEmpty(userAnswer) || TextUtils.isEmpty(question.getQwastetime())) {
            builder.append("。");
        } else {
            builder.append("，作答用时" + question.getQwastetime() + "秒。");
        }
        answerView.setText(builder);
    }

    @Override
    public void onClick(View v) {
        NBSEventTraceEngine.onClickEventEnter(v, this);
        if (v.getId() == R.id.btn_edit_note) {
            Intent intent = new Intent(getActivity(), NoteEditAct.class);
            // The whole question goes to the editor; the edited note comes back through
            // onActivityResult.
            intent.putExtra("question", question);
            intent.putExtra("learnType", learnType);
            startActivityForResult(intent, REQUEST_NOTE);
        }
        NBSEventTraceEngine.onClickEventExit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result with data is applied. The question is updated too, so a later refresh
        // keeps the new note; noteView is checked because the view may not exist.
        if (requestCode == REQUEST_NOTE && resultCode == Activity.RESULT_OK && data != null) {
            String content = data.getStringExtra("content");
            question.setNotecontent(content);
            if (noteView != null) {
                noteView.setText(content);
            }
        }
    }

    /**
     * Click handler from AnalysisFragment. Type 1 plays the video for the question. Any other type
     * switches the host activity to page 3.
     */
    static class KnowledgeButtonListener implements View.OnClickListener {

        final AnalysisFragment fragment;
        /**
         * The m28 mode read in refresh; mode 0 never gets a listener because its entry is hidden.
         */
        final int type;

        KnowledgeButtonListener(AnalysisFragment analysisfragment, int i) {
            fragment = analysisfragment;
            type = i;
        }

        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            if (type != 1) {
                fragment.activity.showPage(3);
                // Exit is recorded on each branch before returning, so it pairs with the enter call
                // above.
                NBSEventTraceEngine.onClickEventExit();
                return;
            } else {
                // The title falls back to "暂无标题" when the question has no zhishidian.
                fragment.startActivity((new Intent(fragment.activity, QuestionVideoAct.class)).putExtra("vid", fragment.question.getVideocode())
                        .putExtra("title", TextUtils.isEmpty(fragment.question.getZhishidian()) ? "暂无标题" : fragment.question.getZhishidian()));
                NBSEventTraceEngine.onClickEventExit();
                return;
            }
        }
    }
}
