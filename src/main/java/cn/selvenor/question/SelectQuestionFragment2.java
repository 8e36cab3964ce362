/*
 * Shows the current test paper as a grid of numbered, colour-coded question cells and handles
 * handing in the paper or leaving to continue later. Tapping a cell sends its zero-based index to
 * the host QuestionAct's handler and goes back. Hand-in stops counting, then loadPaperData
 * refreshes the wasted time. checkScoreSubjects then either submits directly or first opens
 * ScoreSubjectAct, and a reply to request 1 opens ReportAct. Continue-later posts state "2" as
 * request 3, whose reply finishes the host. The host must be a QuestionAct, and the paper comes
 * from App.getInstance().testPaper.
 */
package cn.selvenor.question;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import util.HttpUtil;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.domain.Course;
import cn.selvenor.domain.Question;
import cn.selvenor.domain.TestPaper;
import cn.selvenor.domain.Unit;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.view.BaseDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each handler casts getActivity() to QuestionAct or BaseActivity, so hosting this fragment
 * elsewhere fails with a ClassCastException.
 */
public class SelectQuestionFragment2 extends BaseQuestionFragment implements View.OnClickListener {
    private TextView btnHandInPaper;
    private TextView btnHandInPaperContinue;
    /**
     * Captured from the App singleton in onCreateView and read by the submit and load requests;
     * the adapter and isLearnTypeTwo read the singleton directly instead.
     */
    private TestPaper testPaper;
    private Unit unit;
    private Course course;

    /**
     * Callers must put a Unit under "unit" and a Course under "course", because onCreate casts
     * both and loadPaperData dereferences course.
     */
    public static SelectQuestionFragment2 newInstance(Bundle bundle) {
        SelectQuestionFragment2 fragment = new SelectQuestionFragment2();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        unit = (Unit) bundle.get("unit");
        course = (Course) bundle.get("course");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so layout params from the container are not applied to the
        // root view.
        View v = inflater.inflate(R.layout.fragment_select_question, null);
        testPaper = App.getInstance().testPaper;
        initViews(v);
        return v;
    }

