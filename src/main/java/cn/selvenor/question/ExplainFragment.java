/*
 * Fills the explain panel for one question with the answer line, difficulty, explanation,
 * statistics, exam point, knowledge video button and note. setQuestion only stores a new question,
 * while updateQuestion also calls refresh. refresh does nothing until onCreateView has built the
 * views, and onCreateView calls it itself. The note button opens NoteEditAct, and its result
 * writes the new note back to the question and to the view.
 */
package cn.selvenor.question;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.selvenor.R;
import cn.selvenor.domain.Question;
import cn.selvenor.main.HomeFragment;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 边做边看解析（答题页 lyt_explain）：正确答案与您的答案、难度、解析、统计、考点、知识点视频和笔记。
 * QuestionFragment 添加并显示/隐藏；作答后由 updateQuestion 按试题当前作答重新显示。
 * 知识点视频按钮的点击由 ExplainClickListener 处理（m28 为 1 播放视频，其它值打开考点精解）。
 */
public class ExplainFragment extends Fragment implements View.OnClickListener {

    QuestionAct activity;
    Question question;
    private String learnType;

    private View rootView;
    private TextView answerView;
    private TextView difficultyView;
    private TextView explanationView;
    private TextView statisticView;
    private TextView noteView;

    public static ExplainFragment newInstance(Bundle extras) {
        ExplainFragment fragment = new ExplainFragment();
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        // The host must be a QuestionAct or this cast fails.
        activity = (QuestionAct) act;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A question stored with setQuestion before onCreate is kept instead of the one in the
        // arguments.
        if (question == null) {
            question = (Question) getArguments().getSerializable("question");
        }
        learnType = getArguments().getString("learnType");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_question_explain, null);
        answerView = (TextView) rootView.findViewById(R.id.lbl_answer);
        difficultyView = (TextView) rootView.findViewById(R.id.lbl_difficulty);
        explanationView = (TextView) rootView.findViewById(R.id.lbl_explanation);
        statisticView = (TextView) rootView.findViewById(R.id.Statistic);
        noteView = (TextView) rootView.findViewById(R.id.lbl_note);
        rootView.findViewById(R.id.btn_edit_note).setOnClickListener(this);
        refresh();
        return rootView;
    }

    /**
     * 换成另一道（同一道的新）试题但不重新显示
     */
    public void setQuestion(Question question) {
        this.question = question;
    }

    /**
     * 换成试题并重新显示
     */
    public void updateQuestion(Question question) {
        this.question = question;
        refresh();
    }

    /**
     * 按试题当前的作答状态重新显示解析
     */
    public void refresh() {
        // Before the view exists, or without a question, nothing is drawn; onCreateView calls
        // refresh again once the views are found.
        if (rootView == null || question == null) {
            return;
        }
        // Built from the answer currently stored on the question, so calling it after an answer is
        // submitted shows the new result.
        answerView.setText(ChoiceFragment.buildAnswerLine(question));

        // 难度："0" 不显示
        if ("0".equals(question.getExtent()) || ChoiceFragment.isBlank(question.getExtent())) {
            difficultyView.setVisibility(View.GONE);
        } else {
            difficultyView.setVisibility(View.VISIBLE);
            // The difficulty value is appended to a prefix from a string resource.
            difficultyView.setText(getString(R.string.difficulty_solution1) + question.getExtent());
        }

        // 解析
        ChoiceFragment.renderHtml(getActivity(), explanationView, question.getExplanation(), false);

        // 统计
        if (question.getStatistics() == null || TextUtils.isEmpty(question.getStatistics().trim())) {
            // Null or whitespace-only statistics show a placeholder; otherwise a fixed prefix is
            // removed from the text.
            statisticView.setText("本题暂无统计");
        } else {
            statisticView.setText(question.getStatistics().replace("帮考统计：", ""));
        }

        // 考点
        if (TextUtils.isEmpty(question.getZhishidian())) {
            rootView.findViewById(R.id.testing_centre).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.testing_centre).setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.testing_centre_text)).setText(question.getZhishidian());
        }

        // 知识点视频：m28 为 0（或没有配置）不显示，1 播放视频，其它打开考点精解
        View knowledgeView = rootView.findViewById(R.id.explain_knowledge);
        // The module config comes from a static field on HomeFragment and may be null, which hides
        // the button just as a missing m28 does.
        JSONObject config = HomeFragment.moduleConfig;
        if (TextUtils.isEmpty(question.getVideocode()) || config == null || !config.has("m28")
                || config.optInt("m28") == 0) {
            knowledgeView.setVisibility(View.GONE);
        } else {
            knowledgeView.setVisibility(View.VISIBLE);
            // A new listener is set on each refresh, with mode 1 when m28 is 1 and mode 3 for any
            // other nonzero value.
            rootView.findViewById(R.id.explain_knowledge_img)
                    .setOnClickListener(new ExplainClickListener(this, config.optInt("m28") == 1 ? 1 : 3));
        }

        // 笔记
        noteView.setText(question.getNoteContent());
    }

    @Override
    public void onClick(View v) {
        NBSEventTraceEngine.onClickEventEnter(v, this);
        if (v.getId() == R.id.btn_edit_note) {
            Intent intent = new Intent(getActivity(), NoteEditAct.class);
            intent.putExtra("question", (Serializable) question);
            intent.putExtra("learnType", learnType);
            // Request code 0 is the one onActivityResult matches.
            startActivityForResult(intent, 0);
        }
        NBSEventTraceEngine.onClickEventExit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result with data updates the note; cancelling leaves the question's
        // note unchanged.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK && data != null) {
            String content = data.getStringExtra("content");
            question.setNoteContent(content);
            // The view may not exist yet, but the note is still stored on the question for the
            // next refresh.
            if (noteView != null) {
                noteView.setText(content);
            }
        }
    }
}
