/*
 * Shows the answer sheet of the shared new-style test paper as a grid of numbered cells, and sends
 * the chosen question back to the calling activity as a result. A grid tap returns question_index
 * and subquestion_index, except for struct 2 questions, which first open QuestionDialog and come
 * back through onSubQuestionSelect. The submit area opens a quit dialog whose confirmation posts
 * the study time and then hands in the paper with tag 99. The tag 99 reply opens either the
 * subject scoring screen or the report and closes the question screens, while a failed tag 99
 * request shows a retry toast.
 */
package cn.selvenor.questionnew;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.domain.QuestionNew;
import cn.selvenor.domain.TestPaperNew;
import cn.selvenor.ExamTypeHelper;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.view.BaseDialog;
import cn.selvenor.view.CustomToast;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class QuestionSelectActNew extends BaseActivity implements View.OnClickListener, QuestionDialog.OnSubQuestionSelectListener {

    /**
     * The shared paper from App.getInstance().testPaperNew; the grid, the quit request and the
     * hand-in request all read it.
     */
    private TestPaperNew paper;
    /**
     * Replaced in readIntentExtras by the intent's studyMode extra. It chooses the exam colours,
     * hides the submit button in analysis mode and sets how QuestionDialog is opened.
     */
    public QuestionActNew.StudyMode studyMode = QuestionActNew.StudyMode.EnumStudyMode_Practice;
    /**
     * Study time passed in by the caller and sent unchanged as times when quitting.
     */
    private long studySecond = 0;//学习时长
    /**
     * Sent as lastqid on hand-in; it stays -1 when the intent carries none.
     */
    private int lastQid = -1;//最后做过的题的ID

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readIntentExtras();
        initViews();
    }

    private void readIntentExtras() {
        App.addActivity(this);
        Intent intent = getIntent();
        paper = App.getInstance().testPaperNew;
        // A missing extra yields null here, which matches no mode, so the screen then behaves as
        // neither exam nor analysis.
        studyMode = (QuestionActNew.StudyMode) intent.getSerializableExtra("studyMode");
        studySecond = intent.getLongExtra("studySecond", 0);
        lastQid = intent.getIntExtra("lastqid", -1);
    }

    private void initViews() {
        setContentView(R.layout.activity_question_select_new);

        TextView title = (TextView) findViewById(R.id.test_title);
        title.setText(paper.getUnitname());

        GridView selectGrid = (GridView) findViewById(R.id.select_grid_view);
        selectGrid.setAdapter(new QuestionGridAdapter(paper));
        selectGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                NBSEventTraceEngine.onItemClickEnter(view, position, this);
                // Grid positions follow the paper's question list order, which is the same list
                // the adapter draws from.
                QuestionNew question = paper.getQuestionList().get(position);
                // Struct 2 questions hold sub-questions, so a dialog lets the user pick one and
                // reports back through onSubQuestionSelect; other questions return at once with
                // sub-question 0.
                if (question.getStruct() == 2) {
                    QuestionDialog questionDialog = new QuestionDialog(QuestionSelectActNew.this, question, studyMode == QuestionActNew.StudyMode.EnumStudyMode_Exam);
                    questionDialog.selectedIndex = position;
                    questionDialog.setOnSelectListener(QuestionSelectActNew.this);
                    questionDialog.show();
                } else {
                    Intent data = new Intent();
                    data.putExtra("question_index", position);
                    data.putExtra("subquestion_index", 0);
                    setResult(RESULT_OK, data);
                    App.finishSameActivities(QuestionSelectActNew.this);
                }
                NBSEventTraceEngine.onItemClickExit();
            }
        });

        findViewById(R.id.title_bar_back).setOnClickListener(this);
        findViewById(R.id.submit_layout).setOnClickListener(this);
        // In analysis mode the submit area is removed from the layout, so the quit dialog cannot
        // be opened from it.
        if (studyMode == QuestionActNew.StudyMode.EnumStudyMode_Analysis) {
            findViewById(R.id.submit_layout).setVisibility(View.GONE);
        }
    }

    /**
     * The first button reports the study time and then hands the paper in as finished; the second
     * button does nothing beyond closing the dialog.
     */
    public void showQuitDialog() {
        showTwoButtonDialog(getString(R.string.app_alert), "您即将退出本次学习？", "已经完成", new BaseDialog.OnDialogButtonClickListener() {
            @Override
            public void onButtonClick(int which, View v) {
                quitLearning();
                handInPaper(true);
            }
        }, "继续学习", new BaseDialog.OnDialogButtonClickListener() {
            @Override
            public void onButtonClick(int which, View v) {

            }
        }, true);
    }

    /**
     * Sends the session, the course, the unit id that ExamTypeHelper derives from the learn type
     * and current unit, the learn type and studySecond. No tag is given, and onJsonResponse
     * ignores every tag but 99.
     */
    public void quitLearning() {
        HashMap<String, String> data = new HashMap<>();
        data.put("sessionid", App.getAccount(context).getSessionid());
        data.put("uid", App.getAccount(context).getUid());
        data.put("courseid", App.getInstance().course.getCourseId() + "");
        data.put("unitid", ExamTypeHelper.getUnitIdFor(paper.getLearnType(), App.getInstance().unit));
        data.put("type", paper.getLearnType());
        data.put("times", studySecond + "");
        requestData("https://api.quizapp.example/App/quitlearning.ashx", data);
    }

    /**
     * 交卷
     */
    public void handInPaper(Boolean blnFinish) {
        HashMap<String, String> params = new HashMap<>();
        params.put("sessionid", App.getAccount(context).getSessionid());
        params.put("uid", App.getAccount(context).getUid());
        // State "1" marks a finished paper and "2" an unfinished one; accuracy is always sent as
        // "0".
        if (blnFinish) {
            params.put("state", "1");
        } else {
            params.put("state", "2");
        }
        params.put("accuracy", "0");
        params.put("paperid", paper.getPaperid());
        params.put("lastqid", String.valueOf(lastQid));
        // Tag 99 routes the reply to the navigation in onJsonResponse and routes failures to the
        // retry toast.
        requestData("https://api.quizapp.example/App/handinpaper.ashx", params, 99);
    }

    @Override
    public void onClick(View v) {
        NBSEventTraceEngine.onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.title_bar_back:
                onBackPressed();
                break;
            case R.id.submit_layout:
                showQuitDialog();
                break;
        }
        NBSEventTraceEngine.onClickEventExit();
    }

    /**
     * Draws one numbered cell for each paper question and colours it by answer state, engine mode
     * and study mode.
     */
    public class QuestionGridAdapter extends BaseAdapter {
        private TestPaperNew paper;

        public QuestionGridAdapter(TestPaperNew paper) {
            this.paper = paper;
        }

        @Override
        public int getCount() {
            return paper.getQuestionList().size();
        }

        @Override
        public Object getItem(int position) {
            // Items are the question ids, while item ids are the one-based numbers shown in the
            // cells.
            return getQidAt(position);
        }

        public String getQidAt(int position) {
            return paper.getQuestionList().get(position).getQid();
        }

        @Override
        public long getItemId(int position) {
            // One-based index used as the cell label: position 0 reads "1".
            return position + 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GridItemHolder holder;
            // Recycled cells keep their holder in the view tag, so the label lookup runs once per
            // inflated cell.
            if (convertView == null) {
                holder = new GridItemHolder();
                convertView = LayoutInflater
                        .from(context)
                        .inflate(R.layout.item_select_question_gridnew, null);
                holder.textView = (TextView) convertView.findViewById(R.id.ItemText);
                convertView.setTag(holder);
            } else {
                holder = (GridItemHolder) convertView.getTag();
            }
            holder.textView.setText("" + this.getItemId(position));
            // The theme's blue and white text attributes are resolved on every call, and getColor
            // below uses their resourceId.
            TypedValue white = null, blue = null;
            try {
                blue = new TypedValue();
                QuestionSelectActNew.this.getTheme().resolveAttribute(R.attr.text_color_lbl_blue, blue, true);
                white = new TypedValue();
                QuestionSelectActNew.this.getTheme().resolveAttribute(R.attr.text_color_white, white, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            QuestionNew question = paper.getQuestionList().get(position);
            if (question.getStruct() == 2) {
                //材料题
                boolean answered = false;
                // A material question counts as answered once any sub-question's isRight differs
                // from "0"; an empty sub-question list leaves it unanswered.
                for (QuestionNew subquestion : question.getSubquestionList()) {
                    if (!subquestion.isRight().equals("0")) {
                        answered = true;
                        break;
                    }
                }
                if (!answered) {
                    holder.textView.setTextColor(QuestionSelectActNew.this.getResources().getColor(blue.resourceId));
                    holder.textView.setBackgroundResource(R.drawable.circle_question_noanswer);
                } else if (studyMode == QuestionActNew.StudyMode.EnumStudyMode_Exam) {
                    holder.textView.setTextColor(QuestionSelectActNew.this.getResources().getColor(white.resourceId));
                    holder.textView.setBackgroundResource(R.drawable.circle_subject_question);
                } else {
                    holder.textView.setTextColor(QuestionSelectActNew.this.getResources().getColor(white.resourceId));
                    holder.textView.setBackgroundResource(R.drawable.circle_groupobj_question);
                }
            } else {
                // Outside exam mode, engine modes 1 to 3 show right or wrong, mode 4 gets its own
                // answered mark, and any other mode is always drawn as unanswered.
                switch (question.getEnginemode()) {
                    case 1:
                    case 2:
                    case 3: {
                        String isRight = question.isRight();
                        if (isRight.equals("0")) {
                            holder.textView.setTextColor(QuestionSelectActNew.this.getResources().getColor(blue.resourceId));
                            holder.textView.setBackgroundResource(R.drawable.circle_question_noanswer);
                        } else if (studyMode == QuestionActNew.StudyMode.EnumStudyMode_Exam) {
                            holder.textView.setTextColor(QuestionSelectActNew.this.getResources().getColor(white.resourceId));
                            holder.textView.setBackgroundResource(R.drawable.circle_subject_question);
                        } else {
                            // Only "1" counts as right; any other value except "0" is drawn as
                            // wrong.
                            if (isRight.equals("1")) {
                                holder.textView.setTextColor(QuestionSelectActNew.this.getResources().getColor(white.resourceId));
                                holder.textView.setBackgroundResource(R.drawable.circle_question_right);
                            } else {
                                holder.textView.setTextColor(QuestionSelectActNew.this.getResources().getColor(white.resourceId));
                                holder.textView.setBackgroundResource(R.drawable.circle_question_wrong);
                            }
                        }
                    }
                    break;
                    case 4: {
                        if (question.isRight().equals("0")) {
                            holder.textView.setTextColor(QuestionSelectActNew.this.getResources().getColor(blue.resourceId));
                            holder.textView.setBackgroundResource(R.drawable.circle_question_noanswer);
                        } else if (studyMode == QuestionActNew.StudyMode.EnumStudyMode_Exam) {
                            holder.textView.setTextColor(QuestionSelectActNew.this.getResources().getColor(white.resourceId));
                            holder.textView.setBackgroundResource(R.drawable.circle_subject_question);
                        } else {
                            holder.textView.setTextColor(QuestionSelectActNew.this.getResources().getColor(white.resourceId));
                            holder.textView.setBackgroundResource(R.drawable.circle_subject_question_answer);
                        }
                    }
                    break;
                    default:
                        holder.textView.setTextColor(QuestionSelectActNew.this.getResources().getColor(blue.resourceId));
                        holder.textView.setBackgroundResource(R.drawable.circle_question_noanswer);
                        break;
                }
            }
            return convertView;
        }

        class GridItemHolder {
            TextView textView;
        }
    }

    @Override
    protected void onJsonResponse(JSONObject obj, int tag) {
        switch (tag) {
            case 99:
                // If subject questions were studied, the subject scoring screen opens instead of
                // the report, and the return skips the report path.
                if (paper.getStudyedSubjectQuestions().size() > 0) {

                    startActivity(new Intent(this, ScoreSubjectActNew.class));
                    App.finishActivitiesOf(QuestionActNew.class);
                    finish();
                    return;

                }
                Intent intent = new Intent(this, ReportActNew.class);
                intent.putExtra("reportPaperId", paper.getPaperid());
                intent.putExtra("learnType", paper.getLearnType());
                startActivity(intent);

                // Closes the question screens and this screen so that back does not lead into the
                // submitted paper.
                App.finishActivitiesOf(QuestionActNew.class);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onNetworkError(int tag) {
        // A hand-in that fails shows the resubmit toast and leaves this screen open, so the user
        // can submit again.
        switch (tag) {
            case 99: {
                CustomToast.makeText(context, "试卷提交失败！请重新提交！", Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }

    @Override
    protected void onRequestError(int tag) {
        // Request errors on tag 99 get the same toast as network errors, and other tags are
        // ignored.
        switch (tag) {
            case 99: {
                CustomToast.makeText(context, "试卷提交失败！请重新提交！", Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }

    /**
     * 选中小题
     *
     * @param questionIndex
     * @param subquestionIndex
     */
    @Override
    public void onSubQuestionSelect(int questionIndex, int subquestionIndex) {
        // Carries the same result extras as a plain grid tap, but with the sub-question picked in
        // QuestionDialog.
        Intent data = new Intent();
        data.putExtra("question_index", questionIndex);
        data.putExtra("subquestion_index", subquestionIndex);
        setResult(RESULT_OK, data);
        App.finishSameActivities(QuestionSelectActNew.this);
    }
}