    private void initViews(View v) {
        v.findViewById(R.id.title_bar_menu_btn).setOnClickListener(this);
        ((TextView) v.findViewById(R.id.test_title)).setText(testPaper.getUnitname());
        GridView gv = (GridView) v.findViewById(R.id.select_grid_view);
        gv.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // The adapter keeps its own reference to the singleton paper, so cell colours follow
        // whatever paper is there when the grid redraws.
        gv.setAdapter(new QuestionGridAdapter(App.getInstance().testPaper));
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NBSEventTraceEngine.onItemClickEnter(view, position, this);
                // The grid position is zero-based, while the cell label is position + 1, so the
                // cell labelled "3" sends page 2.
                int page = position;
                ((QuestionAct) getActivity()).handler.obtainMessage(0, page, -1).sendToTarget();

                ((QuestionAct) getActivity()).timing = true;
                // Going back is done after queuing the page message, so the question screen
                // receives the page index before this grid is dismissed.
                getActivity().onBackPressed();
                NBSEventTraceEngine.onItemClickExit();
            }
        });
        btnHandInPaper = (TextView) v.findViewById(R.id.btn_handinpaper);
        btnHandInPaper.setOnClickListener(this);
        btnHandInPaperContinue = (TextView) v.findViewById(R.id.btn_handinpaper_continue);
        btnHandInPaperContinue.setOnClickListener(this);

        // Learn type "2" is the one mode whose hand-in skips the server submit, as submitPaper
        // shows.
        if (isLearnTypeTwo()) {
            btnHandInPaper.setText("查看结果");
            btnHandInPaperContinue.setText("下次继续学习");
        } else {
            btnHandInPaper.setText("交卷");
            btnHandInPaperContinue.setText("中途退出");
        }
        // Runs after both branches, so the hand-in button always shows this label and only the
        // continue button's text depends on the learn type.
        btnHandInPaper.setText("交卷并查看结果");
    }

    @Override
    public void onHandlerMessage(Message msg) {
        super.onHandlerMessage(msg);
        // Message 0 is the one submitPaper sends for learn type "2", so that mode reaches the
        // report without the hand-in request.
        switch (msg.what) {
            case 0:
                ((QuestionAct) getActivity()).uploadStudyTime();
                Intent intent = new Intent(getActivity(), ReportAct.class).putExtras(getArguments());
                // The report is started from the activity with request code 6, then the host is
                // finished, so the question screen does not stay on the back stack.
                getActivity().startActivityForResult(intent, 6);
                getActivity().finish();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        NBSEventTraceEngine.onClickEventEnter(v, this);
        // Each path that leaves without submitting calls restartCounting first, while each path
        // that submits calls uploadStudyTime and clears countable before any request is sent.
        switch (v.getId()) {
            case R.id.title_bar_menu_btn:
                ((QuestionAct) getActivity()).restartCounting();
                getActivity().onBackPressed();
                break;
            case R.id.btn_handinpaper:// 交卷
                // A complete paper, or learn type "2" even when incomplete, is handed in at once;
                // any other incomplete paper needs confirmation, and cancelling resumes counting
                // and returns to the questions.
                if (App.getInstance().testPaper.isAllAnswerd()) {
                    ((QuestionAct) getActivity()).uploadStudyTime();
                    ((QuestionAct) getActivity()).countable = false;
                    loadPaperData();
                } else {
                    if (isLearnTypeTwo()) {
                        ((QuestionAct) getActivity()).uploadStudyTime();
                        ((QuestionAct) getActivity()).countable = false;
                        loadPaperData();
                    }else {
                        ((BaseActivity) getActivity()).showTwoButtonDialog(getString(R.string.app_alert), "你还有题目未做完，确定交卷吗？", "交卷",
                                new BaseDialog.OnDialogButtonClickListener() {
                                    @Override
                                    public void onButtonClick(int tag, View v) {
                                        ((QuestionAct) getActivity()).uploadStudyTime();
                                        ((QuestionAct) getActivity()).countable = false;
                                        loadPaperData();
                                    }
                                }, getString(R.string.app_cancel), new BaseDialog.OnDialogButtonClickListener() {
                                    @Override
                                    public void onButtonClick(int tag, View v) {
                                        try {
                                            ((QuestionAct) getActivity()).restartCounting();
                                            getActivity().onBackPressed();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                    }
                }

                break;
            case R.id.btn_handinpaper_continue:// 继续考试
                // A fully answered paper cannot be saved for later; the alert is shown and nothing
                // is sent.
                if (App.getInstance().testPaper.isAllAnswerd()) {
                    showAlert("题目已答完，无法继续学习");
                } else {
                    ((BaseActivity) getActivity()).showTwoButtonDialog(getString(R.string.app_alert), "确定下次继续学习吗？", "确定",
                            new BaseDialog.OnDialogButtonClickListener() {
                                @Override
                                public void onButtonClick(int tag, View v) {
                                    ((QuestionAct) getActivity()).uploadStudyTime();
                                    ((QuestionAct) getActivity()).countable = false;
                                    submitContinue();
                                }
                            }, getString(R.string.app_cancel), new BaseDialog.OnDialogButtonClickListener() {
                                @Override
                                public void onButtonClick(int tag, View v) {
                                    ((QuestionAct) getActivity()).restartCounting();
                                    getActivity().onBackPressed();
                                }
                            });
                }

                break;
        }
        NBSEventTraceEngine.onClickEventExit();
    }

    private boolean isLearnTypeTwo() {
        // TextUtils.equals treats a null learn type as unequal to "2", so a paper without a learn
        // type takes the ordinary exam path.
        return TextUtils.equals("2", App.getInstance().testPaper.getLearnType());
    }

    /**
     * Collects questions that still need manual scoring: types 4, 5, 7, 8 or 9 whose isRight is
     * anything but "0". For example, a type 4 answer marked "2" is collected, while an unanswered
     * type 4 ("0") or an answered type 1 is not. An empty result submits at once.
     */
    private void checkScoreSubjects() {
        List<Question> questionList = testPaper.getQuestionList();
        List<Question> questions = new ArrayList<Question>();
        for (Question question : questionList) {
            int type = question.getType();
            if (!"0".equals(question.isRight())) {
                if (type == 8 || type == 4 || type == 5
                        || type == 7 || type == 9) {
                    questions.add(question);
                }
            }
        }
        if (questions.size() == 0) {
            submitPaper();
        } else {
            // The list is handed over through the App singleton, so ScoreSubjectAct reads it from
            // there.
            App.getInstance().questions = questions;
            Intent intent = new Intent(context, ScoreSubjectAct.class);
            // The fragment's own startActivityForResult is used, so the result comes back to this
            // fragment's onActivityResult under request code 2.
            startActivityForResult(intent, 2);
        }
    }

    private void submitContinue() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sessionid", App.getAccount(context).getSessionid());
        params.put("uid", App.getAccount(context).getUid());
        params.put("state", "2");
        // Learn types "5" and "6" report accuracy as the right-answer record turned into a string;
        // other types send the paper's accuracy value as it is.
        if (TextUtils.equals("5", testPaper.getLearnType()) || TextUtils.equals("6", testPaper.getLearnType())) {
            params.put("accuracy", String.valueOf(testPaper.getRightRecord()));
        } else {
            params.put("accuracy", testPaper.getAccuracy());
        }
        params.put("paperid", testPaper.getPaperId());
        // Request id 3 routes the reply to onJsonResponse, which finishes the host without showing
        // a report.
        requestWithId("https://api.edu-app.example/App/handinpaper.ashx", params, 3);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK from the scoring screen submits the paper; a cancelled result leaves it
        // unsubmitted, with countable already cleared.
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case 2:    // 主观
                    submitPaper();
                    break;
            }
        }
    }

    public void submitPaper() {
        if(this.isLearnTypeTwo()){
            // For learn type "2" nothing is posted; the empty message goes to onHandlerMessage
            // case 0, which opens the report directly.
            handler.sendEmptyMessage(0);
        }else {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("sessionid", App.getAccount(context).getSessionid());
            params.put("uid", App.getAccount(context).getUid());
            // Same body as submitContinue, except that state "1" marks a final hand-in and the
            // reply comes back under request id 1.
            params.put("state", "1");
            if (TextUtils.equals("5", testPaper.getLearnType()) || TextUtils.equals("6", testPaper.getLearnType())) {
                params.put("accuracy", String.valueOf(testPaper.getRightRecord()));
            } else {
                params.put("accuracy", testPaper.getAccuracy());
            }
            params.put("paperid", testPaper.getPaperId());
            requestWithId("https://api.edu-app.example/App/handinpaper.ashx", params, 1);
        }
    }

    @Override
    protected void onJsonResponse(JSONObject json, int requestId) throws Exception {
        // The ids match those passed to requestWithId: 3 from submitContinue and 1 from
        // submitPaper; any other id is ignored.
        switch (requestId) {
            case 3:
                //移除计时
                ((QuestionAct) getActivity()).countable = false;
                getActivity().finish();
                break;
            case 1: // 提交
                // The fragment arguments, including unit and course, are forwarded so the report
                // screen gets the same context.
                Intent intent = new Intent(getActivity(), ReportAct.class).putExtras(getArguments());
                getActivity().startActivityForResult(intent, 6);
                getActivity().finish();
                break;
        }
    }

    /**
     * 重新加载试卷提交数据
     */
    private void loadPaperData() {
        // Loading is dismissed on every outcome, in both handleLoadResult and the error listener,
        // before scoring continues.
        showLoading(false);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sessionid", App.getAccount(context).getSessionid());
        params.put("uid", App.getAccount(context).getUid());
        params.put("paperid", testPaper.getPaperId());
        params.put("courseid", String.valueOf(course.getCourseId()));
        params.put("type", testPaper.getLearnType());
        // The unit id depends on the learn type, through the shared resolver in
        // SelectQuestionFragment.
        params.put("unitid", SelectQuestionFragment.resolveUnitId(testPaper.getLearnType(), unit));
        params.put("videosource", "aly");
        HttpUtil.postString("https://api.edu-app.example/App/loadinitbylid_v2.ashx", params, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                handleLoadResult(response);
            }

            // Every outcome except a crash goes on to checkScoreSubjects, so a failed refresh
            // never blocks hand-in. Errcode 40051 passes the current session id to
            // handleSessionExpired and then still continues. With errcode 0 the wasted time is
            // overwritten, and optInt yields 0 when the key is missing. Any other errcode leaves
            // the time as it was.
            public void handleLoadResult(String response) {
                dismissLoading();
                try {
                    JSONObject json = NBSJSONObjectInstrumentation.init(response);
                    int errcode = json.optInt("errcode");
                    if (40051 == errcode) {
                        handleSessionExpired(App.getAccount(context).getSessionid());
                    } else if (errcode == 0) {
                        int wastetime = json.optInt("wastetime");
                        testPaper.setWastetime(wastetime);
                    }
                    checkScoreSubjects();
                } catch (JSONException e) {
                    e.printStackTrace();
                    checkScoreSubjects();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                dismissLoading();
                // A network failure also proceeds to submission, so hand-in works offline up to
                // the point of the submit request.
                checkScoreSubjects();
            }
        });
    }

    /**
     * One cell per question in list order; the label comes from getItemId and the colour from the
     * question's type and isRight state.
     */
    public class QuestionGridAdapter extends BaseAdapter {
        private TestPaper testPaper;


        @Override
        public Object getItem(int position) {
            // Returns the question's id string rather than the Question object.
            return getQuestionId(position);
        }

        public QuestionGridAdapter(TestPaper tp) {
            this.testPaper = tp;
        }

        @Override
        public int getCount() {
            return testPaper.getQuestionList().size();
        }

        public String getQuestionId(int position) {
            return testPaper.getQuestionList().get(position).getqId();
        }

        @Override
        public long getItemId(int position) {
            // Ids are one-based so they can serve directly as the visible question number.
            return position + 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled cells reuse the ViewHolder stored in the tag, so a new cell view is
            // inflated only when no recycled view is passed in.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_select_question_grid, null);
                holder.itemText = (TextView) convertView.findViewById(R.id.ItemText);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.itemText.setText(getItemId(position) + "");

            //获取主题文字颜色
            TypedValue typedValueBlue = null;
            TypedValue typedValueWhite = null;
            try {
                if (typedValueBlue == null)
                    typedValueBlue = new TypedValue();
                // Both colours are resolved from the current theme on every getView call, so a
                // theme change is reflected when the grid redraws.
                getContext().getTheme().resolveAttribute(R.attr.text_color_lbl_blue, typedValueBlue, true);
                if (typedValueWhite == null)
                    typedValueWhite = new TypedValue();
                getContext().getTheme().resolveAttribute(R.attr.text_color_white, typedValueWhite, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Question question = testPaper.getQuestionList().get(position);
            // Type 10 questions carry branch questions and are coloured by all their parts, but
            // only once their detail is loaded; until then they show as unanswered.
            if("10".equals(String.valueOf(question.getType()))){
                if(question.isHasLoadDetail()){
                    boolean isExistWrong = false, isExistNoAnswer = false;
                    if ("2".equals(question.isRight())) {
                        isExistWrong = true;
                    } else if ("0".equals(question.isRight())) {
                        isExistNoAnswer = true;
                    }
                    if (question.getBranchque() != null) {
                        // Wrong beats unanswered: a wrong part breaks the loop at once. For parts
                        // "1", "0", "2" the second sets unanswered, the third sets wrong and
                        // stops, so the cell is drawn wrong.
                        for (int i = 0; i < question.getBranchque().size(); i++) {
                            if ("2".equals(question.getBranchque().get(i).isRight())) {
                                isExistWrong = true;
                                break;
                            } else if ("0".equals(question.getBranchque().get(i).isRight())){
                                isExistNoAnswer = true;
                            }
                        }
                    }
                    //只要有错题就显示错题 没有错题只有未答显示未答 否则就是正确
                    if(isExistWrong) {
                        holder.itemText.setTextColor(getResources().getColor(typedValueWhite.resourceId));
                        holder.itemText.setBackgroundResource(R.drawable.circle_question_wrong);
                    }else if(isExistNoAnswer){
                        holder.itemText.setTextColor(getResources().getColor(typedValueBlue.resourceId));
                        holder.itemText.setBackgroundResource(R.drawable.circle_question_noanswer);
                    }else {
                        holder.itemText.setTextColor(getResources().getColor(typedValueWhite.resourceId));
                        holder.itemText.setBackgroundResource(R.drawable.circle_question_right);
                    }
                }else {
                    //题目选项显示为蓝色
                    holder.itemText.setTextColor(getResources().getColor(typedValueBlue.resourceId));
                    holder.itemText.setBackgroundResource(R.drawable.circle_question_noanswer);
                }
            }else {
              // For other types, "0" means unanswered, "1" right and any other value wrong. The
              // subjective types 4, 5, 7, 8 and 9 get their own drawables in the unanswered and
              // wrong cases.
              if ("0".equals(question.isRight())) {

                    if ("4".equals(String.valueOf(question.getType()))
                            || "5".equals(String.valueOf(question.getType()))
                            || "7".equals(String.valueOf(question.getType()))
                            || "8".equals(String.valueOf(question.getType()))
                            || "9".equals(String.valueOf(question.getType()))) {
                        holder.itemText.setTextColor(getResources().getColor(typedValueWhite.resourceId));
                        holder.itemText.setBackgroundResource(R.drawable.circle_subject_question);
                    } else {
                        holder.itemText.setTextColor(getResources().getColor(typedValueBlue.resourceId));
                        holder.itemText.setBackgroundResource(R.drawable.circle_question_noanswer);
                    }
                } else if ("1".equals(question.isRight())) {
                    holder.itemText.setTextColor(getResources().getColor(typedValueWhite.resourceId));
                    holder.itemText.setBackgroundResource(R.drawable.circle_question_right);
                } else {
                    if ("4".equals(String.valueOf(question.getType()))
                            || "5".equals(String.valueOf(question.getType()))
                            || "7".equals(String.valueOf(question.getType()))
                            || "8".equals(String.valueOf(question.getType()))
                            || "9".equals(String.valueOf(question.getType()))) {
                        holder.itemText.setTextColor(getResources().getColor(typedValueWhite.resourceId));
                        holder.itemText.setBackgroundResource(R.drawable.circle_subject_question_answer);
                    } else {
                        holder.itemText.setTextColor(getResources().getColor(typedValueWhite.resourceId));
                        holder.itemText.setBackgroundResource(R.drawable.circle_question_wrong);
                    }
                }

            }
            return convertView;
        }

        /**
         * Caches the label view so recycled cells skip findViewById.
         */
        class ViewHolder {
            TextView itemText;
        }
    }
}
