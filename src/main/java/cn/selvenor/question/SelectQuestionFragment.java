/*
 * Shows a grid of the paper's questions and lets the learner jump to one, hand the paper in, or
 * suspend it. Tapping a cell passes its position to QuestionAct's handler and goes back. Handing
 * in reloads the paper data, then either submits at once or first sends the scorable questions to
 * ScoreSubjectAct and submits once that returns RESULT_OK. Submission and suspension post state 1
 * or 2 to the hand-in endpoint, and onJsonResponse routes the replies by request id: 1 opens
 * ReportAct and 3 finishes the activity. The title, submitPaper, submitPaperContinue and the
 * reload read the testPaper field, while the grid and the hand-in checks read App's shared paper.
 */
package cn.selvenor.question;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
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
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选题中心
 */
public class SelectQuestionFragment extends BaseQuestionFragment implements View.OnClickListener {
    private TextView handInPaperView;

    /**
     * Unit, course and paper are read from the fragment arguments in onCreate; testPaper falls
     * back to App's shared paper when the argument is absent.
     */
    private Unit unit;
    private Course course;
    private TestPaper testPaper;

    public static SelectQuestionFragment newInstance(Bundle args) {
        SelectQuestionFragment fragment = new SelectQuestionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Maps the learn type, then the unit, to the unitid request value. Learn types "5", "17" and
     * "30" give "-1", "-3" and "-5" whatever the unit is. Any other type uses the unit's id as a
     * string, so a unit with id 42 gives "42". A unit whose id is null gives "-1", and a null unit
     * gives "-3".
     */
    public static String resolveUnitId(String learnType, Unit mUnit) {
        String id;
        if ("5".equals(learnType)) {
            id = "-1";
        } else if ("17".equals(learnType)) {
            id = "-3";
        } else if ("30".equals(learnType)) {
            id = "-5";
        } else {
            if (mUnit != null) {
                id = mUnit.getUnitid() != null ? "" + mUnit.getUnitid() : "-1";
            } else {
                id = "-3";
            }
        }
        return id;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are required here: a fragment created without them fails on the first get, and
        // each cast assumes the stored value has that type.
        Bundle mArgs = getArguments();
        unit = (Unit) mArgs.get("unit");
        course = (Course) mArgs.get("course");
        testPaper = (TestPaper) mArgs.get("testPaper");
        if (testPaper == null) {
            testPaper = App.getInstance().testPaper;
        }
        // After this removal, the later putExtras(getArguments()) calls that open ReportAct
        // forward the remaining arguments without the paper.
        mArgs.remove("testPaper");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_question, null);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        view.findViewById(R.id.title_bar_menu_btn).setOnClickListener(this);
        TextView test_title = (TextView) view.findViewById(R.id.test_title);
        // The title comes from the testPaper field, which is already set because onCreate runs
        // before onCreateView.
        test_title.setText(testPaper.getUnitname());
        view.findViewById(R.id.submit_layout1).setVisibility(View.GONE);
        view.findViewById(R.id.submit_layout2).setVisibility(View.VISIBLE);
        GridView gridView = (GridView) view.findViewById(R.id.select_grid_view);
        gridView.setSelector(new ColorDrawable(0x000));  //取消GridView按压时的背景色
        // The adapter is built on App's shared paper, not the testPaper field, so the grid shows
        // that object's answers even when the arguments carried a different paper.
        gridView.setAdapter(new QuestionGridAdapter(App.getInstance().testPaper));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NBSEventTraceEngine.onItemClickEnter(view, position, this);
                ((QuestionAct) getActivity()).handler.obtainMessage(0, position, -1).sendToTarget();
                getActivity().onBackPressed();
                NBSEventTraceEngine.onItemClickExit();
            }
        });
        handInPaperView = (TextView) view.findViewById(R.id.handinpaper);
        handInPaperView.setOnClickListener(this);
        if (isLearnTypeTwo()) {
        }
    }

    @Override
    public void onHandlerMessage(Message msg) {
        super.onHandlerMessage(msg);
        switch (msg.what) {
            case 0:
                ((QuestionAct) getActivity()).uploadStudyTime();
                Intent intent = new Intent(getActivity(), ReportAct.class).putExtras(getArguments());
                getActivity().startActivityForResult(intent, 6);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        NBSEventTraceEngine.onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.title_bar_menu_btn:
                getActivity().onBackPressed();
                break;
            case R.id.handinpaper:
                final TestPaper testPaper = App.getInstance().testPaper;
                // A fully answered paper is submitted at once. Otherwise a confirm dialog asks
                // first, and its cancel button goes back. In both paths QuestionAct uploads study
                // time and clears countable before submitPaperAndFinish runs.
                if (testPaper.isAllAnswerd()) {
                    ((QuestionAct) getActivity()).uploadStudyTime();
                    ((QuestionAct) getActivity()).countable = false;
                    submitPaperAndFinish();
                } else {
                    ((BaseActivity) getActivity()).showTwoButtonDialog(getString(R.string.app_alert),
                            "你还有题目未做完，确定交卷吗？", "交卷", new BaseDialog.OnDialogButtonClickListener() {
                                @Override
                                public void onButtonClick(int which, View view) {
                                    ((QuestionAct) getActivity()).uploadStudyTime();
                                    ((QuestionAct) getActivity()).countable = false;
                                    submitPaperAndFinish();
                                }
                            }, getString(R.string.app_cancel), new BaseDialog.OnDialogButtonClickListener() {
                                @Override
                                public void onButtonClick(int which, View view) {
                                    getActivity().onBackPressed();
                                }
                            });
                }
                break;
            case R.id.btn_handinpaper_continue:
                // The continue button suspends the paper. It is refused with an alert when every
                // question is already answered. Otherwise, after confirmation, study time is
                // uploaded, countable is cleared and submitPaperContinue posts state 2.
                final TestPaper mTestPaper = App.getInstance().testPaper;
                if (mTestPaper.isAllAnswerd()) {
                    showAlert("题目已答完，无法继续学习");
                } else {
                    ((BaseActivity) getActivity()).showTwoButtonDialog(getString(R.string.app_alert),
                            "确定下次继续学习吗？", "确定", new BaseDialog.OnDialogButtonClickListener() {
                                @Override
                                public void onButtonClick(int which, View view) {
                                    ((QuestionAct) getActivity()).uploadStudyTime();
                                    ((QuestionAct) getActivity()).countable = false;
                                    submitPaperContinue();
                                }
                            }, getString(R.string.app_cancel), new BaseDialog.OnDialogButtonClickListener() {
                                @Override
                                public void onButtonClick(int which, View view) {
                                    getActivity().onBackPressed();
                                }
                            });
                }
                break;
        }
        NBSEventTraceEngine.onClickEventExit();
    }

    /**
     * Backs the grid with one cell per question of the given paper. Item ids are 1-based and
     * double as the visible cell label.
     */
    public class QuestionGridAdapter extends BaseAdapter {
        private TestPaper paper;

        public QuestionGridAdapter(TestPaper paper) {
            super();
            this.paper = paper;
        }

        @Override
        public int getCount() {
            // The paper's question list must be non-null; an empty list gives an empty grid.
            return this.paper.getQuestionList().size();
        }

        public String getQuestionId(int position) {
            return paper.getQuestionList().get(position).getqId();
        }

        @Override
        public Object getItem(int position) {
            return getQuestionId(position);
        }

        @Override
        public long getItemId(int position) {
            // Position 0 yields id 1, which getView shows as the cell number.
            return position + 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemHolder holder;
            // Recycled cells reuse the holder stored in their tag, so findViewById runs only once
            // per inflated cell.
            if (convertView == null) {
                holder = new ItemHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_select_question_grid, null);
                holder.textView = (TextView) convertView.findViewById(R.id.ItemText);
                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }

            holder.textView.setText("" + getItemId(position));
            // A cell is enabled while its question still needs an answer. For type 10 with branch
            // questions, it stays enabled if the main answer is empty or any branch answer is
            // empty. It is disabled only when the main answer and every branch are filled; for
            // example, a filled main answer with branches [filled, empty] stays enabled. In every
            // other case, type 10 without branches included, the cell is enabled exactly when the
            // question's own answer is null or empty.
            boolean enabled = true;
            Question question = paper.getQuestionList().get(position);
            if (String.valueOf(question.getType()).equals("10")) {
                if (question.getBranchque() != null) {
                    if (TextUtils.isEmpty(question.getUseranswer())) {
                        enabled = true;
                    } else {
                        enabled = false;
                        for (int i = 0; i < question.getBranchque().size(); i++) {
                            if (TextUtils.isEmpty(question.getBranchque().get(i).getUseranswer())) {
                                enabled = true;
                                break;
                            }
                        }
                    }
                } else {
                    enabled = TextUtils.isEmpty(question.getUseranswer()) ? true : false;
                }
            } else {
                enabled = TextUtils.isEmpty(question.getUseranswer());
            }
            holder.textView.setEnabled(enabled);
            return convertView;
        }

        class ItemHolder {
            TextView textView;
        }
    }

    /**
     * Reads App's shared paper. Learn type "2" changes submission: submitPaper skips the server
     * and posts message 0, and submitPaperAndFinish sends its hand-in request only in this case.
     */
    private boolean isLearnTypeTwo() {
        return TextUtils.equals("2", App.getInstance().testPaper.getLearnType());
    }

    /**
     * Keeps the questions of the testPaper field whose isRight is not "0" and whose type is 4, 5,
     * 7, 8 or 9. A null isRight is kept too, since only the exact string "0" is excluded. For
     * example, type 8 with "1" is kept, while type 8 with "0" and type 1 with "1" are not.
     */
    private void collectScorableQuestions() {
        List<Question> allQuestions = testPaper.getQuestionList();
        List<Question> scorableQuestions = new ArrayList<Question>();
        for (Question question : allQuestions) {
            String isRight = question.isRight();
            int type = question.getType();
            if (!"0".equals(isRight)) {
                if (type == 8 || type == 4 || type == 5 || type == 7 || type == 9) {
                    scorableQuestions.add(question);
                }
            }
        }
        // With nothing to score, the paper is submitted directly. Otherwise the list is stored in
        // App.questions for ScoreSubjectAct, and a RESULT_OK under request code 2 then calls
        // submitPaper from onActivityResult.
        if (scorableQuestions.size() == 0) {
            submitPaper();
        } else {
            App.getInstance().questions = scorableQuestions;
            Intent intent = new Intent(context, ScoreSubjectAct.class);
            startActivityForResult(intent, 2);
        }
    }

    /**
     * Posts state 2 under request id 3, and a successful reply finishes the host activity in
     * onJsonResponse. Accuracy is the right-answer record for learn types "5" and "6" and
     * getAccuracy otherwise, the same rule the two submit methods apply.
     */
    private void submitPaperContinue() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("sessionid", App.getAccount(context).getSessionid());
        params.put("uid", App.getAccount(context).getUid());
        params.put("state", "2"); // 1代表交卷并查看结果 2代表挂起学习
        if (TextUtils.equals("5", testPaper.getLearnType()) || TextUtils.equals("6", testPaper.getLearnType())) {
            params.put("accuracy", String.valueOf(testPaper.getRightRecord()));
        } else {
            params.put("accuracy", testPaper.getAccuracy());
        }
        params.put("paperid", testPaper.getPaperId());
        requestWithId("https://api.example/App/handinpaper.ashx", params, 3);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK under request code 2 is handled, so a cancelled scoring screen leaves the
        // paper unsubmitted.
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case 2: //主观题交卷
                    submitPaper();
                    break;
            }
        }
    }

    /**
     * For learn type "2", this posts message 0 on handler and sends nothing to the server.
     * Otherwise it posts state 1 under request id 1, and a successful reply opens ReportAct.
     */
    public void submitPaper() {
        if (isLearnTypeTwo()) {
            handler.sendEmptyMessage(0);
        } else {
            Map<String, String> params = new HashMap<String, String>();
            params.put("sessionid", App.getAccount(context).getSessionid());
            params.put("uid", App.getAccount(context).getUid());
            params.put("state", "1"); // 1代表交卷并查看结果 2代表挂起学习
            if (TextUtils.equals("5", testPaper.getLearnType())
                    || TextUtils.equals("6", testPaper.getLearnType())) {
                params.put("accuracy", String.valueOf(testPaper.getRightRecord()));
            } else {
                params.put("accuracy", testPaper.getAccuracy());
            }
            params.put("paperid", testPaper.getPaperId());
            requestWithId("https://api.example/App/handinpaper.ashx", params, 1);
        }
    }

    @Override
    protected void onJsonResponse(JSONObject json, int id) throws Exception {
        switch (id) {
            case 1:
                Intent intent = new Intent(getActivity(), ReportAct.class).putExtras(getArguments());
                getActivity().startActivityForResult(intent, 6);
                break;
            case 3:
                getActivity().finish();
                break;
        }
    }

    /**
     * Builds the state-1 parameters from App's shared paper and sends them through request only
     * when the learn type is "2". It then always reloads the paper with loadInitData, which
     * continues to collectScorableQuestions.
     */
    private void submitPaperAndFinish() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("sessionid", App.getAccount(context).getSessionid());
        params.put("uid", App.getAccount(context).getUid());
        params.put("state", "1"); // 1代表交卷并查看结果 2代表挂起学习
        TestPaper paper = App.getInstance().testPaper;
        if (TextUtils.equals("5", paper.getLearnType()) || TextUtils.equals("6", paper.getLearnType())) {
            params.put("accuracy", String.valueOf(paper.getRightRecord()));
        } else {
            params.put("accuracy", paper.getAccuracy());
        }
        params.put("paperid", paper.getPaperId());
        if (isLearnTypeTwo()) {
            request("https://api.example/App/handinpaper.ashx", params);
        }
        loadInitData();
    }

    //重载试卷数据
    private void loadInitData() {
        // Shows loading and posts the paper id, course id, learn type and resolved unit id to the
        // init endpoint. Both callbacks dismiss the loading view. The course argument is
        // dereferenced, so hand-in needs one.
        showLoading(false);
        Map<String, String> params = new HashMap<String, String>();
        params.put("sessionid", App.getAccount(context).getSessionid());
        params.put("uid", App.getAccount(context).getUid());
        params.put("paperid", testPaper.getPaperId());
        params.put("courseid", String.valueOf(course.getCourseId()));
        params.put("type", testPaper.getLearnType());
        params.put("unitid", resolveUnitId(testPaper.getLearnType(), unit));
        params.put("videosource", "aly");
        String url = "https://api.example/App/loadinitbylid_v2.ashx";
        HttpUtil.postString(url, params, new Response.Listener<String>() {
            public void handleResponse(String response) {
                dismissLoading();
                try {
                    // A reply that fails to parse is only printed, so no scoring or submission
                    // follows.
                    JSONObject dataJson = NBSJSONObjectInstrumentation.init(response);
                    int resultCode = dataJson.optInt("errcode");
                    // Error code 40051 is passed to handleSessionExpired with the current session
                    // id. The handler then still stores wastetime, which optInt reads as 0 when
                    // the key is missing, and moves on to collectScorableQuestions.
                    if (40051 == resultCode) {
                        handleSessionExpired(App.getAccount(context).getSessionid());
                    }
                    testPaper.setWastetime(dataJson.optInt("wastetime"));
                    collectScorableQuestions();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponse(String s) {
                // Volley delivers the body here, and the work is done in handleResponse.
                handleResponse(s);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure dismisses the loading view and shows the network_error alert,
                // and nothing is submitted.
                dismissLoading();
                error.printStackTrace();
                showAlertRes(R.string.network_error);
            }
        });
    }
}
