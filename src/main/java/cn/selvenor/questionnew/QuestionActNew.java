/*
 * Runs a paged quiz over the test paper held by App, with one QuestionFragment per top-level
 * question in a ViewPager, a running study clock and toolbar actions to bookmark, pick a question,
 * pause and open a menu. Elapsed time is credited to the current (sub)question whenever the page
 * changes, an answer changes or the clock stops. saveAnswer then sends that per-question time
 * together with the paper total. Every server call goes through requestData with a numeric request
 * code, and onJsonResponse, onNetworkError and onRequestError decode that code back into a
 * question index or an action. Outside analysis mode, the clock, the status and reminder requests
 * and a once-a-minute membership check run between onResume and onPause. Leaving goes through
 * confirmQuit, which reports quitting and hands in the paper before a result screen may follow.
 */
package cn.selvenor.questionnew;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import util.LogCollector;
import util.LogUtil2;
import util.HttpUtil;
import util.OnlineStatusRequest;
import util.RemainderRequest;

import adapter.FragmentListPagerAdapter;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.domain.Course;
import cn.selvenor.domain.QuestionNew;
import cn.selvenor.domain.TestPaperNew;
import cn.selvenor.domain.Unit;
import cn.selvenor.ExamTypeHelper;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.pc.EightExamVip;
import cn.selvenor.question.AskAnswerAct;
import cn.selvenor.question.GuideDialog;
import cn.selvenor.question.KnowledgePointAct;
import cn.selvenor.question.PauseDialog;
import cn.selvenor.view.BaseDialog;
import cn.selvenor.view.CustomToast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionActNew extends BaseActivity implements View.OnClickListener, HomeMenuPopup.OnMenuItemClickListener {
    /**
     * Practice or Exam is chosen from the learn type and Analysis from an intent flag. Analysis
     * hides the clock and starts no timers, status requests or membership checks.
     */
    public static enum StudyMode {
        EnumStudyMode_Practice, EnumStudyMode_Exam, EnumStudyMode_Analysis
    }

    /**
     * Taken from the App instance in initData rather than from the intent, so the paper, course
     * and unit must already be set there before this screen starts.
     */
    public TestPaperNew testPaper;
    public Course course;
    public String learnType; // 试题类型
    public Unit unit;
    /**
     * 滑动显示界面的控件
     */
    public ViewPager viewPager;
    /**
     * 滑动界面控件中，每个页面的fragment
     */
    public ArrayList<Fragment> fragments;
    public FragmentManager fragmentManager;
    /**
     * Index of the selected page in both testPaper's question list and fragments. Every bookmark,
     * save, timing and menu action reads the question at this index.
     */
    public int currentIndex = 0;
    /**
     * Whole-paper seconds, seeded from the paper's saved waste time and incremented once per tick.
     * It is sent as times when quitting and as totalwastetime with each saved answer.
     */
    public long studySecond = 0; // 做题时间
    /**
     * 最后一道做的题id序号
     */
    private int lastQid = -1;

    // 当前题目开始计时的时间
    private long lastStartTime = 0;
    private OnlineStatusRequest onlineStatusRequest;
    private RemainderRequest remainderRequest;
    // 是否计算做题时间
    public boolean timing = true;
    // 是否交卷
    public boolean handedIn = true;
    /**
     * Set by tapping the clock before the pause dialog opens, and cleared when the dialog is
     * dismissed. While it is true resumeStudy does nothing, so returning to the screen does not
     * restart the clock under the open dialog.
     */
    public boolean paused = false;
    public StudyMode studyMode = StudyMode.EnumStudyMode_Practice;
    private LogCollector logCollector;

    /**
     * 收藏按钮
     */
    private CheckBox collectCheckBox;
    /**
     * 计时器控件
     */
    private TextView timeView;
    /**
     * 菜单按钮
     */
    private ImageView menuButton;
    /**
     * 定时记录当前题目信息的任务
     */
    private TimerTask periodicTask = new TimerTask() {
        @Override
        public void run() {
            // Runs on the log collector's schedule and is skipped until a paper is present.
            if (testPaper == null)
                return;
            String type = learnType;
            QuestionNew defQuestion = testPaper.getQuestionList().get(currentIndex);
            // Only questions whose detail has loaded are logged. For a compound question the
            // sub-question being worked on is reported, and the parent is reported once the sub
            // index has run past the list.
            if (defQuestion.isHasLoadDetail()) {
                if (defQuestion.getCurSubQuestionIndex() < defQuestion.getSubquestionList().size()) {
                    QuestionNew tmpquestion = defQuestion.getSubquestionList().get(defQuestion.getCurSubQuestionIndex());
                    defQuestion = tmpquestion;
                }

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("paperid", testPaper.getPaperid());
                params.put("questionid", defQuestion.getQid());
                params.put("knowpointid", defQuestion.getKnowcontent());
                params.put("unitid", ExamTypeHelper.getUnitIdFor(learnType, unit));
                logCollector.logPractice(params, type);
            }
        }
    };
    /**
     * Message codes: 0 redraws the clock, 1 and 2 report a bookmark request's success or failure
     * with the question index in obj, and 3 leaves the screen after hand-in. Codes 1 and 2 are
     * sent by the request-code callbacks near the end of the class.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int idx = -1;
            QuestionNew tmpquestion;
            switch (msg.what) {
                case 0:
                    timeView.setText(formatTime(studySecond));
                    break;
                case 1://收藏成功
                    // The bookmark state lives on the first sub-question of a compound question,
                    // the same one updateCollectState reads, so a success just flips it between
                    // "1" and "0".
                    idx = (Integer) msg.obj;
                    tmpquestion = testPaper.getQuestionList().get(idx);
                    if (tmpquestion.getSubquestionList().size() > 0) {
                        tmpquestion = tmpquestion.getSubquestionList().get(0);
                    }
                    if (tmpquestion.getCollectstate().equals("1")) {
                        tmpquestion.setCollectstate("0");
                        LogUtil2.logDebug(className, "\u7528\u6237\u53d6\u6d88\u6536\u85cf\u4fdd\u5b58\u6210\u529f\uff01  \u8bd5\u9898\u4e3a\u7b2c" + (idx + 1) + "\u9898");
                    } else {
                        tmpquestion.setCollectstate("1");
                        LogUtil2.logDebug(className, "\u7528\u6237\u6dfb\u52a0\u6536\u85cf\u4fdd\u5b58\u6210\u529f\uff01  \u8bd5\u9898\u4e3a\u7b2c" + (idx + 1) + "\u9898");
                    }
                    break;
                case 2://收藏失败
                    idx = (Integer) msg.obj;
                    tmpquestion = testPaper.getQuestionList().get(idx);
                    if (tmpquestion.getSubquestionList().size() > 0) {
                        tmpquestion = tmpquestion.getSubquestionList().get(0);
                    }
                    if (tmpquestion.getCollectstate().equals("1")) {
                        showToast("\u7b2c" + (idx + 1) + "\u9898\u53d6\u6d88\u6536\u85cf\u5931\u8d25");
                    } else {
                        showToast("\u7b2c" + (idx + 1) + "\u9898\u6dfb\u52a0\u6536\u85cf\u5931\u8d25");
                    }
                    // The stored state was not changed, so resyncing puts the checkbox back after
                    // the user's tap toggled it.
                    updateCollectState();
                    break;
                case 3:
                    // handedIn holds the completed flag from handInPaper. A completed paper goes
                    // to ScoreSubjectActNew if the paper's studied subject question list is
                    // non-empty, otherwise to the report for this paper id; an unfinished paper
                    // just closes.
                    if (handedIn) {
                        if (testPaper.getStudyedSubjectQuestions().size() > 0) {
                            Intent intent = new Intent(QuestionActNew.this, ScoreSubjectActNew.class);
                            startActivity(intent);
                            finish();
                        } else {
                            Intent intent = new Intent(QuestionActNew.this, ReportActNew.class);
                            intent.putExtra("reportPaperId", testPaper.getPaperid());
                            intent.putExtra("learnType", testPaper.getLearnType());
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        finish();
                    }
                    break;
            }
        }

        // Pads minutes and seconds to two digits without capping minutes, so 125 gives "02:05" and
        // 3725 gives "62:05".
        private String formatTime(long second) {
            String minute = "" + second / 60;
            if (minute.length() < 2) {
                minute = "0" + minute;
            }
            String msecond = "" + second % 60;
            if (msecond.length() < 2) {
                msecond = "0" + msecond;
            }
            return minute + ":" + msecond;
        }
    };
    /**
     * Each tick adds one second, redraws through message 0 and reposts itself, so it keeps running
     * until toggleTimer or onDestroy removes it from the handler.
     */
    private Runnable timeTicker = new Runnable() {
        @Override
        public void run() {
            studySecond++;
            handler.sendEmptyMessage(0);
            handler.postDelayed(this, 1000);
        }
    };
    /**
     * Question ids removed from the wrong-answer set during this visit. The menu stops offering
     * removal for these ids.
     */
    private ArrayList<String> removedQids = new ArrayList<String>();
    private Runnable membershipChecker;
    private PauseDialog pauseDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initData must run first, because initViews reads the paper and study mode and initTimers
        // reads the mode and learn type that initData sets.
        super.onCreate(savedInstanceState);
        initData();
        initViews();
        initTimers();
    }

    private void initTimers() {
        // Analysis mode only hides the clock and leaves both request fields and membershipChecker
        // null. pauseStudy, resumeStudy and onDestroy check for that null.
        if (studyMode == StudyMode.EnumStudyMode_Analysis) {
            findViewById(R.id.lyt_time).setVisibility(View.GONE);
        } else {
            onlineStatusRequest = new OnlineStatusRequest(this, learnType);

            remainderRequest = new RemainderRequest(this, learnType);
            remainderRequest.setForced(true);

            // The checker reposts itself on the same handler, so the single post below starts a
            // check every minute until onDestroy removes it.
            membershipChecker = new Runnable() {
                @Override
                public void run() {
                    checkMembership();
                    handler.postDelayed(this, 60 * 1000); // 每分钟检查一次
                }
            };
            handler.post(membershipChecker);
        }
    }

    private void checkMembership() {
        // Posts the session, account, channel and course with times fixed at 60. Only the parsed
        // reply can affect the screen.
        HashMap<String, String> paramrMap = new HashMap<String, String>();
        paramrMap.put("sessionid", App.getAccount(context).getSessionid());
        paramrMap.put("uid", App.getAccount(context).getUid());
        paramrMap.put("market", App.channel);
        paramrMap.put("courseid", "" + course.getCourseId());
        paramrMap.put("times", "60");

        HttpUtil.postString("http://api3.questionbank.example:8080/member/isbuymember", paramrMap, new Response.Listener<Object>() {
            @Override
            public void onResponse(Object response) {
                parseMembership((String) response);
            }

            public void parseMembership(String json) {
                try {
                    JSONObject root = NBSJSONObjectInstrumentation.init(json);
                    int errcode = root.optInt("errcode");
                    String errmsg = root.optString("errmsg");

                    // Codes 0 and 1 are both accepted silently. Any other code shows the server's
                    // message and closes the screen when the dialog button is pressed; parse and
                    // network errors are only printed.
                    if (errcode != 0 && errcode != 1) {
                        // 错误码不是0或1时提示并退出
                        showDialog(errmsg, new BaseDialog.OnDialogButtonClickListener() {
                            @Override
                            public void onButtonClick(int buttonIndex, View view) {
                                finish();
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
    }

    private void toggleTimer() {
        // Starting schedules the first tick a second away and opens a new interval for the current
        // question. Stopping removes the ticker and credits the open interval without restarting
        // it. It then zeroes lastStartTime, so the next page change opens a fresh interval instead
        // of crediting paused time.
        if (timing) {
            handler.postDelayed(timeTicker, 1000);
            lastStartTime = System.currentTimeMillis();
        } else if (!timing) {
            handler.removeCallbacks(timeTicker);
            updateStudyTime(false);
            lastStartTime = 0;
        }
    }

    /**
     * 显示或关闭暂停Dialog
     */
    private void togglePauseDialog() {
        // The dialog is created once. Its show and dismiss listeners pause and resume study, so
        // showing the dialog is what stops the clock.
        if (pauseDialog == null) {
            pauseDialog = new PauseDialog(context);

            // 隐藏时重启定时器
            pauseDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // paused is cleared before resumeStudy, which would otherwise refuse to
                    // restart.
                    paused = false;
                    resumeStudy();
                }
            });

            // 显示时暂停定时器
            pauseDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    pauseStudy();
                }
            });
        }

        // The dialog is shown only while the clock runs and the dialog is hidden; any other call
        // dismisses it.
        if (timing && !pauseDialog.isShowing()) {
            pauseDialog.show();
        } else {
            pauseDialog.dismiss();
        }
    }

    private void initData() {
        App.addActivity(this);
        Intent intent = getIntent();
        fragmentManager = getSupportFragmentManager();
        testPaper = App.getInstance().testPaperNew;
        course = App.getInstance().course;
        // learnType is read before setLearnType and setStudyMode, because both depend on it.
        learnType = intent.getStringExtra("learnType");
        unit = App.getInstance().unit;
        testPaper.setLearnType(learnType);
        setStudyMode(intent.getBooleanExtra("isAnalysisMode", false));
        // Resuming a paper continues its saved total rather than starting again from zero.
        studySecond = testPaper.getWastetime();
        logCollector = new LogCollector(context);
        // The periodic task reads currentIndex and the paper when it fires, so it reports whatever
        // page is showing at that moment.
        logCollector.startPeriodic(periodicTask);
    }

    private void initViews() {
        setContentView(R.layout.activity_questionnew);
        viewPager = (ViewPager) findViewById(R.id.view_pager_question);
        int questionCnt = testPaper.getQuestionList().size();

        fragments = new ArrayList<>();
        // One fragment is built per top-level question; compound questions show their
        // sub-questions inside that single page.
        for (int i = 0; i < questionCnt; ++i) {
            QuestionFragment fragment = QuestionFragment.newInstance(i);
            fragment.setQuestion(testPaper.getQuestionList().get(i));
            fragments.add(fragment);
        }

        FragmentListPagerAdapter pagerAdapter = new FragmentListPagerAdapter(fragmentManager, fragments);
        viewPager.setAdapter(pagerAdapter);
        ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int arg0) {
                NBSEventTraceEngine.onPageSelectedEnter(arg0, this);
                // Time is credited to the page being left before currentIndex moves, because
                // updateStudyTime reads currentIndex. With no open interval (clock stopped or not
                // started) it only opens one.
                if (lastStartTime != 0) {
                    updateStudyTime(true);
                } else {
                    lastStartTime = System.currentTimeMillis();
                }
                currentIndex = arg0;
                updateCollectState();
                NBSEventTraceEngine.onPageSelectedExit();
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        };
        viewPager.setOnPageChangeListener(pageListener);

        collectCheckBox = (CheckBox) findViewById(R.id.title_collect_btn);
        timeView = (TextView) findViewById(R.id.lbl_time);
        menuButton = (ImageView) findViewById(R.id.btn_question_menu);

        findViewById(R.id.title_bar_back).setOnClickListener(this);
        findViewById(R.id.title_select_question_btn).setOnClickListener(this);
        findViewById(R.id.lyt_time).setOnClickListener(this);
        collectCheckBox.setOnClickListener(this);
        menuButton.setOnClickListener(this);

        // The saved last question is kept only if it is a valid page index, so -1 or a value
        // beyond the list leaves lastQid at -1.
        int question = testPaper.getLastqid();
        if (question >= 0 && question < fragments.size()) {
            lastQid = question;
        }
        // Analysis mode jumps to the index passed in the intent. Other modes reopen the last
        // question worked on, or stay on page 0.
        if (studyMode == StudyMode.EnumStudyMode_Analysis) {
            restoreQuestionIndex(getIntent());
        } else if (lastQid >= 0 && lastQid < fragments.size()) {
            viewPager.setCurrentItem(lastQid);
        }

        // 首次进入此界面显示学习指导
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // The guide shows on the first visit only, because the flag in default shared preferences
        // is cleared right after showing.
        boolean showGuide = pref.getBoolean("showGuide", true);
        if (showGuide) {
            new GuideDialog(this).show();
            pref.edit().putBoolean("showGuide", false).apply();
        }
    }

    public void setStudyMode(boolean analysisMode) {
        // The analysis flag wins. Otherwise learn types that ExamTypeHelper reports as visible get
        // practice mode and all others get exam mode.
        if (analysisMode) {
            studyMode = StudyMode.EnumStudyMode_Analysis;
        } else {
            if (ExamTypeHelper.isVisibleType(learnType)) {
                studyMode = StudyMode.EnumStudyMode_Practice;
            } else {
                studyMode = StudyMode.EnumStudyMode_Exam;
            }
        }
    }

    public void updateCollectState() {
        QuestionNew question = testPaper.getQuestionList().get(currentIndex);
        // Compound questions keep their bookmark on the first sub-question. A null state shows as
        // unchecked.
        if (question.getSubquestionList().size() > 0) {
            question = question.getSubquestionList().get(0);
        }
        if (question.getCollectstate() == null) {
            collectCheckBox.setChecked(false);
        } else {
            collectCheckBox.setChecked("1".equals(question.getCollectstate()));
        }
    }

    private void toggleCollect() {
        QuestionNew question = testPaper.getQuestionList().get(currentIndex);
        if (question.getSubquestionList().size() > 0) {
            question = question.getSubquestionList().get(0);
        }
        // With no known state no request is sent and the checkbox is reset, undoing the tap.
        // Otherwise the opposite of the stored state is requested.
        if (question.getCollectstate() == null) {
            updateCollectState();
        } else {
            collectQuestion(!"1".equals(question.getCollectstate()));
        }
    }

    private void collectQuestion(boolean isCollect) {
        // The qid sent is the top-level question's. The request code is 200000 plus the page
        // index, so page 5 sends 200005, and the callbacks subtract 200000 to find the question
        // again.
        QuestionNew question = testPaper.getQuestionList().get(currentIndex);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sessionid", App.getAccount(context).getSessionid());
        params.put("uid", App.getAccount(context).getUid());
        params.put("unitid", ExamTypeHelper.getUnitIdFor(learnType, unit));
        params.put("courseid", "" + course.getCourseId());
        params.put("qid", question.getQid());
        params.put("state", isCollect ? "1" : "0");

        requestData("https://api.examsite.example/App/collect.ashx", params, currentIndex + 200000, false, false);
    }

    public void quitLearning() {
        // Reports the accumulated study seconds for this course and unit, using requestData
        // without a request code.
        HashMap<String, String> paramrMap = new HashMap<String, String>();
        paramrMap.put("sessionid", App.getAccount(context).getSessionid());
        paramrMap.put("uid", App.getAccount(context).getUid());
        paramrMap.put("courseid", "" + course.getCourseId());
        paramrMap.put("unitid", ExamTypeHelper.getUnitIdFor(learnType, unit));
        paramrMap.put("type", testPaper.getLearnType());
        paramrMap.put("times", "" + studySecond);

        requestData("https://api.examsite.example/App/quitlearning.ashx", paramrMap);
    }

    public void handInPaper(Boolean completed) {
        // Sends state "1" for completed and "2" for leaving midway, with the last question index.
        // Request code 99 leads to message 3, which reads the handedIn value stored here to choose
        // where to go.
        handedIn = completed;
        HashMap<String, String> params = new HashMap<>();
        params.put("sessionid", App.getAccount(context).getSessionid());
        params.put("uid", App.getAccount(context).getUid());
        params.put("state", completed ? "1" : "2");
        params.put("accuracy", "0");
        params.put("paperid", testPaper.getPaperid());
        params.put("lastqid", String.valueOf(lastQid));

        requestData("https://api.examsite.example/App/handinpaper.ashx", params, 99);
    }

    /**
     * 保存学习的答案
     */
    public void saveAnswer() {
        // Marks the current page as the last question worked on; this value is also sent as
        // lastqid.
        lastQid = currentIndex;
        QuestionNew question = testPaper.getQuestionList().get(currentIndex);
        // For a compound question the sub-question at the current sub index is saved. Once that
        // index has passed the last sub-question, the parent is saved instead.
        int subIndex = question.getCurSubQuestionIndex();
        if (question.getSubquestionList().size() > 0) {
            if (subIndex < question.getSubquestionList().size()) {// 还有子题
                QuestionNew tmpquestion = question.getSubquestionList().get(subIndex);
                question = tmpquestion;
            }
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sessionid", App.getAccount(context).getSessionid());
        params.put("uid", App.getAccount(context).getUid());
        params.put("paperid", testPaper.getPaperid());

        params.put("qid", question.getQid());
        params.put("courseid", "" + course.getCourseId());
        params.put("wastetime", question.getQwastetime());
        params.put("useranswer", question.getUseranswer());

        params.put("letter", question.getUserAnswerTxt());
        params.put("isright", question.isRight());
        params.put("totalwastetime", studySecond + "");

        params.put("kaoqi", testPaper.getKaoqi());
        params.put("type", learnType);
        params.put("suff", testPaper.getSuff());
        params.put("unitid", ExamTypeHelper.getUnitIdFor(learnType, unit));
        // 记录最后一提id序号
        params.put("lastqid", String.valueOf(lastQid));

        // The request code packs page and sub index as 100000 + page*100 + sub, so page 3 with sub
        // 2 gives 100302. Decoding divides by 100, so it holds only while sub stays below 100 and
        // page below 1000, where codes would reach the bookmark range.
        requestData("https://api.examsite.example/App/saveanswerinfo.ashx", params, 100000 + currentIndex * 100 + subIndex, false, true);
    }

    /**
     * 作答或切换子题：先把已用时间计入当前（子）题
     */
    public void setDataChanged(boolean changed) {
        // Only true has an effect. It closes the open interval on the current (sub)question and
        // opens a new one, so time spent before the change is credited to the old state.
        if (changed) {
            updateStudyTime(true);
        }
    }

    /**
     * 用户提交了答案
     */
    public void onAnswerSubmitted() {
        saveAnswer();
    }

    /**
     * 当前页的试题已显示（详情已加载）
     */
    public void onQuestionShown() {
        updateCollectState();
    }

    /**
     * 解析中的知识点按钮：3 = 知识点页面（与菜单 m24 相同，需已购课程）
     */
    public void showPage(int page) {
        // Only page 3 is handled. Owned courses reuse the m24 menu action; others get a dialog
        // whose first button opens the purchase screen.
        if (page != 3) {
            return;
        }
        if (isCourseOwned(course)) {
            onMenuItemClick(currentIndex, "m24", "知识点");
        } else {
            showTwoButtonDialog("提示", "您尚未购买课程，无法使用此功能", "购买课程", new BaseDialog.OnDialogButtonClickListener() {
                @Override
                public void onButtonClick(int which, View content) {
                    Intent i = new Intent(context, EightExamVip.class);
                    i.putExtra("isBuy", true);
                    startActivity(i);
                }
            }, "取消", null);
        }
    }

    private void onSaveAnswerFailed(int index) {
        // index is the request code minus 100000, so 302 means page 3, sub-question 2. If the sub
        // index names an existing sub-question, only that answer is cleared; a plain question with
        // an empty sub list clears its own answer. Either way the user is asked to answer again.
        int qIdx = index / 100;
        int subIdx = index % 100;

        QuestionNew question = testPaper.getQuestionList().get(qIdx);
        if (subIdx < question.getSubquestionList().size()) {
            QuestionNew subQuestion = question.getSubquestionList().get(subIdx);
            subQuestion.setUseranswer(null);
            CustomToast.makeText(context, "\u60a8\u7b2c" + (qIdx + 1) + "\u9898\u7684\u7b2c" + (subIdx + 1) + "\u5c0f\u9898\u7b54\u6848\u4fdd\u5b58\u5931\u8d25\uff01\u8bf7\u91cd\u505a\uff01", Toast.LENGTH_SHORT).show();
            LogUtil2.logDebug(className, "\u7528\u6237\u7b54\u6848\u4fdd\u5b58\u5931\u8d25\uff01  \u7b54\u6848\u8bd5\u9898\u4e3a\u7b2c" + (qIdx + 1) + "\u9898  \u7b2c" + (subIdx + 1) + "\u5c0f\u9898");
        } else {
            question.setUseranswer(null);
            CustomToast.makeText(context, "\u60a8\u7b2c" + (qIdx + 1) + "\u9898\u7b54\u6848\u4fdd\u5b58\u5931\u8d25\uff01\u8bf7\u91cd\u505a\uff01", Toast.LENGTH_SHORT).show();
            LogUtil2.logDebug(className, "\u7528\u6237\u7b54\u6848\u4fdd\u5b58\u5931\u8d25\uff01  \u7b54\u6848\u8bd5\u9898\u4e3a\u7b2c" + (qIdx + 1) + "\u9898");
        }
    }

    public void updateStudyTime(boolean updateLastStart) {
        // Adds the time since lastStartTime to the current (sub)question's Qwastetime, stored as
        // whole seconds in a string; saved "12" plus 4500 ms gives "16". A missing or non-positive
        // saved value is replaced by the new seconds. Nothing happens while no interval is open,
        // and updateLastStart decides whether a new interval starts now.
        if (lastStartTime != 0) {
            long currentTime = System.currentTimeMillis();
            long timeDelta = currentTime - lastStartTime;
            if (updateLastStart) {
                lastStartTime = currentTime;
            }
            if (timeDelta > 0) {
                QuestionNew question = testPaper.getQuestionList().get(currentIndex);
                // The sub-question is chosen the same way as in saveAnswer, so time lands on the
                // question that is later saved.
                int subIndex = question.getCurSubQuestionIndex();
                if (question.getSubquestionList().size() > 0) {
                    if (subIndex < question.getSubquestionList().size()) {
                        QuestionNew tmpquestion = question.getSubquestionList().get(subIndex);
                        question = tmpquestion;
                    }
                }
                int seconds = (int) timeDelta / 1000;
                if (question.getQwastetime() == null) {
                    question.setQwastetime("" + seconds);
                    LogUtil2.logDebug("mqz", "\u505a\u9898\u65f6\u95f4\uff1a\u95ee\u9898" + (currentIndex + 1) + "  \u5c0f\u9898" + (subIndex + 1) + "  \u65f6\u95f4 " + seconds + "\u79d2");
                } else {
                    int savedValue = Integer.valueOf(question.getQwastetime());
                    if (savedValue > 0) {
                        question.setQwastetime("" + (savedValue + seconds));
                        LogUtil2.logDebug("mqz", "\u505a\u9898\u65f6\u95f4\uff1a\u95ee\u9898" + (currentIndex + 1) + "  \u5c0f\u9898" + (subIndex + 1) + "  \u65f6\u95f4 "
                                + savedValue + "+" + seconds + "\u79d2");
                    } else {
                        question.setQwastetime("" + seconds);
                        LogUtil2.logDebug("mqz", "\u505a\u9898\u65f6\u95f4\uff1a\u95ee\u9898" + (currentIndex + 1) + "  \u5c0f\u9898" + (subIndex + 1) + "  \u65f6\u95f4 " + seconds + "\u79d2");
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        NBSEventTraceEngine.onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.title_bar_back:// 返回
                onBackPressed();
                break;
            case R.id.btn_question_menu:
                // Removing a wrong question is offered only for learn type "7", and never for a
                // question already removed during this visit.
                boolean canRemove = false;

                if (TextUtils.equals(learnType, "7")) {
                    QuestionNew question = testPaper.getQuestionList().get(currentIndex);
                    canRemove = true;
                    for (String qid : removedQids) {
                        if (TextUtils.equals(qid, question.getQid())) {
                            canRemove = false;
                            break;
                        }
                    }
                }

                HomeMenuPopup menu = new HomeMenuPopup(this, canRemove);
                menu.setOnMenuItemClickListener(this);
                menu.showAsDropDown(menuButton);
                break;
            case R.id.title_collect_btn:// 收藏
                toggleCollect();
                break;
            case R.id.title_select_question_btn:// 选题
                // The selector receives mode, time and last question. Its OK result carries the
                // page to jump to and is handled in onActivityResult under request code 1.
                Intent intent = new Intent(QuestionActNew.this, QuestionSelectActNew.class);
                intent.putExtra("studyMode", studyMode);
                intent.putExtra("studySecond", studySecond);
                intent.putExtra("lastqid", lastQid);
                startActivityForResult(intent, 1);
                break;
            case R.id.lyt_time:
                // paused is set before the dialog shows, so lifecycle resumes cannot restart the
                // clock underneath it.
                paused = true;
                togglePauseDialog();
                break;
            default:
                break;
        }
        NBSEventTraceEngine.onClickEventExit();
    }

    /**
     * 右上角菜单 Item的 点击实现方法
     *
     * @param clickitem 哪个Item被点击了
     * @param itemkey   Item的key
     * @param itemname  Item的name
     */
    @Override
    public void onMenuItemClick(int clickitem, String itemkey, String itemname) {
        LogUtil2.logDebug(className, "clickitem=" + clickitem + "  itemkey=" + itemkey + "  itemname=" + itemname);
        if (itemkey.equals("m-1")) {// 重置
            QuestionFragment tmpfragment = (QuestionFragment) fragments.get(currentIndex);
            tmpfragment.refresh();
        } else if (itemkey.equals("m22")) {// 提问
            QuestionNew question = testPaper.getQuestionList().get(currentIndex);
            if (question.getSubquestionList().size() > 0) {
                question = question.getSubquestionList().get(0);
            }

            Intent intent = new Intent(context, AskAnswerAct.class);
            intent.putExtra("curquestionnew", question);
            startActivity(intent);
        } else if (itemkey.equals("m24")) {// 知识点
            QuestionNew question = testPaper.getQuestionList().get(currentIndex);
            if (question.getSubquestionList().size() > 0) {
                question = question.getSubquestionList().get(0);
            }

            // The knowledge point screen opens only when the question's zhishidian is non-empty,
            // and the extra passed to it is the question's knowcontent.
            if (question.getZhishidian() != null && !"".equals(question.getZhishidian())) {
                Intent intent = new Intent(context, KnowledgePointAct.class);
                intent.putExtra("zhishidian", question.getKnowcontent());
                startActivity(intent);
            }
        } else if (itemkey.equals("m-2")) {// 移除错题
            removeIncorrect();
        }
    }

    public void removeIncorrect() {
        // Sent with request code 98. On success the current page's qid is added to removedQids; on
        // failure a toast is shown.
        QuestionNew question = testPaper.getQuestionList().get(currentIndex);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sessionid", App.getAccount(context).getSessionid());
        params.put("uid", App.getAccount(context).getUid());
        params.put("kaoqi", testPaper.getKaoqi());
        params.put("qid", question.getQid());
        params.put("suff", testPaper.getSuff());

        requestData("https://api.examsite.example/App/removeincorrect.ashx", params, 98);
    }

    private void onPauseStateChanged(boolean stopped) {
        // Analysis mode runs no clock or requests, so lifecycle changes are ignored there.
        if (studyMode != StudyMode.EnumStudyMode_Analysis) {
            if (stopped) {
                pauseStudy();
            } else {
                resumeStudy();
            }
        }
    }

    private void pauseStudy() {
        if (onlineStatusRequest != null)
            onlineStatusRequest.stop();
        if (remainderRequest != null)
            remainderRequest.stop();

        // timing must be set before toggleTimer, which branches on it.
        timing = false;
        toggleTimer();
    }

    private void resumeStudy() {
        if (!paused) {
            if (onlineStatusRequest != null)
                onlineStatusRequest.start();
            if (remainderRequest != null)
                remainderRequest.start();

            timing = true;
            toggleTimer();
        }
    }

    public void confirmQuit() {
        if (studyMode == StudyMode.EnumStudyMode_Analysis) {
            finish();
        } else {
            // Both buttons report quitting and hand in the paper. Only the completed flag differs,
            // and at message 3 it decides whether a result screen follows.
            showTwoButtonDialog(
                    getString(R.string.app_alert), "\u60a8\u5373\u5c06\u9000\u51fa\u672c\u6b21\u5b66\u4e60\uff1f",
                    "\u5df2\u7ecf\u5b8c\u6210", new BaseDialog.OnDialogButtonClickListener() {
                        @Override
                        public void onButtonClick(int buttonIndex, View view) {
                            quitLearning();
                            handInPaper(true);
                        }
                    },
                    "\u4e2d\u9014\u9000\u51fa", new BaseDialog.OnDialogButtonClickListener() {
                        @Override
                        public void onButtonClick(int buttonIndex, View view) {
                            quitLearning();
                            handInPaper(false);
                        }
                    }, true);
        }
    }

    public void restoreQuestionIndex(Intent intent) {
        // A missing or out-of-range index falls back to page 0. For a struct 2 question a valid
        // subquestion_index is passed to its fragment; other values are ignored.
        int qIndex = intent.getIntExtra("question_index", -1);
        if (qIndex < 0 || qIndex >= testPaper.getQuestionList().size()) {
            viewPager.setCurrentItem(0);
        } else {
            viewPager.setCurrentItem(qIndex);

            QuestionNew q = testPaper.getQuestionList().get(qIndex);
            if (q.getStruct() == 2) {// 如果是大题型还需要选择不同子题
                int subIdx = intent.getIntExtra("subquestion_index", -1);
                if (subIdx >= 0 && subIdx < q.getSubquestionList().size()) {
                    QuestionFragment tmpfragment = (QuestionFragment) fragments.get(qIndex);
                    tmpfragment.setSubIndex(subIdx);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the clock and requests unless the pause dialog is open.
        onPauseStateChanged(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the clock and requests and credits the open interval to the current question.
        onPauseStateChanged(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing every callback and message stops the ticker, the membership checks and any
        // pending navigation message once the activity is gone.
        handler.removeCallbacksAndMessages(null);
        if (logCollector != null)
            logCollector.stopPeriodic();
        if (membershipChecker != null)
            handler.removeCallbacks(membershipChecker);
    }

    @Override
    public void onBackPressed() {
        // Back always goes through the quit confirmation instead of closing directly.
        confirmQuit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            if (RESULT_OK == resultCode) {
                restoreQuestionIndex(data);
            }
        }
    }

    @Override
    protected void onJsonResponse(JSONObject json, int code) {
        // One int carries every request's identity: 100000 to 199999 are saved answers, 200000 and
        // up are bookmarks, 99 is hand-in and 98 is wrong-question removal. A successful answer
        // save is only logged.
        if (code >= 100000 && code < 200000) { // 保存答案
            int index = code - 100000;
            int qIdx = index / 100;
            int subIdx = index % 100;

            QuestionNew question = testPaper.getQuestionList().get(qIdx);
            if (question.getSubquestionList().size() > 0) {
                LogUtil2.logDebug(className, "\u7528\u6237\u7b54\u6848\u4fdd\u5b58\u6210\u529f\uff01  \u7b54\u6848\u8bd5\u9898\u4e3a\u7b2c" + (qIdx + 1) + "\u9898 \u7b2c" + (subIdx + 1) + "\u5c0f\u9898");
            } else {
                LogUtil2.logDebug(className, "\u7528\u6237\u7b54\u6848\u4fdd\u5b58\u6210\u529f\uff01  \u7b54\u6848\u8bd5\u9898\u4e3a\u7b2c" + (qIdx + 1) + "\u9898");
            }
        } else if (code >= 200000) { // 收藏
            int idx = code - 200000;
            // Bookmark results are applied through handler messages 1 and 2 rather than here.
            handler.obtainMessage(1, idx).sendToTarget();
        } else {
            switch (code) {
                case 99:
                    handler.obtainMessage(3).sendToTarget();
                    break;
                case 98:
                    QuestionNew question = testPaper.getQuestionList().get(currentIndex);
                    removedQids.add(question.getQid());
                    showToast("\u79fb\u9664\u9519\u9898\u6210\u529f");
                    break;
            }
        }
    }

    @Override
    protected void onNetworkError(int code) {
        // Failures are routed the same way as in onRequestError. A failed save clears the answer,
        // a failed bookmark resyncs the checkbox, and hand-in or removal failures show a toast.
        if (code >= 100000 && code < 200000) {
            onSaveAnswerFailed(code - 100000);
        } else if (code >= 200000) {
            int idx = code - 200000;
            handler.obtainMessage(2, idx).sendToTarget();
        } else {
            switch (code) {
                case 99:
                    CustomToast.makeText(context, "\u8bd5\u5377\u63d0\u4ea4\u5931\u8d25\uff01\u8bf7\u91cd\u65b0\u63d0\u4ea4\uff01", Toast.LENGTH_SHORT).show();
                    break;
                case 98:
                    showToast("\u79fb\u9664\u9519\u9898\u5931\u8d25");
                    break;
            }
        }
    }

    @Override
    protected void onRequestError(int code) {
        if (code >= 100000 && code < 200000) {
            onSaveAnswerFailed(code - 100000);
        } else if (code >= 200000) {
            int idx = code - 200000;
            handler.obtainMessage(2, idx).sendToTarget();
        } else {
            switch (code) {
                case 99:
                    CustomToast.makeText(context, "\u8bd5\u5377\u63d0\u4ea4\u5931\u8d25\uff01\u8bf7\u91cd\u65b0\u63d0\u4ea4\uff01", Toast.LENGTH_SHORT).show();
                    break;
                case 98:
                    showToast("\u79fb\u9664\u9519\u9898\u5931\u8d25");
                    break;
            }
        }
    }
}
