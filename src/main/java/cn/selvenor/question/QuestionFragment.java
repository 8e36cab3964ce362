/*
 * Shows one question of the current test paper, picked by position from the paper held in the App
 * singleton, and fetches its details from the server when they are not yet loaded. View creation
 * posts message 2 to handler26. If the question's detail is loaded, it is shown; otherwise
 * loadQuestion sends a request whose QuestionLoadListener fills the Question from JSON and XML,
 * marks it loaded and posts message 2 again. showQuestion puts a child fragment for the question
 * body into the layout and, in explain mode, adds an ExplainFragment that the show and hide
 * methods toggle. The explainShown flag then decides isNavigable.
 */
package cn.selvenor.question;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import util.DensityUtil;
import util.HttpUtil;
import util.LogUtil2;
import util.XmlMapper;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.domain.Course;
import cn.selvenor.domain.Question;
import cn.selvenor.domain.TestPaper;
import cn.selvenor.domain.Unit;
import cn.selvenor.main.MainAct;
import cn.selvenor.view.MyScrollView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionFragment extends BaseQuestionFragment {

    /**
     * Position in the paper's question list, read from the "index" argument; it is shown
     * one-based, so 0 displays as 1.
     */
    public  int index = 0;
    private Question question;
    private TestPaper testPaper;
    private Course course;
    private Unit unit;
    /**
     * Static, so it holds the value from the last newInstance call and is shared by every
     * instance; it is passed on to the explain fragment.
     */
    private static String learnType;
    private QuestionAct activity;
    /**
     * Remembers the previous visibility, so a hide only deactivates the option child after the
     * page was actually visible.
     */
    private boolean userVisible;
    /**
     * Handles network failures; the alert appears only while the fragment is added, not being
     * removed, not detached and not hidden.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            volleyError.printStackTrace();
            if (QuestionFragment.this.isAdded() && !QuestionFragment.this.isRemoving()
                    && !QuestionFragment.this.isDetached() && !QuestionFragment.this.isHidden())
                showAlert("您的网络出错啦");
        }
    };
    private ExplainFragment explainFragment;
    /**
     * True while the explanation panel is shown; the show and hide methods set it and isNavigable
     * reads it.
     */
    private boolean explainShown = false;
    public static boolean enabled = true;

    /**
     * Records learnType but sets no arguments, so the caller must add a bundle with an "index"
     * entry before onCreate reads it.
     */
    public static Fragment newInstance(Intent intent) {
        QuestionFragment f = new QuestionFragment();
        learnType = intent.getStringExtra("learnType");
        return f;
    }

    private TextView currentIndexText;
    private RelativeLayout unitLayout;
    private MyScrollView scrollView;
    private ViewGroup bottomPanel;
    private ViewGroup loadingLayout;
    private View titleOptionView;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            userVisible = true;
        } else {
            if (userVisible) {
                // Looks up the child in the title/option container; only an OptionFragment there
                // is deactivated, and other question kinds are left as they are.
                Fragment fragment = getChildFragmentManager().findFragmentById(R.id.lyt_title_option);
                if (fragment instanceof OptionFragment) {
                    ((OptionFragment) fragment).setActive(false);
                }
            }
            userVisible = false;
        }
    }

    private int measuredHeight;

    /**
     * 滚动到题目选项区域下方
     */
    public void scrollToOption() {
        // A background thread waits 100 ms and then posts the scroll to handler26, so the height
        // is read and the view is scrolled on the main thread after pending layout work has had a
        // chance to run.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {

                }
                if (handler26 != null) {
                    handler26.post(new Runnable() {
                        @Override
                        public void run() {
                            measuredHeight = titleOptionView.getMeasuredHeight();
                            // Scrolls just past the question and its options: the measured height
                            // of that area plus 47 dp converted to pixels.
                            scrollView.scrollTo(0, measuredHeight + DensityUtil.dip2px(context, 47));
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * 滚到顶部
     */
    public void scrollToTop() {
        // No delay here; the thread only posts the full scroll to the top onto handler26.
        new Thread(new Runnable() {
            public void run() {
                if (handler26 != null) {
                    handler26.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_UP);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * 刷新解析
     */
    public void refreshExplain() {
        // The explain fragment exists only after showQuestion has run in explain mode, so these
        // delegating methods do nothing before then.
        if (explainFragment != null) {
            explainFragment.refresh();
        }
    }

    /**
     * 更新解析问题
     */
    public void updateExplainQuestion(Question question) {
        // A null question is ignored here, while setExplainQuestion passes null on.
        if (question == null) {
            return;
        }
        if (explainFragment != null) {
            explainFragment.updateQuestion(question);
        }
    }

    /**
     * 设置解析问题
     */
    public void setExplainQuestion(Question question) {
        if (explainFragment != null) {
            explainFragment.setQuestion(question);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a QuestionAct, or this cast throws.
        activity = (QuestionAct) getActivity();
        index = getArguments().getInt("index");
        // The paper, course and unit come from the App singleton and must be set before this
        // fragment is created; index must be inside the question list, or get throws.
        testPaper = App.getInstance().testPaper;
        question = testPaper.getQuestionList().get(index);
        course = App.getInstance().course;
        unit = App.getInstance().unit;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Counting is switched on while the question loads, and showContent switches it off again.
        activity.setCountEnabled(true);
        View v = inflater.inflate(R.layout.fragment_question, null);
        loadingLayout = (ViewGroup) v.findViewById(R.id.question_loading_layout);
        unitLayout = (RelativeLayout) v.findViewById(R.id.lyt_unit);
        scrollView = (MyScrollView) v.findViewById(R.id.myScrollView);
        bottomPanel = (ViewGroup) v.findViewById(R.id.fragment_question_bottom_panel);
        // Unit title, or course name if there is none
        TextView unitName = (TextView) v.findViewById(R.id.unit_name);
        String title = "";
        // Falls back to the course name when there is no unit or the unit's title is empty.
        if (unit == null || TextUtils.isEmpty(unit.getTitle())) {
            title = course.getCourseName();
        } else {
            title = unit.getTitle();
        }
        unitName.setText(title);
        // Question number
        currentIndexText = (TextView) v.findViewById(R.id.cur_question);
        currentIndexText.setText(String.valueOf(index + 1));
        titleOptionView = v.findViewById(R.id.lyt_title_option);
        // Total question number
        TextView totalQuestion = (TextView) v.findViewById(R.id.total_question);
        totalQuestion.setText(String.valueOf(testPaper.getQuestionList().size()));
        // Starts the load-and-show cycle: message 2 with arg1 = index goes to handler26 below.
        handler26.obtainMessage(2, index, -1).sendToTarget();
        // Runs at once, so the loading layout is hidden before the detail arrives; showQuestion
        // fills the option container later.
        showContent();
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private QuestionLoadListener loadListener;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result on to each non-null child fragment, such as the question body or the
        // explanation.
        List<Fragment> fragmentList = this.getChildFragmentManager().getFragments();
        if (fragmentList != null)
            for (Fragment fragment : fragmentList) {
                if (fragment != null)
                    fragment.onActivityResult(requestCode, resultCode, data);
            }
    }

    @SuppressLint("HandlerLeak")
    private Handler handler26 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    String errmsg = String.valueOf(msg.obj);
                    showAlert(errmsg);
                    break;
                case 2:
                    // Drops message 2 when its position is out of range: with 20 questions only 0
                    // to 19 pass.
                    if (msg.arg1 < 0 || msg.arg1 > testPaper.getQuestionList().size() - 1)
                        break;

                    // The loaded check and the question shown are this fragment's own question and
                    // index; arg1 only decides the bounds check and the next position.
                    if (question.isHasLoadDetail()) {
                        showQuestion(question, index);
                        if (msg.arg1 < testPaper.getQuestionList().size() - 1) {
                            // Schedules message 3 for the next position with notify false, after
                            // the paper's interval in seconds: an interval of 2 gives a 2000 ms
                            // delay.
                            Message message = handler26.obtainMessage(3, ++msg.arg1, -1, false);
                            handler26.sendMessageDelayed(message, testPaper.getLoadQuestionInterval() * 1000);
                        }
                    } else {
                        loadQuestion(msg.arg1, true);
                    }
                    break;
                case 3:
                    loadQuestion(msg.arg1, (Boolean) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Either posts message 2 again when the question is already loaded and notify is requested, or
     * sends the detail request. The check always uses this fragment's question, while position is
     * only carried on to the listener for the follow-up message.
     */
    private void loadQuestion(int position, boolean notifyWhenLoaded) {
        if (question.isHasLoadDetail()) {
            if (notifyWhenLoaded && handler26 != null) {
                handler26.obtainMessage(2, position, -1).sendToTarget();
            }
        } else {
            JSONArray userAnswers = testPaper.getBranchlist();
            Map<String, String> params = new HashMap<String, String>();
            params.put("sessionid", App.getAccount(context).getSessionid());
            params.put("courseid", "" + course.getCourseId());
            params.put("unitid", unit == null ? "-1" : "" + unit.getUnitid());
            params.put("qid", question.getqId());
            params.put("uid", App.getAccount(context).getUid());
            params.put("paperid", testPaper.getPaperId());
            // Looks up the type rule under "case" plus the question type; for example, type 3 uses
            // the key "case3".
            params.put("tixingguize", testPaper.getTixingguize().get("case" + question.getType()));
            params.put("videosource", "aly");
            String url = "https://localapi.questionbank.example/APP/loadpaper/loadquestion_v2.2.ashx";
            // Kept in a field so onStop can cancel the request by this listener's hash code; each
            // call replaces the previous listener.
            loadListener = new QuestionLoadListener(question, userAnswers, notifyWhenLoaded, position);
            HttpUtil.postString(url, params, loadListener, errorListener);
        }
    }

    public Question getCurrentQuestion() {
        return question;
    }

    /**
     * Callback for one detail request. It captures the target question, the paper's stored user
     * answers, the notify flag and the position as they were when the request was made.
     */
    class QuestionLoadListener implements Response.Listener {
        private Question question;
        private JSONArray userAnswers;
        private boolean notifyWhenLoaded;
        private int position;

        @Override
        public void onResponse(Object o) {
            String json = (String) o;
            parseResponse(json);
        }

        public QuestionLoadListener(Question question, JSONArray userAnswers, boolean notifyWhenLoaded, int position) {
            this.question = question;
            this.userAnswers = userAnswers;
            this.notifyWhenLoaded = notifyWhenLoaded;
            this.position = position;
        }

        public void parseResponse(String json) {
            // Ignores responses that arrive after the fragment is no longer added.
            if (QuestionFragment.this.isAdded()) {
                JSONObject obj = null;
                try {
                    obj = NBSJSONObjectInstrumentation.init(json);
                    int errcode = obj.optInt("errcode");
                    String errmsg = obj.optString("errmsg");
                    // A non-zero errcode leaves the question unloaded and shows nothing.
                    if (errcode == 0) {
                        /** 解析是否有支线题 */
                        JSONArray branchArray = obj.optJSONArray("branchque");
                        // Rebuilds branch questions only when the response has a non-empty
                        // branchque array; otherwise the question keeps any earlier list.
                        if (branchArray != null && branchArray.length() > 0) {
                            LogUtil2.logInfo("QuestionFragment", "branchque:" + branchArray);
                            branchQuestions = new ArrayList<Question>();
                            for (int i = 0; i < branchArray.length(); i++) {
                                JSONObject jsonObject = branchArray.optJSONObject(i);
                                branchQuestion = new Question();
                                branchQuestion.setCollectState(branchArray.optJSONObject(i).optString("collectstate"));
                                branchQuestion.setNoteContent(branchArray.optJSONObject(i).optString("notecontent"));
                                branchQuestion.setStatistics(branchArray.optJSONObject(i).optString("statistics"));
                                /* 获取知识点 */
                                try {
                                    JSONArray zhishidian = branchArray.optJSONObject(i).optJSONArray("zhishidian");
                                    if (zhishidian != null) {
                                        StringBuffer buffer = new StringBuffer();
                                        StringBuffer videoBuffer = new StringBuffer();
                                        // Joins knowledge point names and their codes with
                                        // newlines, each into its own buffer.
                                        for (int j = 0, length = zhishidian.length(); j < length; j++) {
                                            JSONObject optJSONObject = zhishidian.getJSONObject(j);
                                            if (optJSONObject.has("knowpoint")) {
                                                buffer.append(optJSONObject.optString("knowpoint"));
                                                if (j < length - 1) {
                                                    buffer.append("\n");
                                                }
                                            }
                                            if (optJSONObject.has("knowpointcode")) {
                                                videoBuffer.append(optJSONObject.optString("knowpointcode"));
                                                if (j < length - 1) {
                                                    videoBuffer.append("\n");
                                                }
                                            }
                                        }
                                        branchQuestion.setZhishidian(buffer.toString());
                                        branchQuestion.setKnowcontent(videoBuffer.toString());
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The content field is XML, and each value below goes through
                                // String.valueOf, so a missing tag becomes the text "null".
                                Map<String, Object> items = XmlMapper.parseXmlToMap(branchArray.optJSONObject(i).optString("content"));
                                LogUtil2.logInfo("QuestionFragment", "支题题干:" + (i + 1) + items.get("Title"));
                                branchQuestion.setTitle(String.valueOf(items.get("Title")));
                                branchQuestion.setUnitId(String.valueOf(items.get("UnitId")));
                                branchQuestion.setqGuid(String.valueOf(items.get("QGuid")));
                                branchQuestion.setStem(String.valueOf(items.get("Stem")));
                                branchQuestion.setExtent(String.valueOf(items.get("Extent")));
                                branchQuestion.setThisType(String.valueOf(items.get("ThisType")));
                                branchQuestion.setPageCode(String.valueOf(items.get("PageCode")));
                                branchQuestion.setExplanation(String.valueOf(items.get("Explanation")));
                                branchQuestion.setOption(String.valueOf(items.get("Option")));
                                branchQuestion.setOptionID(String.valueOf(items.get("OptionID")));
                                branchQuestion.setOptionList(String.valueOf(items.get("OptionList")));
                                String answers = "";
                                // Joins the option list with commas: ["A","B","C"] gives "A,B,C",
                                // with no comma after the last entry.
                                for (int j = 0; j < branchQuestion.getOptionList().length; j++) {
                                    answers += branchQuestion.getOptionList()[j];
                                    if (j <= branchQuestion.getOptionList().length - 2 && j >= 0) {
                                        answers += ",";
                                    }
                                }
                                branchQuestion.setAnswers(answers);
                                branchQuestion.setqId(String.valueOf(items.get("QId")));
                                branchQuestion.setVideocode(String.valueOf(items.get("videocode")).trim());
                                /** 多条支题 */
                                if (userAnswers != null && userAnswers.length() > 0) {
                                    for (int j = 0; j < userAnswers.length(); j++) {
                                        String qid = userAnswers.optJSONObject(j).getString("qid");
                                        String useranswer = userAnswers.optJSONObject(j).getString("useranswer");
                                        if (qid.equals(items.get("QId"))) {
                                            branchQuestion.setUseranswer(useranswer);
                                        }
                                    }
                                }
                                /* 往集合中添加支线题 */
                                branchQuestions.add(branchQuestion);
                            }
                            /** 设置支线题 */
                            question.setBranchque(branchQuestions);
                        }
                        JSONArray mainArray = obj.optJSONArray("mainque");
                        // Uses only the first mainque entry as the main question.
                        JSONObject mainObject = mainArray.optJSONObject(0);

                        JSONArray zhishidian = mainObject.optJSONArray("zhishidian");
                        if (zhishidian != null) {
                            StringBuffer buffer = new StringBuffer();
                            for (int i = 0, length = zhishidian.length(); i < length; i++) {
                                JSONObject zhishidianItem = zhishidian.optJSONObject(i);
                                Object knowpoint = zhishidianItem.optString("knowpoint");
                                buffer.append(knowpoint);
                                Object knowpointcode = zhishidian.optJSONObject(i).opt("knowpointcode");
                                // Overwrites knowcontent for each entry, so the last entry's code
                                // remains.
                                question.setKnowcontent((String) knowpointcode);
                                if (i < length - 1) {
                                    buffer.append("\n");
                                }
                                // Only when the question instance doesn't have a videocode, take one from the zhishidian json array
                                if (TextUtils.isEmpty(question.getVideocode())) {
                                    // Once an entry has given a non-empty code, later entries no
                                    // longer replace it.
                                    Object videocode = zhishidian.optJSONObject(i).optString("videocode").trim();
                                    question.setVideocode((String) videocode);
                                }
                            }
                            question.setZhishidian(buffer.toString());
                        }
                        question.setNoteContent(mainObject.optString("notecontent"));
                        question.setCollectState(mainObject.optString("collectstate"));
                        Map<String, Object> items = XmlMapper.parseXmlToMap(mainObject.optString("content"));
                        question.setUnitId(String.valueOf(items.get("UnitId")));
                        question.setqGuid(String.valueOf(items.get("QGuid")));
                        question.setStem(String.valueOf(items.get("Stem")));
                        question.setTitle(String.valueOf(items.get("Title")));
                        question.setExtent(String.valueOf(items.get("Extent")));
                        question.setThisType(String.valueOf(items.get("ThisType")));
                        question.setPageCode(String.valueOf(items.get("PageCode")));
                        question.setExplanation(String.valueOf(items.get("Explanation")));
                        question.setOption(String.valueOf(items.get("Option")));
                        question.setOptionID(String.valueOf(items.get("OptionID")));
                        // Marking the question loaded before notifying makes message 2 take the
                        // show branch instead of requesting again.
                        question.setHasLoadDetail(true);
                        if (notifyWhenLoaded && handler26 != null) {
                            handler26.obtainMessage(2, position, -1).sendToTarget();
                        }
                    }
                } catch (JSONException e) {
                    // Malformed JSON, or a missing qid or useranswer, ends in a generic parse
                    // alert; fields set before the failure stay set.
                    e.printStackTrace();
                    showAlertRes(R.string.unknown_json);
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the loading state and asks HttpUtil to cancel requests tagged with the last
        // listener's hash code, so no detail callback follows the stop.
        dismissLoading();
        if (loadListener != null)
            HttpUtil.cancelRequests(loadListener.hashCode());
    }

    //支题题目
    private Question branchQuestion;
    //支题题组
    private List<Question> branchQuestions;

    private void showQuestion(Question question, int index) {
        // commitAllowingStateLoss below lets the child transaction go through even after state was
        // saved, as can happen when the handler or a network callback runs late.
        if (isRemoving() || isDetached() || isHidden() || !isAdded())
            return;
        activity.updateQuestion(question, index);
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        /** 边做边看解析时添加解析 */
        if (isExplainMode()) {
            Bundle extras = new Bundle();
            extras.putSerializable("question", question);
            extras.putInt("index", index);
            extras.putString("learnType", learnType);
            addExplainFragment(extras);
        }
        /** 阅读理解 */
        if (question.getType() == 10) {
            ReadingFragment fragment = ReadingFragment.newInstance(question, index);
            ft.replace(R.id.lyt_title_option, fragment);
            ft.commitAllowingStateLoss();
            showContent();
        } else {
            // The engine mode picks the body: 0 and unknown values give a ChoiceFragment with flag
            // false, 1 the same with flag true, 2 options, 3 fill-in-the-blank and 4 subjective.
            switch (question.getEnginemode()) {
                case 0:
                default:
                    ft.replace(R.id.lyt_title_option, ChoiceFragment.newInstance(question, index, false));
                    break;
                case 1:
                    ft.replace(R.id.lyt_title_option, ChoiceFragment.newInstance(question, index, true));
                    break;
                case 2:
                    ft.replace(R.id.lyt_title_option, OptionFragment.newInstance(question, index));
                    break;
                case 3:
                    ft.replace(R.id.lyt_title_option, FillBlankFragment.newInstance(question, index));
                    break;
                case 4:
                    ft.replace(R.id.lyt_title_option, SubjectiveFragment.newInstance(question, index));
                    break;
            }
            ft.commitAllowingStateLoss();
            showContent();
        }
    }

    private void addExplainFragment(Bundle extras) {
        if (isRemoving() || isDetached() || isHidden() || !isAdded())
            return;
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        explainFragment = ExplainFragment.newInstance(extras);
        // Uses replace, so only the newest one stays and explainFragment refers to it.
        ft.replace(R.id.lyt_explain, explainFragment).commitAllowingStateLoss();
        // Learn type "13" shows the explanation at once and scrolls below the options; every other
        // mode starts with it hidden.
        if (TextUtils.equals("13", testPaper.getLearnType())) {
            showExplainScrollOption();
        } else {
            hideExplain();
        }
    }

    /**
     * 显示解析并滚动到题目选项区域下方
     */
    public void showExplainScrollOption() {
        // These show and hide methods need an explainFragment set by addExplainFragment, so they
        // only apply after showQuestion has run in explain mode.
        if (isRemoving() || isDetached() || isHidden())
            return;
        explainShown = true;
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.show(explainFragment).commitAllowingStateLoss();
        scrollToOption();
    }

    /**
     * 显示解析并滚动到顶部
     */
    public void showExplainScrollTop() {
        if (isRemoving() || isDetached() || isHidden())
            return;
        explainShown = true;
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.show(explainFragment).commitAllowingStateLoss();
        scrollToTop();
    }

    public void hideExplain() {
        if (isRemoving() || isDetached() || isHidden())
            return;
        explainShown = false;
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.hide(explainFragment).commitAllowingStateLoss();
    }

    private void showContent() {
        loadingLayout.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
        bottomPanel.setVisibility(View.VISIBLE);
        // Ends the counting started in onCreateView.
        activity.setCountEnabled(false);
        // Only the first question reports itself to the activity here; the others report through
        // showQuestion.
        if (index == 0) {
            activity.updateQuestion(question, index);
        }
    }

    /**
     * 不是边做边看解析模式或解析未显示时返回true
     */
    public boolean isNavigable() {
        // Blocks navigation only when explain mode is on and the explanation is visible.
        return !(isExplainMode() && explainShown);
    }

    /**
     * 当前题库的练题方式是否是边做边看解析
     */
    public boolean isExplainMode() {
        boolean explainMode = false;
        // For learn type "31", the global brush mode decides: 1 turns explain mode on, and any
        // other value leaves it off.
        if (TextUtils.equals("31", testPaper.getLearnType())) {
            if (MainAct.brushQuestionMode == 1) {
                explainMode = true;
            } else if (MainAct.brushQuestionMode == 2) {

            }
        } else if (TextUtils.equals("2", testPaper.getLearnType()) || TextUtils.equals("12", testPaper.getLearnType())
                || TextUtils.equals("7", testPaper.getLearnType()) || TextUtils.equals("13", testPaper.getLearnType())
                || TextUtils.equals("15", testPaper.getLearnType()) || TextUtils.equals("16", testPaper.getLearnType())) {
            // These six learn types always use explain mode, and any type not listed never does.
            explainMode = true;
        }

        return explainMode;
    }
}
