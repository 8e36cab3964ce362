/*
 * Shows the answer report for one submitted paper. On creation it reads paperId and learnType from
 * the intent and requests the paper record from the server. onJsonResponse parses the record into
 * testPaper, and showReport then fills the progress circle, times and counts, and refreshes a grid
 * of numbered question cells coloured by answer state. Tapping a cell, an explain button or a
 * sub-question in QuestionDialog places the full paper (or its wrong-only copy) in
 * App.getInstance().testPaperNew, then starts QuestionActNew in analysis mode. A lower list offers
 * the other units or knowledge points, depending on the static isKnowledgeMode flag, and picking
 * one reopens that selection screen and finishes this one.
 */
package cn.selvenor.questionnew;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import util.StringUtils;

import adapter.KnowledgeAdapter;
import adapter.UnitSpinnerAdapter;
import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.domain.Knowledge;
import cn.selvenor.domain.QuestionNew;
import cn.selvenor.domain.TestPaperNew;
import cn.selvenor.domain.Unit;
import cn.selvenor.ExamTypeHelper;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.question.KnowledgePointUnitAct;
import cn.selvenor.question.SelectUnitAct;
import cn.selvenor.view.CircleProgressView;
import cn.selvenor.view.ReportGridView;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** 用于展示答题卡页面 */
public class ReportActNew extends BaseActivity implements View.OnClickListener, QuestionDialog.OnSubQuestionSelectListener {
    /**
     * The flag is static, so it is shared by every instance. It is read only in initViews, so it
     * must be set before this activity is created. When true, the lower list shows knowledge
     * points taken from KnowledgePointUnitAct; when false, it shows units taken from
     * SelectUnitAct.
     */
    public static boolean isKnowledgeMode = false;

    /**
     * Stays null until the report response parses. The grid adapter and openQuestion both check
     * for null, so the screen can be touched before the data arrives.
     */
    private TestPaperNew testPaper;

    private String paperId;
    private String learnType;
    /**
     * Captured from App at startup and used only by buildRequestParams to derive the unitid
     * parameter.
     */
    private Unit unit;

