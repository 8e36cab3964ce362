/*
 * Shows one question of the current test paper in solution mode: the question body in a child
 * fragment chosen by engine mode, then the correct answer beside the user's answer, the
 * explanation, statistics, knowledge points, a video entry and the user's note. If the question's
 * detail is not loaded yet, loadQuestionDetail posts a request to the server and fills the shared
 * Question object from the JSON and XML reply. It then sends a message to handler27, which calls
 * showIndex and then showQuestion on the handler's thread. onAttach must set index before
 * onCreateView reads it. Note edits go out to NoteEditAct and come back through onActivityResult.
 */
package cn.selvenor.question;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import util.HttpUtil;
import util.LogUtil2;
import util.XmlMapper;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.domain.Course;
import cn.selvenor.domain.Question;
import cn.selvenor.domain.TestPaper;
import cn.selvenor.domain.Unit;
import cn.selvenor.main.HomeFragment;
import cn.selvenor.pic.HtmlTextRenderer;
import cn.selvenor.view.MyScrollView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SolutionFragment extends BaseQuestionFragment implements View.OnClickListener {
    private View rootView;

    private SolutionAct activity;
    private TextView unitNameView;
    private TextView curQuestionView;
    private TextView totalQuestionView;

    private TextView answerView;
    private TextView explanationView;
    private ViewGroup explainLayout;
    private TextView noteView;

    private MyScrollView scrollView;
    private LinearLayout explainContainer;

    /**
     * Position of the shown question in activity.testPaper's question list. Every lookup in this
     * class reads the list at this position, and showIndex replaces it.
     */
    private int index;
    /**
     * Position within the activity's wrong-answer list, used only for the counter text when the
     * isWrong argument is set.
     */
    private int realIndex;
    private TestPaper paper;
    private Course course;
    private Unit unit;
    /**
     * Branch sub-questions built from the latest server reply; the same list is handed to the main
     * Question through setBranchque.
     */
    private List<Question> branchList;
    /**
     * Holds the most recently built branch question; each loop pass overwrites it before adding it
     * to branchList.
     */
    private Question branchQuestion;

    /**
     * Bound to the looper of the thread that constructs the fragment. Message what 1 shows obj as
     * alert text, and what 2 calls showIndex with arg1 as the question position.
     * loadQuestionDetail sends what 2 so the view updates from the network callback.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler27 = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    showAlert(String.valueOf(msg.obj));
                    break;
                case 2:
                    showIndex(msg.arg1);
                    break;
            }
        }
    };
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (SolutionAct) activity;
        // getArguments() is read without a null check, so the fragment must be created with
        // arguments; a missing index key yields 0.
        index = getArguments().getInt("index");
        realIndex = getArguments().getInt("realIndexs");

        course = App.getInstance().course;
        // unit may be null, in which case loadQuestionDetail sends unitid -1.
        unit = (Unit) getArguments().getSerializable("unit");
        paper = App.getInstance().testPaper;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_question_solution, null);
        unitNameView = (TextView) rootView.findViewById(R.id.unit_name);
        unitNameView.setText(paper.getUnitname());

        curQuestionView = (TextView) rootView.findViewById(R.id.cur_question);
        totalQuestionView = (TextView) rootView.findViewById(R.id.total_question);
        answerView = (TextView) rootView.findViewById(R.id.lbl_answer);
        explanationView = (TextView) rootView.findViewById(R.id.lbl_explanation);
        explainLayout = (ViewGroup) rootView.findViewById(R.id.solution_explain_layout);

        noteView = (TextView) rootView.findViewById(R.id.lbl_note);
        rootView.findViewById(R.id.btn_edit_note).setOnClickListener(this);

        // In wrong-answers mode the counter shows realIndex+1 out of the wrong-list size; for
        // example, realIndex 2 with 7 wrong answers shows 3 and 7. Otherwise it shows index+1 out
        // of all questions.
        if (getArguments().getBoolean("isWrong")) {
            curQuestionView.setText(String.valueOf(realIndex + 1));
            totalQuestionView.setText(String.valueOf(activity.wrongIndexes.size()));
        } else {
            curQuestionView.setText(String.valueOf(index + 1));
            totalQuestionView.setText(String.valueOf(activity.testPaper.getQuestionList().size()));
        }

        scrollView = (MyScrollView) rootView.findViewById(R.id.myScrollView);
        explainContainer = (LinearLayout) rootView.findViewById(R.id.fqs_explain);
        // Starts visible; toggleExplain flips it later.
        explainContainer.setVisibility(View.VISIBLE);

        // Must run after the views above are bound, because showQuestion writes to them at once
        // when the detail is cached.
        loadCurrentQuestion();

        return rootView;
    }

    private void loadCurrentQuestion() {
        // Renders right away when the detail is cached; otherwise it fetches the detail, and the
        // reply renders the question through handler27.
        Question question = (Question) activity.testPaper.getQuestionList().get(index);
        if (question != null && question.isHasLoadDetail()) {
            try {
                showQuestion(question);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            loadQuestionDetail(index, true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_edit_note:
                // Request code 0 must match the case in onActivityResult, which copies the
                // returned content extra back into the question.
                Intent intent = new Intent(context, NoteEditAct.class);
                intent.putExtra("question", (Serializable) activity.testPaper.getQuestionList().get(index));
                intent.putExtra("learnType", activity.testPaper.getLearnType());
                startActivityForResult(intent, 0);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                if (resultCode == Activity.RESULT_OK) {
                    // The note is stored on the list's Question as well as shown, so showing this
                    // question again keeps the edit.
                    String content = data.getStringExtra("content");
                    ((Question) activity.testPaper.getQuestionList().get(index)).setNoteContent(content);
                    noteView.setText(content);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Set once a type 10 (case) question is shown. Nothing here clears it, so toggleExplain does
     * nothing for this fragment from then on.
     */
    private boolean isObjectiveCase = false;
    protected void showQuestion(final Question question) throws Exception {
        FragmentTransaction trx = getChildFragmentManager().beginTransaction();
        // Modes 1 to 3 use the choice view and mode 4 the objective view; any other mode commits
        // an empty transaction and leaves the question area as it was.
        switch (question.getEnginemode()) {
            case 1:
            case 2:
            case 3:
                trx.replace(R.id.fragment_question, ChoiceQuestionFragment.newInstance(question, index));
                break;
            case 4:
                trx.replace(R.id.fragment_question, ObjectiveQuestionFragment.newInstance(question, index));
                break;
            default:
                break;
        }
        trx.commit();

        // Type 10 uses its own case fragment and hides the explanation section, skipping all of
        // the answer, statistics and note filling below.
        if (question.getType() == 10) {
            explainContainer.setVisibility(View.GONE);
            isObjectiveCase = true;
            Fragment objectiveCaseFragment = ObjectiveCaseFragment.newInstance(question);
            // the first transaction is already committed, so a new one is needed
            trx = getChildFragmentManager().beginTransaction();
            // commitAllowingStateLoss does not throw if the host state has already been saved,
            // unlike the plain commit above.
            trx.replace(R.id.objectivecase_framelayout_replace_solution, objectiveCaseFragment).commitAllowingStateLoss();
        } else {
            try {
                new HtmlTextRenderer(getActivity(), explanationView, question.getExplanation(), false);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Five text segments are joined, and each gets its own colour: the label, the correct
            // answer, the verdict, the user's answer and a closing verdict. str3 and str4 stay
            // empty unless the answer is wrong.
            String answername = question.getAnswerTxt();
            String str1 = "正确答案是：";
            String str2 = "";
            String str3 = "";
            String str4 = "";
            // An empty user answer counts as unanswered. It is checked before isRight, so an empty
            // answer is never marked right or wrong.
            if (TextUtils.isEmpty(question.getUseranswer())) {
                str2 = "，您未回答这道题";
            } else if ("1".equals(question.isRight())) {
                str2 = "，恭喜您，回答正确";
            } else {
                str2 = "，您的答案是：";
                str3 = question.getUserAnswerTxt();
                str4 = "，很遗憾，回答错误";
            }

            Vector<String> mVector = new Vector<String>();
            mVector.add(str1);
            mVector.add(answername);
            mVector.add(str2);
            mVector.add(str3);
            mVector.add(str4);

            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < mVector.size(); i++) {
                buffer.append(mVector.get(i));
            }
            SpannableStringBuilder builder = new SpannableStringBuilder(buffer.toString());

            Vector<String> colorVector = new Vector<String>();
            colorVector.add("51,51,51");
            colorVector.add("27,157,30");
            colorVector.add("51,51,51");
            colorVector.add("255,0,0");
            colorVector.add("51,51,51");

            // num tracks where the next segment starts in the joined text, and empty segments are
            // skipped without advancing it. For example, with a right answer "B", the 6-char label
            // gets [0,6), "B" gets [6,7), the 9-char verdict gets [7,16), and the two empty tail
            // segments are skipped.
            int num = 0;
            for (int i = 0; i < colorVector.size(); i++) {
                // Each colour is an "r,g,b" string split on commas and passed to Color.rgb. Colour
                // i belongs to segment i, so both vectors must keep the same length and order.
                String textColors[] = colorVector.get(i).split(",");
                int textColor = Color.rgb(Integer.parseInt(textColors[0]), Integer.parseInt(textColors[1]), Integer.parseInt(textColors[2]));
                int len = mVector.get(i).length();
                if (len > 0) {
                    builder.setSpan(new ForegroundColorSpan(textColor), num, num + len, builder.SPAN_EXCLUSIVE_EXCLUSIVE);
                    num += len;
                }
            }

            // Engine mode 4 also hides the explain section.
            if (question.getEnginemode() == 4) {
                rootView.findViewById(R.id.lyt_explain).setVisibility(View.GONE);
            }
            // Appending after the spans are set leaves their ranges intact. An unanswered question
            // just ends the sentence; otherwise the time spent, in seconds, is added.
            if (TextUtils.isEmpty(question.getUseranswer())) {
                answerView.setText(builder.append("。"));
            } else {
                answerView.setText(builder.append("，作答用时" + question.getQwastetime() + "秒。"));
            }

            /**统计**/
            try {
                // Missing or blank statistics show a placeholder; otherwise a fixed leading label
                // is removed from the server text before it is shown.
                if (question.getStatistics() == null || TextUtils.isEmpty(question.getStatistics().trim())) {
                    TextView statisticTextView = (TextView) rootView.findViewById(R.id.Statistic);
                    statisticTextView.setText("本题暂无统计");
                } else {
                    TextView statisticTextView = (TextView) rootView.findViewById(R.id.Statistic);
                    statisticTextView.setText(question.getStatistics().replace("帮考统计：", ""));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            // The knowledge video entry needs both a video code and the m28 module setting. A
            // value of 0 hides it, 1 plays the video titled with the knowledge point, and any
            // other value opens the activity's knowledge view. If the config or the key is absent,
            // the entry stays visible with no click handler.
            if(TextUtils.isEmpty(question.getVideocode())==false){
                final JSONObject jo = HomeFragment.moduleConfig;
                if (jo != null && jo.has("m28")) {
                    final int mode = jo.optInt("m28");
                    if (mode == 0) {
                        rootView.findViewById(R.id.explain_knowledge).setVisibility(View.GONE);
                    } else {
                        ((ImageView) rootView.findViewById(R.id.explain_knowledge_img)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mode == 1) {
                                    startActivity(new Intent(activity, QuestionVideoAct.class)
                                            .putExtra("vid", question.getVideocode())
                                            .putExtra("title", TextUtils.isEmpty(question.getZhishidian())? "暂无标题":question.getZhishidian()));
                                } else {
                                    activity.showKnowledge(3);
                                }
                            }
                        });
                    }
                }
            }else{
                rootView.findViewById(R.id.explain_knowledge).setVisibility(View.GONE);
            }

            /**解析知识点**/
            try {
                // Shown only when knowledge-point text exists; the text can span several lines,
                // one per point.
                if (TextUtils.isEmpty(question.getZhishidian())) {
                    rootView.findViewById(R.id.testing_centre).setVisibility(View.GONE);
                } else {
                    rootView.findViewById(R.id.testing_centre).setVisibility(View.VISIBLE);
                    TextView zhishidianTextView = (TextView) rootView.findViewById(R.id.testing_centre_text);
                    zhishidianTextView.setText(question.getZhishidian());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            noteView.setText(question.getNoteContent());
        }
    }

    /**
     * Fetches the full detail of the question at position and stores it on that Question,
     * returning at once if it is already loaded. When refreshIndex is true, a redisplay is
     * requested through handler27 once parsing succeeds.
     */
    private void loadQuestionDetail(final int position, final boolean refreshIndex) {
        final Question question = (Question) activity.testPaper.getQuestionList().get(position);
        final JSONArray branchlist = activity.testPaper.getBranchlist();
        if (question.isHasLoadDetail()) {
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("sessionid", App.getAccount(context).getSessionid());
        params.put("courseid", "" + course.getCourseId());
        if (unit == null) {
            params.put("unitid", "-1");
        } else {
            params.put("unitid", "" + unit.getUnitid());
        }
        params.put("qid", question.getqId());
        params.put("uid", App.getAccount(context).getUid());
        params.put("paperid", activity.testPaper.getPaperId());
        // The per-type rule is looked up under "case" plus the question type; for example, type 3
        // reads the key case3.
        params.put("tixingguize", activity.testPaper.getTixingguize().get("case" + question.getType()));
        params.put("videosource","aly");

        HttpUtil.postString("https://localapi.questionbank.example/App/loadpaper/loadquestion_v2.2.ashx", params, new Response.Listener<String>() {
            @Override
            public void onResponse(String responseStr) {
                try {
                    JSONObject jsonObject = new JSONObject(responseStr);
                    System.out.println(jsonObject.toString());

                    int errcode = jsonObject.optInt("errcode");
                    String errmsg = jsonObject.optString("errmsg");
                    // errcode 0 means success. Any other value shows errmsg and leaves the
                    // question unloaded, so a later call fetches it again.
                    if (errcode == 0) {
                        JSONArray branchArray = jsonObject.optJSONArray("branchque");
                        if (branchArray != null && branchArray.length() > 0) {
                            LogUtil2.logInfo("SolutionFragment", "branchque:" + branchArray);

                            branchList = new ArrayList<Question>();
                            for (int i = 0; i < branchArray.length(); i++) {
                                JSONObject branchJO = branchArray.optJSONObject(i);
                                branchQuestion = new Question();
                                branchQuestion.setCollectState(branchJO.optString("collectstate"));
                                branchQuestion.setNoteContent(branchJO.optString("notecontent"));
                                branchQuestion.setStatistics(branchJO.optString("statistics"));

                                try {
                                    JSONArray zhishidianArray = branchJO.optJSONArray("zhishidian");
                                    StringBuffer zhishidianNameSb = new StringBuffer();
                                    StringBuffer zhishidianIdSb = new StringBuffer();
                                    // Names and codes are built in parallel and joined by
                                    // newlines, with none after the last, so line k of each string
                                    // belongs to the same point. For example, points A (code 1)
                                    // and B (code 2) give "A\nB" and "1\n2". Errors here are
                                    // caught per branch, so the rest of that branch still loads.
                                    if (zhishidianArray != null) {
                                        int size = zhishidianArray.length();
                                        for (int j = 0; j < size; j++) {
                                            zhishidianNameSb.append(zhishidianArray.optJSONObject(j).optString("knowpoint"));
                                            zhishidianIdSb.append(zhishidianArray.optJSONObject(j).opt("knowpointcode"));
                                            if (j < size - 1) {
                                                zhishidianNameSb.append("\n");
                                                zhishidianIdSb.append("\n");
                                            }
                                        }

                                        branchQuestion.setZhishidian(zhishidianNameSb.toString());
                                        branchQuestion.setKnowcontent(zhishidianIdSb.toString());
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                                String xmlContent = branchJO.optString("content");
                                // Each XML field goes through String.valueOf, so a tag that is
                                // absent from the map becomes the text "null".
                                Map<String, Object> xmlMap = XmlMapper.parseXmlToMap(xmlContent);
                                LogUtil2.logInfo("SolutionFragment", "支题题干:" + (i + 1) + xmlMap.get("Title"));
                                branchQuestion.setTitle(String.valueOf(xmlMap.get("Title")));
                                branchQuestion.setUnitId(String.valueOf(xmlMap.get("UnitId")));
                                branchQuestion.setqGuid(String.valueOf(xmlMap.get("QGuid")));
                                branchQuestion.setStem(String.valueOf(xmlMap.get("Stem")));
                                branchQuestion.setExtent(String.valueOf(xmlMap.get("Extent")));
                                branchQuestion.setThisType(String.valueOf(xmlMap.get("ThisType")));
                                branchQuestion.setPageCode(String.valueOf(xmlMap.get("PageCode")));
                                branchQuestion.setExplanation(String.valueOf(xmlMap.get("Explanation")));
                                branchQuestion.setOption(String.valueOf(xmlMap.get("Option")));
                                branchQuestion.setqId(String.valueOf(xmlMap.get("QId")));
                                branchQuestion.setOptionList(String.valueOf(xmlMap.get("OptionList")));
                                branchQuestion.setOptionID(String.valueOf(xmlMap.get("OptionID")));
                                branchQuestion.setVideocode(String.valueOf(xmlMap.get("videocode")).trim());
                                // The user's branch answer is taken from the paper's branchlist by
                                // matching qid, and if several entries match, the last one wins.
                                // getString throws JSONException when qid or useranswer is
                                // missing, which ends the whole parse in the outer catch.
                                if (branchlist != null && branchlist.length() > 0) {
                                    for (int m = 0; m < branchlist.length(); m++) {
                                        String branchlistQid = branchlist.optJSONObject(m).getString("qid");
                                        String branchlistUserAnswer = branchlist.optJSONObject(m).getString("useranswer");
                                        if (branchlistQid.equals(xmlMap.get("QId"))) {
                                            branchQuestion.setUseranswer(branchlistUserAnswer);
                                        }
                                    }
                                }


                                branchList.add(branchQuestion);
                            }
                            question.setBranchque(branchList);

                        }


                        JSONArray mainArray = jsonObject.optJSONArray("mainque");
                        // Only the first element of mainque is read; from here on, jsonObject
                        // refers to that main question.
                        jsonObject = mainArray.optJSONObject(0);

                        JSONArray zhishidianArray = jsonObject.optJSONArray("zhishidian");
                        if (zhishidianArray != null) {
                            StringBuffer zhishidianSb = new StringBuffer();
                            StringBuffer zhishidianIdSb = new StringBuffer();
                            int size = zhishidianArray.length();
                            for (int i = 0; i < size; i++) {
                                zhishidianSb.append(zhishidianArray.optJSONObject(i).optString("knowpoint"));
                                zhishidianIdSb.append(zhishidianArray.optJSONObject(i).opt("knowpointcode"));
                                if (i < size - 1) {
                                    zhishidianSb.append("\n");
                                    zhishidianIdSb.append("\n");
                                }
                                // A point's video code is copied only while the question has none,
                                // so an existing code is kept and otherwise the first non-blank
                                // code wins.
                                if(TextUtils.isEmpty(question.getVideocode())){
                                    question.setVideocode(zhishidianArray.optJSONObject(i).optString("videocode").trim());
                                }
                            }
                            question.setZhishidian(zhishidianSb.toString());
                            question.setKnowcontent(zhishidianIdSb.toString());
                        }


                        question.setNoteContent(jsonObject.optString("notecontent"));
                        question.setCollectState(jsonObject.optString("collectstate"));
                        question.setStatistics(jsonObject.optString("statistics"));


                        String content = jsonObject.optString("content");
                        // The main fields come from the XML content; as with branches, absent tags
                        // become "null".
                        Map<String, Object> map = XmlMapper.parseXmlToMap(content);

                        question.setUnitId(String.valueOf(map.get("UnitId")));
                        question.setqGuid(String.valueOf(map.get("QGuid")));
                        question.setStem(String.valueOf(map.get("Stem")));
                        question.setTitle(String.valueOf(map.get("Title")));
                        question.setExtent(String.valueOf(map.get("Extent")));
                        question.setThisType(String.valueOf(map.get("ThisType")));
                        question.setPageCode(String.valueOf(map.get("PageCode")));
                        question.setExplanation(String.valueOf(map.get("Explanation")));
                        question.setOption(String.valueOf(map.get("Option")));
                        question.setOptionID(String.valueOf(map.get("OptionID")));

                        // The question is marked loaded only after every field is set. This makes
                        // the early return above and showIndex skip the fetch next time.
                        question.setHasLoadDetail(true);
                        if (refreshIndex) {
                            // Message what 2 with position in arg1 makes handler27 call showIndex,
                            // which now finds the detail loaded and renders it.
                            handler27.obtainMessage(2, position, -1).sendToTarget();
                        }
                    } else {
                        showAlert(errmsg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertRes(R.string.unknown_json);
                }
                dismissLoading();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure shows an error and dismisses the loading indicator; the
                // question stays unloaded.
                error.printStackTrace();
                showAlertRes(R.string.network_error);
                dismissLoading();
            }
        });
    }


    /**
     * Switches to another question of the paper; the counter text set in onCreateView is not
     * updated here.
     */
    public void showIndex(int index) {
        this.index = index;
        Question question = (Question) activity.testPaper.getQuestionList().get(this.index);
        if (question != null && question.isHasLoadDetail()) {
            try {
                showQuestion(question);
            } catch (Exception e) {
                e.printStackTrace();
                showAlertRes(R.string.unknown_json);
            }
        } else {
            loadQuestionDetail(this.index, true);
        }
    }

    /**
     * Has no effect while a case-type question is shown; otherwise it flips the explanation
     * container and scrolls down when it opens.
     */
    public void toggleExplain() {
        if (!isObjectiveCase) {
            if (explainContainer.isShown()) {
                explainContainer.setVisibility(View.GONE);
            } else {
                explainContainer.setVisibility(View.VISIBLE);
                scrollToBottom();
            }
        }
    }

    public void showExplanation(Question question) {
        // Re-renders only the explanation text, and unlike showQuestion it does not catch renderer
        // exceptions.
        new HtmlTextRenderer(getActivity(), explanationView, question.getExplanation(), false);
    }

    public void scrollToBottom() {
        // Created on the calling thread so the scroll runs back on that thread; the caller must be
        // on a looper thread such as the main thread.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits about 100 ms so the newly visible container can be laid out before
                    // scrolling to the bottom; an interrupt just ends the wait early.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(View.FOCUS_DOWN);
                    }
                });
            }
        }).start();
    }
}
