/*
 * Shows one page of a question paper. It resolves its question from the host QuestionActNew using
 * the index argument, fetches that question's detail from the server once, and then mounts a child
 * fragment chosen by question type into lyt_title_option. Message 1 on handler28 drives the cycle:
 * if the detail is loaded it shows the question, otherwise it posts the load request. The response
 * listener fills the QuestionNew (or each sub-question of a group question) and sends message 1
 * again. Because onCreate reads activity.testPaper, the host must be a QuestionActNew whose paper
 * is already set before this fragment is created.
 */
package cn.selvenor.questionnew;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import util.HttpUtil;
import util.LogUtil2;
import util.XmlMapper;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.domain.QuestionNew;
import cn.selvenor.ExamTypeHelper;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionFragment extends cn.selvenor.question.BaseQuestionFragment {
    /**
     * Zero-based position in the paper's question list. It is read back from the arguments in
     * initQuestion and displayed one-based.
     */
    public int index = 0;
    private QuestionActNew activity;
    private QuestionNew question;
    private QuestionDetailListener detailListener;
    private TextView questionNumberView;
    //当前显示的试题页面
    private BaseQuestionFragment currentFragment;

    /**
     * Only the index goes into the arguments. The question object is looked up again from the
     * activity's paper in onCreate, so a recreated fragment rebuilds itself from the index alone.
     */
    public static QuestionFragment newInstance(int index) {
        QuestionFragment fragment = new QuestionFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("index", index);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initQuestion();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_questionnew, null);
        questionNumberView = (TextView) view.findViewById(R.id.cur_question);
        // One-based display: index 0 shows 1.
        questionNumberView.setText(String.valueOf(index + 1));
        ((TextView) view.findViewById(R.id.total_question)).setText(String.valueOf(activity.testPaper.getQuestionList().size()));
        ((TextView) view.findViewById(R.id.unit_name)).setText(activity.testPaper.getUnitname());
        // Handler() binds to the calling thread's looper, so this message is handled on the main
        // thread after this view has been returned. The container that showQuestion replaces into
        // exists by then.
        handler28.obtainMessage(1).sendToTarget();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Removes every child fragment with commitAllowingStateLoss, which does not throw after
        // state has been saved. Any exception from the loop is printed and swallowed so
        // super.onDestroyView still runs.
        try {
            List<Fragment> fragments = getChildFragmentManager().getFragments();
            for (Fragment fragment : fragments) {
                if (fragment != null) {
                    getChildFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    /**
     * @description 初始化试题
     */
    private void initQuestion() {
        activity = (QuestionActNew) getActivity();
        index = getArguments().getInt("index");
        // The index must lie inside the paper's question list; handler28 re-checks the range, but
        // this lookup runs first.
        question = (QuestionNew) activity.testPaper.getQuestionList().get(index);
    }

    /**
     * @description 加载试题
     */
    private void loadQuestion() {
        LogUtil2.logDebug(className, "loadQuestion 加载试题 " + (index + 1));
        // unitid comes from ExamTypeHelper for the activity's learnType and unit, and videosource
        // is always aly. The session and uid come from the current account.
        HashMap params = new HashMap<>();
        params.put("sessionid", App.getAccount(context).getSessionid());
        params.put("uid", App.getAccount(context).getUid());
        params.put("courseid", "" + activity.course.getCourseId());
        params.put("unitid", ExamTypeHelper.getUnitIdFor(activity.learnType, activity.unit));
        params.put("qid", question.getQid());
        params.put("paperid", activity.testPaper.getPaperid());
        params.put("videosource", "aly");

        // A new listener bound to the current question object is created for each load.
        detailListener = new QuestionDetailListener(question);
        // Success is delivered to detailListener.onResponse and failures to errorListener.
        HttpUtil.postString("https://api.exam-app.example/App/loadpaper/loadquestion_v2.3.ashx", params, detailListener, errorListener);
    }

    /**
     * @description 渲染试题
     */
    private void showQuestion() {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // struct 2 takes priority over enginemode: a group question always gets
        // GroupQuestionFragment, whatever its engine mode.
        if (question.getStruct() == 2) {
            currentFragment = GroupQuestionFragment.newInstance(question);
            ft.replace(R.id.lyt_title_option, currentFragment);
        } else {
            // Engine modes 1 to 4 pick single choice, multiple choice, true/false and subjective.
            // Any other value falls to the default and is logged, including 0, which optInt yields
            // when the response lacked enginemode.
            switch (question.getEnginemode()) {
                case 1: //单选题
                    currentFragment = SingleChoiceFragment.newInstance(question);
                    ft.replace(R.id.lyt_title_option, currentFragment);
                    break;

                case 2: //多选题
                    currentFragment = MultipleChoiceFragment.newInstance(question);
                    ft.replace(R.id.lyt_title_option, currentFragment);
                    break;

                case 3: //判断题
                    currentFragment = JudgementFragment.newInstance(question);
                    ft.replace(R.id.lyt_title_option, currentFragment);
                    break;

                case 4: //问答题
                    currentFragment = SubjectQuestionFragment.newInstance(question);
                    ft.replace(R.id.lyt_title_option, currentFragment);
                    break;

                default:
                    currentFragment = ErrorTypeFragment.newInstance();
                    ft.replace(R.id.lyt_title_option, currentFragment);
                    LogUtil2.logDebug(className, "showQuestion 显示试题错误：未知试题引擎-- " + question.getEnginemode());
                    break;
            }
        }
        // commitAllowingStateLoss keeps the replace from throwing if the activity has already
        // saved its state.
        ft.commitAllowingStateLoss();
    }

    /**
     * @description 显示试题解析
     */
    public void refresh() {
        // Precondition: showQuestion must have run, since currentFragment is null before that.
        currentFragment.toggleAnalysis();
    }

    /**
     * @param subIndex 若是大题，则进行子题的跳转
     * @description 设置子题
     */
    public void setSubIndex(int subIndex) {
        // A group question moves its sub-question pager. Any other question only records the index
        // on the question object.
        if (currentFragment != null && currentFragment instanceof GroupQuestionFragment) {
            ((GroupQuestionFragment) currentFragment).selectPage(subIndex);
        } else {
            question.setCurSubQuestionIndex(subIndex);
        }
    }

    public void setQuestion(QuestionNew q) {
        // Only swaps the reference; it neither reloads nor redraws the page.
        question = q;
    }

    /**
     * @description 处理试题的网络错误情况
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            error.printStackTrace();
            // The alert is shown only while the fragment is attached, visible and not being
            // removed, so late failures stay silent.
            if (isAdded() && !isRemoving() && !isDetached() && !isHidden()) {
                showAlert("您的网络出错啦");
            }
        }
    };

    /**
     * @description 加载试题的监听器
     */
    @SuppressWarnings("unchecked")
    class QuestionDetailListener implements Response.Listener {

        private QuestionNew question;

        public QuestionDetailListener(QuestionNew qIn) {
            question = qIn;
        }

        @Override
        public void onResponse(Object response) {
            // HttpUtil.postString delivers the body as a String, hence the cast.
            parseResponse((String) response);
        }

        /**
         * Uses opt getters throughout, so a missing key yields an empty string, 0 or NaN rather
         * than an exception.
         */
        private void fillQuestion(JSONObject jsonObject, QuestionNew q) {
            q.setCollectstate(jsonObject.optString("collectstate"));
            q.setEnginemode(jsonObject.optInt("enginemode"));
            q.setStruct(jsonObject.optInt("struct"));
            q.setFenzhi(jsonObject.optDouble("fenzhi"));
            q.setNotecontent(jsonObject.optString("notecontent"));
            q.setQuetypename(jsonObject.optString("quetypename"));
            q.setStatistics(jsonObject.optString("statistics"));

            //知识点 知识点编码
            try {
                // Joins knowpoint and knowpointcode values into two newline-separated strings,
                // e.g. entries A and B give "A\nB". The separator depends on array position, not
                // on how many entries had the key.
                JSONArray zhishidianArray = jsonObject.optJSONArray("zhishidian");
                if (zhishidianArray != null) {
                    StringBuffer zhishidianBuffer = new StringBuffer();
                    StringBuffer knowledgeBuffer = new StringBuffer();
                    int length = zhishidianArray.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject zhishidian = zhishidianArray.getJSONObject(i);
                        if (zhishidian.has("knowpoint")) {
                            zhishidianBuffer.append(zhishidian.optString("knowpoint"));
                            if (i < length - 1) {
                                zhishidianBuffer.append("\n");
                            }
                        }
                        if (zhishidian.has("knowpointcode")) {
                            knowledgeBuffer.append(zhishidian.optString("knowpointcode"));
                            if (i < length - 1) {
                                knowledgeBuffer.append("\n");
                            }
                        }
                        // Keeps any existing videocode. Otherwise it takes each entry's trimmed
                        // videocode until one is non-empty; optString returns an empty string for
                        // a missing key.
                        if (TextUtils.isEmpty(q.getVideocode())) {
                            q.setVideocode(zhishidianArray.optJSONObject(i).optString("videocode").trim());
                        }
                    }
                    q.setZhishidian(zhishidianBuffer.toString());
                    q.setKnowcontent(knowledgeBuffer.toString());

                }
            } catch (Exception e) {
                // A failure in the knowledge-point block leaves those fields unset, but the
                // content parsing below still runs.
                e.printStackTrace();
            }

            //子题和大题封装内容
            String content = jsonObject.optString("content");
            // Every field comes from the XML in content. A key missing from the map becomes the
            // four-character string "null" through String.valueOf.
            Map<String, Object> map = XmlMapper.parseXmlToMap(content);
            q.setTitle(String.valueOf(map.get("Title")));
            q.setUnitId(String.valueOf(map.get("UnitId")));
            q.setqGuid(String.valueOf(map.get("QGuid")));
            q.setStem(String.valueOf(map.get("Stem")));
            q.setExtent(String.valueOf(map.get("Extent")));
            q.setThisType(String.valueOf(map.get("ThisType")));
            q.setPageCode(String.valueOf(map.get("PageCode")));
            q.setExplanation(String.valueOf(map.get("Explanation")));
            q.setOption(String.valueOf(map.get("Option")));
            q.setOptionIDs(String.valueOf(map.get("OptionID")));
            q.setOptionList(String.valueOf(map.get("OptionList")));
        }

        /**
         * errcode 0 means success, and a missing errcode also reads as 0 through optInt. For
         * struct 1 the first mainque element fills the question directly.
         */
        public void parseResponse(String response) {
            try {
                JSONObject json = NBSJSONObjectInstrumentation.init(response);
                int result = json.optInt("errcode");
                String msg = json.optString("errmsg");
                if (result == 0) {
                    JSONArray mainque = json.optJSONArray("mainque");
                    JSONObject mainQue = mainque.optJSONObject(0);
                    JSONArray branchQue = json.optJSONArray("branchque");
                    if (QuestionFragment.this.question.getStruct() == 1) { //封装小题的内容
                        fillQuestion(mainQue, QuestionFragment.this.question);
                    } else { //大题给每个小题 封装内容
                        for (QuestionNew subQuestion : QuestionFragment.this.question.getSubquestionList()) {
                            if (subQuestion.getQid().equals(QuestionFragment.this.question.getQid())) {
                                fillQuestion(mainQue, subQuestion);
                            } else {
                                if (branchQue != null) {
                                    if (branchQue.length() > 0) {
                                        for (int i = 0; i < branchQue.length(); i++) {
                                            JSONObject branchQ = branchQue.optJSONObject(i);
                                            if (subQuestion.getQid().equals(branchQ.optString("qid"))) {
                                                fillQuestion(branchQ, subQuestion);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Marking the question loaded before re-sending message 1 makes the handler
                    // take the show branch this time instead of requesting again.
                    question.setHasLoadDetail(true);
                    handler28.obtainMessage(1).sendToTarget();
                } else if (isAdded() && !isRemoving() && !isDetached() && !isHidden()) {
                    showAlert(msg);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Raised when the body is not valid JSON; it shows the unknown_json string
                // resource.
                showAlertRes(R.string.unknown_json);
            }
        }
    }

    /**
     * @description 试题
     */
    private Handler handler28 = new Handler() {
        // Only message 1 is handled. An index outside the list does nothing, and if the fragment
        // is not added a loaded question is not drawn.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // Accepts index from 0 to size-1; for a 10-question paper, 0 to 9 pass.
                    if (index >= 0 && index <= activity.testPaper.getQuestionList().size() - 1) {
                        if (question.isHasLoadDetail()) {
                            if (isAdded()) {
                                LogUtil2.logDebug(className, "showQuestion 显示试题 " + (index + 1));
                                // The activity is told the question is shown only for the page
                                // matching its currentIndex, and before the child fragment is
                                // mounted.
                                if (index == activity.currentIndex) {
                                    activity.onQuestionShown();
                                }
                                showQuestion();
                            }
                        } else {
                            loadQuestion();
                        }
                    }
                    break;
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes activity results down to every child fragment; the null check covers getFragments
        // returning null.
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

}