    private CircleProgressView progressView;
    private ReportGridView gridView;
    private ReportGridAdapter gridAdapter;
    private ListView unitListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The report request is issued before the layout is set. Its result is rendered later by
        // showReport, which needs the views that initViews looks up.
        initData();
        initViews();
    }

    private void initData() {
        App.addActivity(this);
        // ScoreSubjectActNew starts this screen with these same extra keys.
        paperId = getIntent().getStringExtra("reportPaperId");
        learnType = getIntent().getStringExtra("learnType");
        unit = App.getInstance().unit;

        requestReport(paperId);
    }

    private void initViews() {
        setContentView(R.layout.activity_question_reportnew);
        progressView = (CircleProgressView) findViewById(R.id.report_circle_progress_view);

        findViewById(R.id.title_bar_menu_btn).setOnClickListener(this);
        findViewById(R.id.view_error_explain).setOnClickListener(this);
        findViewById(R.id.view_all_explain).setOnClickListener(this);
        findViewById(R.id.lay_toact_show_error).setOnClickListener(this);

        gridView = (ReportGridView) findViewById(R.id.reportGridView);
        gridAdapter = new ReportGridAdapter();
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NBSEventTraceEngine.onItemClickEnter(view, position, this);
                // A grid position is the question-list index, because the adapter's count equals
                // the list size.
                QuestionNew q = testPaper.getQuestionList().get(position);
                // Questions with struct 2 open a QuestionDialog instead of jumping straight in.
                // The chosen sub-question comes back through onSubQuestionSelect with the page and
                // sub-page indices.
                if (q.getStruct() == 2) {
                    QuestionDialog questionDialog = new QuestionDialog(ReportActNew.this, q, false, true);
                    questionDialog.selectedIndex = position;
                    questionDialog.setOnSelectListener(ReportActNew.this);
                    questionDialog.show();
                } else {
                    // 普通演示模式
                    App.getInstance().testPaperNew = testPaper;
                    Intent intent = new Intent(ReportActNew.this, QuestionActNew.class);
                    intent.putExtra("isAnalysisMode", true);
                    intent.putExtra("learnType", learnType);
                    intent.putExtra("question_index", position);
                    intent.putExtra("subquestion_index", 0);
                    startActivity(intent);
                }
                NBSEventTraceEngine.onItemClickExit();
            }
        });
        unitListView = (ListView) findViewById(R.id.listView_activity_question_report);
        BaseAdapter adapter;
        unitListView.setFocusable(false);
        if (isKnowledgeMode) {
            // Copies the list, so removing the current entry does not change the list held by
            // KnowledgePointUnitAct.
            List<Knowledge> knowledgeList = new ArrayList<Knowledge>(KnowledgePointUnitAct.getUnitList());
            if (!knowledgeList.isEmpty()) {
                // Drops the current knowledge point so that only the others are offered. remove
                // matches by equals, so nothing is removed if the current entry is absent.
                knowledgeList.remove(KnowledgePointUnitAct.getCurrentUnit());
            }
            adapter = new KnowledgeAdapter(context, R.layout.item_select_unit, knowledgeList);
        } else {
            List<Unit> unitList = new ArrayList<Unit>(SelectUnitAct.getUnits());
            if (!unitList.isEmpty()) {
                // Same as above for units: the unit currently held by App is left out of the
                // choices.
                unitList.remove(App.getInstance().unit);
            }
            adapter = new UnitSpinnerAdapter(ReportActNew.this, R.layout.item_select_unit, unitList, true);
        }

        View layout_rcourse = findViewById(R.id.layoutPractice_activity_question_report);
        // When nothing remains after the removal, the whole practice section is hidden and no
        // click listener is attached.
        if (adapter.isEmpty()) {
            layout_rcourse.setVisibility(View.GONE);
        } else {
            layout_rcourse.setVisibility(View.VISIBLE);
            unitListView.setAdapter(adapter);
            unitListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    NBSEventTraceEngine.onItemClickEnter(view, position, this);
                    Object obj = parent.getItemAtPosition(position);

                    if (obj instanceof Unit) {
                        Integer index = 0;
                        Unit unit = (Unit) obj;
                        // Reopens SelectUnitAct with the chosen unit's id and closes the report.
                        index = unit.getUnitid();
                        Intent intent = new Intent(context, SelectUnitAct.class);
                        intent.putExtra("unitid", index);
                        startActivity(intent);
                        finish();
                    } else if (obj instanceof Knowledge) {
                        int index = 0;
                        Knowledge knowledge = (Knowledge) obj;
                        // 找到它在列表中的位置传过去
                        for (int i = 0; i < KnowledgePointUnitAct.getUnitList().size(); i++) {
                            Knowledge k = KnowledgePointUnitAct.getUnitList().get(i);
                            if (knowledge == k) {
                                index = i;
                                break;
                            }
                        }

                        Intent intent = new Intent(context, KnowledgePointUnitAct.class);
                        intent.putExtra("pos", index);
                        startActivity(intent);
                        finish();
                    }
                    NBSEventTraceEngine.onItemClickExit();
                }
            });
        }

    }

    /**
     * One cell per top-level question. Each cell shows a 1-based number plus an optional score
     * label, and its style comes from the question's answer fields.
     */
    public class ReportGridAdapter extends BaseAdapter {
        @Override
        public Object getItem(int position) {
            return getQidAt(position);
        }

        @Override
        public int getCount() {
            // Zero items while testPaper is null, so getView is reached only after a paper has
            // been parsed.
            return testPaper == null ? 0 : testPaper.getQuestionList().size();
        }

        public String getQidAt(int position) {
            return testPaper == null ? "" : testPaper.getQuestionList().get(position).getQid();
        }

        @Override
        public long getItemId(int position) {
            // The id doubles as the cell label: position 0 shows "1", position 9 shows "10".
            return testPaper == null ? 0 : position + 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_select_question_gridnew, null);
                holder.text = (TextView) convertView.findViewById(R.id.ItemText);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The score label is hidden on every bind, because a recycled view may still show a
            // score from another cell. Only the branches below turn it back on.
            holder.text.setText(getItemId(position) + "");
            ((TextView) convertView.findViewById(R.id.report_item_record)).setVisibility(View.GONE);

            // 获取字体颜色
            TypedValue value = null;
            TypedValue textColorWhite = null;
            try {
                // Both theme colours are resolved on every bind: the blue colour is for unanswered
                // cells and the white colour for answered ones.
                value = new TypedValue();
                getTheme().resolveAttribute(R.attr.text_color_lbl_blue, value, true);
                textColorWhite = new TypedValue();
                getTheme().resolveAttribute(R.attr.text_color_white, textColorWhite, true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            QuestionNew question = testPaper.getQuestionList().get(position);
            if (question.getStruct() == 2) {
                boolean hasDone = false;
                boolean hasScore = false;
                double score = 0;
                // A group counts as done if any sub-question has a non-zero isright. Only
                // sub-questions with isright 3 add to the score. Example: sub-questions with
                // isright 0, 3 (score 2) and 3 (score 1.5) mark the group done with a sum of 3.5,
                // shown through StringUtils.formatNumber plus "分".
                for (QuestionNew subQuestion : question.getSubquestionList()) {
                    if (subQuestion.getIsright() != 0) {
                        hasDone = true;
                        if (subQuestion.getIsright() == 3) {
                            score += subQuestion.getScore();
                            hasScore = true;
                        }
                    }
                }

                // An untouched group gets the unanswered style. A touched group always gets the
                // group drawable, whatever its results; the score label appears only if some
                // sub-question had isright 3.
                if (hasDone == false) {
                    holder.text.setTextColor(getResources().getColor(value.resourceId));
                    holder.text.setBackgroundResource(R.drawable.circle_question_noanswer);
                } else {
                    holder.text.setTextColor(getResources().getColor(textColorWhite.resourceId));
                    holder.text.setBackgroundResource(R.drawable.circle_groupobj_question);
                    if (hasScore) {
                        ((TextView) convertView.findViewById(R.id.report_item_record)).setText(StringUtils.formatNumber(score) + "分");
                        ((TextView) convertView.findViewById(R.id.report_item_record)).setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // For engine modes 1 to 3, isright 0 means unanswered, 1 gets the right drawable
                // and any other value gets the wrong drawable. Mode 4 treats any non-zero isright
                // as answered and shows the question's score. Every other mode is always drawn as
                // unanswered.
                switch (question.getEnginemode()) {
                    case 1:
                    case 2:
                    case 3:
                        if (question.getIsright() == 0) {
                            holder.text.setTextColor(getResources().getColor(value.resourceId));
                            holder.text.setBackgroundResource(R.drawable.circle_question_noanswer);
                        } else if (question.getIsright() == 1) {
                            holder.text.setTextColor(getResources().getColor(textColorWhite.resourceId));
                            holder.text.setBackgroundResource(R.drawable.circle_question_right);
                        } else {
                            holder.text.setTextColor(getResources().getColor(textColorWhite.resourceId));
                            holder.text.setBackgroundResource(R.drawable.circle_question_wrong);
                        }
                        break;
                    case 4:
                        if (question.getIsright() == 0) {
                            holder.text.setTextColor(getResources().getColor(value.resourceId));
                            holder.text.setBackgroundResource(R.drawable.circle_question_noanswer);
                        } else {
                            holder.text.setTextColor(getResources().getColor(textColorWhite.resourceId));
                            holder.text.setBackgroundResource(R.drawable.circle_subject_question_answer);
                            ((TextView) convertView.findViewById(R.id.report_item_record)).setText(StringUtils.formatNumber(question
                                    .getScore())
                                    + "分");
                            ((TextView) convertView.findViewById(R.id.report_item_record)).setVisibility(View.VISIBLE);
                        }
                        break;

                    default:
                        holder.text.setTextColor(getResources().getColor(value.resourceId));
                        holder.text.setBackgroundResource(R.drawable.circle_question_noanswer);
                        break;
                }
            }

            return convertView;

        }

        class ViewHolder {
            TextView text;
        }

    }

    /**
     * 显示报告
     */
    private void showReport() {
        // Learn types that pass ExamTypeHelper.isNotExcludedType show an accuracy percentage; all
        // others show a total score.
        if (ExamTypeHelper.isNotExcludedType(learnType)) {
            progressView.setmTextType("正确率");
            // test paper return result is : "50%" so I set to "50"
            String currentaccuracy = testPaper.getCurrentaccuracy().replace("%", "");
            if (TextUtils.isEmpty(currentaccuracy)) {
                currentaccuracy = "0";
            }
            // The animation takes a rounded integer while the text keeps the original string. For
            // example, "66.7" animates to 67 but still reads 66.7.
            progressView.startAnimationWithText(Math.round(Float.valueOf(currentaccuracy)), "%", currentaccuracy);
        } else {
            progressView.setmTextType("分数");

            String currentaccuracytmp = testPaper.getCurrentaccuracy().replace("%", "");// 例如“50.0%”
            if (TextUtils.isEmpty(currentaccuracytmp)) {
                currentaccuracytmp = "0";
            }
            double studyedSubjectScore = testPaper.getStudyedSubjectScore();
            // In score mode, the stripped currentaccuracy value is taken as points and the
            // subjective score is added. For example, "40" plus 12.5 gives 52.5, shown with an
            // animation value of 0.
            double value = Double.valueOf(currentaccuracytmp) + studyedSubjectScore;

            progressView.startAnimationWithText(0, "分", StringUtils.formatNumber(value));
        }

        progressView.setFocusable(true);
        progressView.setFocusableInTouchMode(true);
        progressView.requestFocus();

        ((TextView) findViewById(R.id.lyt_question_time)).setText(StringUtils.formatClockDuration((int) testPaper.getWastetime()));
        // Counts are read by the keys totalnum, rightnum and wrongnum. A missing key joins into
        // the text as "null".
        Map<String, Integer> studyedStatus = testPaper.getStudyedStatus();
        ((TextView) findViewById(R.id.lbl_right_number)).setText((studyedStatus.get("totalnum") + "道"));
        // Rebinds the grid now that getCount can see the parsed paper.
        gridAdapter.notifyDataSetChanged();

        ((TextView) findViewById(R.id.unit_name)).setText(testPaper.getUnitname());
        StringBuffer buffer = new StringBuffer();
        // Shows the hand-in time followed by the elapsed time in Chinese duration form, inside
        // full-width parentheses.
        buffer.append(testPaper.getHandintime() + "（" + StringUtils.formatChineseDuration((int) testPaper.getWastetime()) + "）");
        ((TextView) findViewById(R.id.submit_time)).setText(buffer.toString());

        ((TextView) findViewById(R.id.lbl_right_error_number)).setText("答对" + studyedStatus.get("rightnum") + "道 "
                + "错误" + studyedStatus.get("wrongnum") + "道");
    }

    /**
     * Builds the shared request fields: session and uid from the stored account, the course from
     * App, and unitid derived by ExamTypeHelper from learnType and the captured unit.
     * requestReport then adds paperid on top.
     */
    private HashMap<String, String> buildRequestParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sessionid", App.getAccount((Context) this).getSessionid());
        params.put("uid", App.getAccount((Context) this).getUid());
        params.put("courseid", String.valueOf(App.getInstance().course.getCourseId()));
        String newUnitid = ExamTypeHelper.getUnitIdFor(learnType, unit);
        params.put("unitid", newUnitid);
        params.put("type", learnType);
        params.put("videosource", "aly");// 表示阿里云
        return params;
    }

    /**
     * Tags the request, so the three response callbacks below can route to the report case.
     */
    private static final int TASK_ID_REPORT = 1;

    private void requestReport(String paperId) {
        HashMap<String, String> params = buildRequestParams();
        params.put("paperid", paperId);
        requestData("https://api.quizapp.example/App/loadpaper/loadrecordpaper.ashx", params, TASK_ID_REPORT, true, true);
    }

    @Override
    protected void onNetworkError(int taskId) {
        // A network failure and a request failure both end in the same toast. There is no retry,
        // and testPaper stays as it was.
        switch (taskId) {
            case TASK_ID_REPORT:
                showToast("答题报告获取失败");
                break;

            default:
                break;
        }
    }

    @Override
    protected void onRequestError(int taskId) {
        switch (taskId) {
            case TASK_ID_REPORT:
                showToast("答题报告获取失败");
                break;

            default:
                break;
        }
    }

    @Override
    protected void onJsonResponse(JSONObject response, int taskId) {
        switch (taskId) {
            case TASK_ID_REPORT:
                try {
                    // testPaper is assigned only when parsing succeeds. On a JSONException it
                    // keeps its earlier value (null on the first load) and a toast is shown.
                    this.testPaper = TestPaperNew.parse(response);
                    showReport();
                } catch (JSONException e) {
                    e.printStackTrace();
                    showToast("答题报告获取失败");
                }
                break;

            default:
                break;
        }
    }

    /**
     * Returns early until a paper has loaded, because the buttons are clickable from the start.
     * The explain buttons pass -1 for both indices, while the dialog callback passes real
     * positions.
     */
    private void openQuestion(boolean showErrorsOnly, int pageIndex, int subPagerIndex) {
        if (testPaper == null) {
            return;
        }
        if (showErrorsOnly) {
            // The wrong-only copy comes from testPaper.getWrongQuestionPaper; the full paper is
            // published otherwise.
            TestPaperNew wrongPaper = testPaper.getWrongQuestionPaper();
            App.getInstance().testPaperNew = wrongPaper;
        } else {
            App.getInstance().testPaperNew = testPaper;
        }
        // 演示模式
        Intent intent = new Intent(ReportActNew.this, QuestionActNew.class);
        intent.putExtra("isAnalysisMode", true);
        intent.putExtra("learnType", learnType);
        intent.putExtra("question_index", pageIndex);
        intent.putExtra("subquestion_index", subPagerIndex);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        NBSEventTraceEngine.onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.title_bar_menu_btn:
                finish();
                break;
            case R.id.view_error_explain:
            // Both error-explanation controls open the wrong-only paper.
            case R.id.lay_toact_show_error:// 查看错误解析
                openQuestion(true, -1, -1);
                break;
            case R.id.view_all_explain:// 查看全部解析
                openQuestion(false, -1, -1);
                break;

            default:
                break;
        }
        NBSEventTraceEngine.onClickEventExit();
    }

    @Override
    public void onSubQuestionSelect(int pageIndex, int subPagerIndex) {
        // Always opens the full paper, because the dialog's indices refer to positions in the full
        // question list.
        openQuestion(false, pageIndex, subPagerIndex);
    }
}
