/*
 * Lets the user grade, one at a time, the subjective questions of the paper held in
 * App.getInstance().testPaperNew, so that paper must be set before this activity starts.
 * currentIndex picks what showQuestion renders, and the previous and next buttons move it within
 * bounds. Saving validates the typed score against the question's fenzhi and posts it. On a
 * response, the score is written to the question, and the screen either advances to the next
 * question or, after the last one, opens ReportActNew for the paper and finishes.
 */
package cn.selvenor.questionnew;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.domain.QuestionNew;
import cn.selvenor.domain.TestPaperNew;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.pic.HtmlTextRenderer;
import cn.selvenor.view.CustomToast;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ScoreSubjectActNew extends BaseActivity implements View.OnClickListener {
    private TestPaperNew paper;
    /**
     * These are the paper's own question objects as returned by getStudyedSubjectQuestions.
     * onJsonResponse calls setScore on them directly.
     */
    private List<QuestionNew> questions;

    private TextView difficultyView, solutionView;
    private TextView scoreView, curQuestionView, doneView;
    private TextView userAnswerView;
    private LinearLayout layout_titel, layout_stem;
    private Button btn_save, afterButton, nextButton;
    private EditText scoreEdit;

    /**
     * A 0-based position in questions; the on-screen counter shows it plus one.
     */
    private int currentIndex = 0;
    /**
     * Holds the parsed score from the moment it is sent until the response arrives and writes it
     * into the question.
     */
    private double inputScore;
    /**
     * Remembers which question the pending save belongs to. The response then updates that
     * question even if currentIndex has since changed.
     */
    private int savingIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initData();
        initViews();
    }

    private void initData() {
        App.addActivity(this);
        paper = App.getInstance().testPaperNew;
        questions = paper.getStudyedSubjectQuestions();
    }

    private void initViews() {
        setContentView(R.layout.activity_score_subjectnew);

        curQuestionView = (TextView) findViewById(R.id.cur_question);
        ((TextView) findViewById(R.id.total_question)).setText(String.valueOf(questions.size()));
        ((TextView) findViewById(R.id.unit_name)).setText(paper.getUnitname());

        scoreEdit = (EditText) findViewById(R.id.score_edit_text);
        scoreView = (TextView) findViewById(R.id.score);
        difficultyView = (TextView) findViewById(R.id.lbl_difficulty_solution);
        solutionView = (TextView) findViewById(R.id.lbl_solution);
        userAnswerView = (TextView) findViewById(R.id.score_user_answer);

        layout_titel = (LinearLayout) findViewById(R.id.score_lyt_title);
        layout_stem = (LinearLayout) findViewById(R.id.score_lyt_stem);

        btn_save = (Button) findViewById(R.id.score_save);
        btn_save.setOnClickListener(this);
        afterButton = (Button) findViewById(R.id.score_after);
        afterButton.setOnClickListener(this);
        nextButton = (Button) findViewById(R.id.score_next);
        nextButton.setOnClickListener(this);
        doneView = (TextView) findViewById(R.id.bt_score_subject_done);
        doneView.setOnClickListener(this);

        showQuestion();
    }

    private void showQuestion() {
        // Clamps currentIndex into 0 to size minus 1 before the list is read.
        if (currentIndex < 0) {
            currentIndex = 0;
        } else if (currentIndex > questions.size() - 1) {
            currentIndex = questions.size() - 1;
        }

        curQuestionView.setText(String.valueOf(currentIndex + 1));
        QuestionNew question = questions.get(currentIndex);

        scoreView.setText(question.getFenzhi() + "");
        // Only positive saved scores are pre-filled, so a saved score of 0 comes back as an empty
        // field.
        if (question.getScore() > 0) {
            scoreEdit.setText(question.getScore() + "");
        } else {
            scoreEdit.setText("");
        }

        userAnswerView.setText(question.getUserAnswerTxt());

        // An extent of "0" hides the difficulty line; any other value is appended to the
        // difficulty label.
        if ("0".equals(question.getExtent())) {
            difficultyView.setVisibility(View.GONE);
        } else {
            difficultyView.setVisibility(View.VISIBLE);
            difficultyView.setText(getString(R.string.difficulty_solution1) + question.getExtent());
        }

        try {
            // HtmlTextRenderer does its rendering in its constructor. Each render is wrapped
            // separately, so one failure is only printed and the remaining parts still render.
            new HtmlTextRenderer(this, solutionView, question.getExplanation(), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // title
        if (TextUtils.isEmpty(question.getTitle())) {
            layout_titel.setVisibility(View.GONE);
        } else {
            layout_titel.setVisibility(View.VISIBLE);
            try {
                new HtmlTextRenderer(this, (TextView) findViewById(R.id.score_question_title), question.getTitle(), false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // stem
        layout_stem = (LinearLayout) findViewById(R.id.score_lyt_stem);
        if (TextUtils.isEmpty(question.getStem())) {
            layout_stem.setVisibility(View.GONE);
        } else {
            layout_stem.setVisibility(View.VISIBLE);
            try {
                new HtmlTextRenderer(this, (TextView) findViewById(R.id.score_question_stem), question.getStem(), false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void saveScore() {
        QuestionNew question = questions.get(currentIndex);

        // Blank or whitespace-only input is rejected before parsing.
        if (TextUtils.isEmpty(scoreEdit.getText().toString().trim())) {
            showToast("请输入评分");
        } else {

            try {
                // Unparsable input is rejected. Accepted values run from 0 to fenzhi inclusive,
                // e.g. fenzhi 10 accepts 10 but rejects 10.5.
                inputScore = Double.parseDouble(scoreEdit.getText().toString().trim());
            } catch (NumberFormatException e) {
                showToast("请输入评分");
                return;
            }
            if (inputScore > question.getFenzhi()) {
                showToast("输入的分值过大");
            } else if (inputScore < 0) {
                showToast("输入的分值不能小于0分");
            } else {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("sessionid", App.getAccount(context).getSessionid());
                params.put("uid", App.getAccount(context).getUid());
                params.put("paperid", paper.getPaperid());
                params.put("qid", question.getQid());
                // The trimmed text is sent, not the parsed double, so the server receives exactly
                // what was typed, such as "7.50".
                params.put("score", scoreEdit.getText().toString().trim());
                savingIndex = currentIndex;
                // savingIndex is set before the request, so the response knows which question it
                // belongs to.
                requestData("https://api.quizapp.example/App/rating.ashx", params, TASK_ID_SCORE);
            }
        }
    }

    /**
     * Passes the extras that ReportActNew reads, then finishes, so going back does not return to
     * grading.
     */
    private void finishWithReport() {
        Intent intent = new Intent(this, ReportActNew.class);
        intent.putExtra("reportPaperId", paper.getPaperid());
        intent.putExtra("learnType", paper.getLearnType());
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        NBSEventTraceEngine.onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.bt_score_subject_done:
                finishWithReport();
                break;
            case R.id.score_save:
                saveScore();
                break;
            case R.id.score_after:
                // Moving past either end shows a toast and leaves currentIndex unchanged.
                if (currentIndex == 0) {
                    CustomToast.makeText(this, "已经是第一题", Toast.LENGTH_SHORT).show();
                } else {
                    --currentIndex;
                    showQuestion();
                }
                break;
            case R.id.score_next:
                if (currentIndex == questions.size() - 1) {
                    CustomToast.makeText(this, "已经是最后一题", Toast.LENGTH_SHORT).show();
                } else {
                    ++currentIndex;
                    showQuestion();
                }
                break;

            default:
                break;
        }
        NBSEventTraceEngine.onClickEventExit();
    }

    /**
     * Tags the rating request, so the response callbacks route to the score case.
     */
    private static final int TASK_ID_SCORE = 1;

    @Override
    protected void onNetworkError(int taskId) {
        // On failure only a toast is shown: no score is stored and the index stays put, so the
        // user can save again.
        switch (taskId) {
            case TASK_ID_SCORE:
                showToast("本题得分保存失败,请重新尝试");
                break;

            default:
                break;
        }
    }

    @Override
    protected void onRequestError(int taskId) {
        switch (taskId) {
            case TASK_ID_SCORE:
                showToast("本题得分保存失败,请重新尝试");
                break;

            default:
                break;
        }
    }

    @Override
    protected void onJsonResponse(JSONObject response, int taskId) {
        switch (taskId) {
            case TASK_ID_SCORE:
                // The response body is not read. With three questions, saving index 1 moves to
                // index 2, while saving index 2 opens the report.
                questions.get(savingIndex).setScore(inputScore);
                if (savingIndex < questions.size() - 1) {
                    currentIndex = savingIndex + 1;
                    showQuestion();
                } else if (savingIndex == questions.size() - 1) {
                    finishWithReport();
                }
                break;

            default:
                break;
        }
    }
}
