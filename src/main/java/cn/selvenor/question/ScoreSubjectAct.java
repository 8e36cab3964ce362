/*
 * Lets the user grade questions one at a time, with the question list, course, unit and test paper
 * read from the App singleton. showQuestion fills the page for the current position. Saving checks
 * the typed score against the full score shown on screen and posts it as request 1; onJsonResponse
 * then stores the score on the question and advances. The next button skips ahead without saving.
 * Once position passes the last question, the activity finishes with RESULT_OK.
 */
package cn.selvenor.question;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.domain.Course;
import cn.selvenor.domain.Question;
import cn.selvenor.domain.Unit;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.pic.HtmlTextRenderer;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import util.LogUtil2;

public class ScoreSubjectAct extends BaseActivity implements View.OnClickListener{

    private TextView questionIndexView;

    private Question currentQuestion;

    private Course course;

    private Unit unit;

    private List<Question> questions;

    private EditText scoreInput;//打分输入框

    private TextView totalScoreView;//总分数
    private TextView unitNameView;

    /**
     * Set when save is pressed and read again in onJsonResponse, so the value saved is the one
     * parsed at click time.
     */
    private double userScore;//用户打分
    private double fullScore;//题目总分值

    private LinearLayout stemLayout;
    private LinearLayout titleLayout;
    /**
     * Index into questions; each advance increments it before calling showQuestion.
     */
    public int position = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.addActivity(this);
        setContentView(R.layout.activity_subject);
        // Must run before the question count is read below, since questions is filled only here.
        loadData();

        unitNameView = (TextView) findViewById(R.id.score_unit_name);
        scoreInput = (EditText) findViewById(R.id.score_edit_text);
        TextView totalCount = (TextView) findViewById(R.id.score_total_question);

        totalCount.setText(String.valueOf(questions.size()));
        showQuestion(position);
        LogUtil2.logInfo("devuser", "第" + (position + 1) + "题,onAttach");

    }

    private void loadData(){

        course = App.getInstance().course;
        unit = App.getInstance().unit;
        questions = App.getInstance().questions;

    }

    private void showQuestion(int position){

        // Going past either end closes the screen; this is how finishing the list ends grading.
        // With 3 questions, pressing next at position 2 makes it 3, which finishes with RESULT_OK.
        if(position < 0 || position >= this.questions.size()){
            setResult(RESULT_OK);
            finish();
            return;
        }

        currentQuestion = questions.get(position);

        String text = "";

        // The header uses the unit title and falls back to the course name; if both are absent it
        // stays empty.
        if(unit != null && !TextUtils.isEmpty(unit.getTitle())){

            text = unit.getTitle();
        }else if(course != null){
            text = course.getCourseName();

        }

        unitNameView.setText(text);

        questionIndexView = (TextView) findViewById(R.id.score_cur_question);
        questionIndexView.setText(String.valueOf(position + 1));

        TextView userAnswerView = (TextView) findViewById(R.id.score_user_answer);
        TextView rightAnswerView = (TextView) findViewById(R.id.score_right_answer);
        totalScoreView = (TextView) findViewById(R.id.score);

        userAnswerView.setText(currentQuestion.getUserAnswerTxt());
        rightAnswerView.setText(currentQuestion.getAnswerTxt());
        // This displayed full score is the text that save later parses as fullScore, so its format
        // decides what passes the range check.
        totalScoreView.setText(currentQuestion.getQuestionScore(App.getInstance().testPaper.getFenzhi()));

        // Cleared so a score typed for one question is not carried over to the next.
        scoreInput.setText("");

        stemLayout=(LinearLayout)findViewById(R.id.score_lyt_stem);

        if(TextUtils.isEmpty(currentQuestion.getStem())){

            stemLayout.setVisibility(View.GONE);

        } else {

            stemLayout.setVisibility(View.VISIBLE);

            // A failed render is only logged; the stem layout stays visible.
            try {

                new HtmlTextRenderer(this, (TextView) findViewById(R.id.score_question_stem),
                        currentQuestion.getStem(), false );

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        titleLayout=(LinearLayout)findViewById(R.id.score_lyt_title);

        if (TextUtils.isEmpty(currentQuestion.getTitle())) {

            titleLayout.setVisibility(View.GONE);

        } else {

            titleLayout.setVisibility(View.VISIBLE);

            try {

                new HtmlTextRenderer(
                        this,
                        (TextView) findViewById(R.id.score_question_title),
                        currentQuestion.getTitle(), false  );

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Listeners are set again on every question, but they always point to this activity.
        Button commitButton = (Button) findViewById(R.id.score_save);
        commitButton.setOnClickListener(this);

        Button nextQuestion = (Button) findViewById(R.id.score_next);
        nextQuestion.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {

    /**
     * 插桩代码
     */
    NBSEventTraceEngine.onClickEventEnter(v, this);    switch (v.getId()) {

            case R.id.score_save:

                // A blank score is refused before any parsing happens.
                if(TextUtils.isEmpty(scoreInput.getText().toString().trim())){

                    showToast("请输入评分");
                    /**
                     * 插桩代码
                     */
                    NBSEventTraceEngine.onClickEventExit();                    return;
                }

                // If either text fails to parse, the input is refused. A blank total is read as 0,
                // so any positive score is then rejected. Example: total "5" with input "6" is
                // rejected, and input "5" is accepted.
                try {

                    userScore = Double.parseDouble(scoreInput.getText().toString().trim());
                    fullScore = Double.parseDouble(TextUtils.isEmpty(totalScoreView.getText().toString().trim())? "0" : totalScoreView.getText().toString().trim());

                } catch (NumberFormatException e) {
                    showToast("请输入评分");
                    NBSEventTraceEngine.onClickEventExit();
                    return;
                }

                // No lower bound is checked, so a negative number passes this test.
                if(userScore > fullScore){

                    showToast("输入的分值过大");
                    /**
                     * 插桩代码
                     */
                    NBSEventTraceEngine.onClickEventExit();                    return;
                }

                HashMap<String, String> params3 = new HashMap<>();
                params3.put("sessionid", App.getAccount(context).getSessionid());
                params3.put("uid", App.getAccount(context).getUid());
                params3.put("paperid", App.getInstance().testPaper.getPaperId());
                params3.put("qid", currentQuestion.getqId());
                // The trimmed text is sent as typed, not the parsed double.
                params3.put("score", scoreInput.getText().toString().trim());

                // Request id 1 is what onJsonResponse matches to record the score and move on.
                requestData("https://api.quizapp.example/App/rating.ashx", params3, 1);

                break;

            case R.id.score_next:

                // Moves on without saving; the previous question keeps whatever score it had.
                showQuestion(++position);

                break;
        }
    /**
     * 插桩代码
     */
    NBSEventTraceEngine.onClickEventExit();    }

    @Override
    protected void onJsonResponse(JSONObject jsonObject, int RequestID) {

        super.onJsonResponse(jsonObject, RequestID);

        // Only request 1 is handled; any other id changes nothing here.
        switch (RequestID){
            case 1:

                // The stored text comes from the double, so an input of "4" is saved as "4.0".
                currentQuestion.setScore(userScore + "");
                showQuestion(++position);

                break;
        }

    }

}
