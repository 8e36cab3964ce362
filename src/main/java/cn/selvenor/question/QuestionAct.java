/*
 * Runs one practice session over a shared test paper. Each question gets its own QuestionFragment
 * in a ViewPager, and each answer is posted to the server; a successful post moves the pager on
 * through handler messages. Three handler runnables repeat every 60 seconds to report study time,
 * online state and membership. A background TimerRunnable counts idle seconds, and broadcasts
 * pause or restart that count. The paper, course and unit come from App.getInstance(), so
 * loadFromIntent must run before initViews. Handing in chains handInPaper, then the response
 * tagged 4, then message 3, then ReportAct (request 6), then setResult and finish; ScoreSubjectAct
 * (request 5) can come first.
 */
package cn.selvenor.question;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import adapter.FragmentListPagerAdapter;

import util.CourseManager;
import util.DensityUtil;
import util.HttpUtil;
import util.LogCollector;
import util.LogUtil2;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.domain.Course;
import cn.selvenor.domain.Question;
import cn.selvenor.domain.TestPaper;
import cn.selvenor.domain.Unit;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.main.MainAct;
import cn.selvenor.view.BaseDialog;
import cn.selvenor.view.QuestionMenuPopup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class QuestionAct extends BaseActivity {

    /**
     * The support fragment manager. It hosts the title fragment and the overlay added on
     * android.R.id.content, and onBackPressed checks for that overlay.
     */
    private FragmentManager fragmentManager;
    /**
     * Taken from App in loadFromIntent. The index of a question in its list is the same as its
     * pager position.
     */
    public TestPaper testPaper;
    private Course course;
    private Unit unit;
    /**
     * Looked up or created lazily in updateQuestion; it stays null until a lookup finds the added
     * fragment.
     */
    private TitleFragment titleFragment;
    protected ImageView fullImage;
    private GestureDetector gestureDetector;
    /**
     * Raised by 0.23 every 230 ms in TimerRunnable and reset to zero on each touch down or up.
     * Once it passes 300, counting stops.
     */
    public double idleSeconds = 0.0D;
    /**
     * Loop condition of TimerRunnable. Setting it false ends the idle thread after its current
     * sleep.
     */
    public boolean timing = true;
    private Thread idleThread;
    /**
     * Running total of every useTime passed to either submit method. It is added before the
     * request is sent, so it also grows when the request fails.
     */
    public int totalWasteTime;
    public int lastAnswerIndex = 0;
    /**
     * Pager positions already removed from the wrong book. onJsonResponse finishes once this list
     * is as long as the question list.
     */
    public List<Integer> removedPositions = new ArrayList();
    /**
     * Both set by countChangedReceiver from the same "countable" extra. countPaused is its
     * negation, and only countable gates the study-time uploads.
     */
    public boolean countPaused = false;
    public String pendingText = "";
    public boolean countable = true;
    private boolean countEnabled;
    /**
     * Set by updateQuestion for the visible page and read by answerSaveTask. When empty, that task
     * skips its log entry.
     */
    private String currentQuestionId;
    private String knowPointId;
    private String fromLearnType;
    private String learnType;
    /**
     * The same list given to the pager adapter, so element i is the fragment for question i. The
     * fling handler and toggleExplain index into it directly.
     */
    private ArrayList<Fragment> questionFragments;
    /**
     * A missing extra counts as true, which leaves counting enabled and not paused.
     */
    private BroadcastReceiver countChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context paramAnonymousContext, Intent paramAnonymousIntent) {
            QuestionAct.this.countPaused = !paramAnonymousIntent.getBooleanExtra("countable", true);
            QuestionAct.this.countable = paramAnonymousIntent.getBooleanExtra("countable", true);
        }
    };
    /**
     * Created only when request 32767 returns RESULT_OK; onDestroy cancels its requests.
     */
    private CourseManager updateChecker;
    /**
     * Restarts the idle counter and its thread through restartCounting.
     */
    private BroadcastReceiver countResumeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context paramAnonymousContext, Intent paramAnonymousIntent) {
            QuestionAct.this.restartCounting();
        }
    };

    /**
     * Built in onCreate and cancelled in onDestroy. Each run calls checkMemberStatus and then
     * schedules itself again 60 seconds later.
     */
    private Runnable membershipTask;//检查会员信息
    private ViewPager viewPager;//题目页面ViewPager
    /**
     * Time of the last study-time report. It starts at onCreate and is moved forward by
     * remainderTask and uploadStudyTime.
     */
    private long lastSyncTime = 0L;
    private long currentSyncTime = 0L;
    /**
     * Number of study-time posts that failed since the last success. Each one adds another 60
     * seconds to the next report.
     */
    private int remainderRetryCount = 0;
    /**
     * Reports the seconds studied since the last sync, capped at 60, plus 60 for each failed
     * earlier report. It skips the post in the background, while not countable, or for learnType
     * "15".
     */
    private Runnable remainderTask = new Runnable() {

        @Override
        public void run() {
            HashMap localHashMap = new HashMap();
            localHashMap.put("sessionid", App.getAccount(QuestionAct.this.context).getSessionid());
            localHashMap.put("courseid", String.valueOf(QuestionAct.this.course.getCourseId()));
            // Whole seconds elapsed as a string. For example, 75000 ms since the last sync gives
            // "75", which the check below caps to "60".
            String str1 = "" + (System.currentTimeMillis() - QuestionAct.this.lastSyncTime) / 1000L;
            QuestionAct.this.currentSyncTime = System.currentTimeMillis();
            String str2 = str1;
            if (Integer.parseInt(str1) > 60) {
                str2 = "60";
            }
            // Worked example: with 45 seconds elapsed and two failed earlier posts, "times" is 45
            // + 2 * 60 = 165.
            localHashMap.put("times", String.valueOf(Integer.parseInt(str2) + QuestionAct.this.remainderRetryCount * 60));
            localHashMap.put("type", QuestionAct.this.learnType);
            localHashMap.put("uid", App.getAccount(QuestionAct.this.context).getUid());
            if ((QuestionAct.this.isAppInForeground()) && (QuestionAct.this.countable) && (!QuestionAct.this.learnType.equals("15"))) {
                HttpUtil.postString("https://api.studyapp.example/App/setremainder.ashx", localHashMap, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String paramAnonymousString) {
                        parseResponse(paramAnonymousString);
                    }

                    public void parseResponse(String paramAnonymousString) {
                        try {
                            // Only errcode 0 clears the retry count; any other code leaves it for
                            // the next report.
                            if (NBSJSONObjectInstrumentation.init(paramAnonymousString).optInt("errcode") == 0) {
                                QuestionAct.this.remainderRetryCount = 0;
                            }
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Posts message 1000 with the unknown_json text to the handler, the
                            // same message code goToQuestion uses for its last-question notice.
                            QuestionAct.this.handler.obtainMessage(1000, QuestionAct.this.getString(R.string.unknown_json)).sendToTarget();
                        }
                    }
                }, new Response.ErrorListener() {
                /**
                 * 当请求发生SetRemainder的错误时
                 *
                 * @param paramAnonymousVolleyError 错误
                 */
                    @Override
                    public void onErrorResponse(VolleyError paramAnonymousVolleyError) {
                        paramAnonymousVolleyError.printStackTrace();
                        // Runs asynchronously, so the extra 60 seconds is added to whichever
                        // report comes after the failure is seen.
                        QuestionAct.this.remainderRetryCount = (1 + QuestionAct.this.remainderRetryCount);
                    }
                });
            }
            // Advanced even when the post was skipped, so time spent in the background or while
            // not countable is dropped rather than carried into the next report.
            QuestionAct.this.lastSyncTime = QuestionAct.this.currentSyncTime;

            // Reschedules itself. It stops only when removeCallbacks is called in onBackPressed,
            // the hand-in paths, the message 3 branch or onDestroy.
            QuestionAct.this.handler.postDelayed(this, 60000L);
        }
    };
    /**
     * A heartbeat that posts the session, course, type and uid every 60 seconds while the app is
     * in the foreground.
     */
    private Runnable onlineTask = new Runnable() {

        @Override
        public void run() {
            HashMap localHashMap = new HashMap();
            localHashMap.put("sessionid", App.getAccount(QuestionAct.this.context).getSessionid());
            localHashMap.put("courseid", String.valueOf(QuestionAct.this.course.getCourseId()));
            localHashMap.put("type", QuestionAct.this.learnType);
            localHashMap.put("uid", App.getAccount(QuestionAct.this.context).getUid());


            if (QuestionAct.this.isAppInForeground()) {
                HttpUtil.postString("https://api.studyapp.example/App/setonline.ashx", localHashMap, new Response.Listener<String>() {

                    @Override
                    public void onResponse(String paramAnonymousString) {
                        parseResponse(paramAnonymousString);
                    }

                    public void parseResponse(String paramAnonymousString) {
                        try {
                            // For errcode 40057, a dialog reports that the account is signed in
                            // elsewhere. Its button stops both repeating tasks and closes the
                            // screen.
                            if (NBSJSONObjectInstrumentation.init(paramAnonymousString).optInt("errcode") == 40057) {
                                QuestionAct.this.showDialog("您的账号在其他地方登录学习，您将被迫退出", new BaseDialog.OnDialogButtonClickListener() {

                                    @Override
                                    public void onButtonClick(int paramAnonymous2Int, View paramAnonymous2View) {
                                        QuestionAct.this.handler.removeCallbacks(QuestionAct.this.remainderTask);
                                        QuestionAct.this.handler.removeCallbacks(QuestionAct.this.onlineTask);
                                        QuestionAct.this.finish();
                                    }
                                });
                            }
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            QuestionAct.this.handler.obtainMessage(1000, QuestionAct.this.getString(R.string.unknown_json)).sendToTarget();
                        }
                    }
                }, new Response.ErrorListener() {
                    /**
                     * 当请求发生SetOnline的错误时
                     *
                     * @param paramAnonymousVolleyError 错误
                     */
                    @Override
                    public void onErrorResponse(VolleyError paramAnonymousVolleyError) {
                        paramAnonymousVolleyError.printStackTrace();
                    }
                });
            }

            //每60秒提交一次在线状态
            QuestionAct.this.handler.postDelayed(this, 60000L);
        }
    };
    private int flingThreshold;
    /**
     * Adds horizontal fling handling on top of the pager. Middle pages swallow the fling, the
     * first page can show a notice, and a left fling on the last page opens the question-select
     * overlay.
     */
    private GestureDetector.SimpleOnGestureListener flingListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onFling(MotionEvent paramAnonymousMotionEvent1, MotionEvent paramAnonymousMotionEvent2, float paramAnonymousFloat1, float paramAnonymousFloat2) {
            // Flings shorter than flingThreshold (70 dp in pixels, set in onCreate) fall through
            // to the default handling.
            if (Math.abs(paramAnonymousMotionEvent1.getX() - paramAnonymousMotionEvent2.getX()) <= QuestionAct.this.flingThreshold) {
                return super.onFling(paramAnonymousMotionEvent1, paramAnonymousMotionEvent2, paramAnonymousFloat1, paramAnonymousFloat2);
            }
            int i = QuestionAct.this.viewPager.getCurrentItem();
            // Pages strictly between the first and last return true. The last page falls through
            // to the left-fling check below.
            if (i > 0) {
                if (i < QuestionAct.this.testPaper.getQuestionList().size() - 1) {
                    return true;
                }
            } else {

                // On the first page, a rightward fling faster than 300 px/s shows the notice that
                // this is already the first question. It is skipped when a SelectQuestionFragment2
                // overlay is open.
                Fragment localObject1 = QuestionAct.this.fragmentManager.findFragmentById(android.R.id.content);
                if ((paramAnonymousFloat1 > 300.0F) && ((localObject1 == null) || (!(localObject1 instanceof SelectQuestionFragment2)))) {
                    QuestionAct.this.showToast("已经是第一题");
                }
                return super.onFling(paramAnonymousMotionEvent1, paramAnonymousMotionEvent2, paramAnonymousFloat1, paramAnonymousFloat2);
            }
            // A left fling faster than 300 px/s on the last page. A paper with one question never
            // gets here, because index 0 takes the first-page branch.
            if ((paramAnonymousFloat1 < -300.0F) && (i == QuestionAct.this.testPaper.getQuestionList().size() - 1)) {//最后一题向左滑动时
                // If the current question's option pager is not on its last page, the fling is
                // swallowed so the inner pager keeps moving first.
                if (QuestionAct.this.questionFragments != null && QuestionAct.this.questionFragments.size() > i) {
                    Fragment localObject2 = ((Fragment) QuestionAct.this.questionFragments.get(i)).getChildFragmentManager().findFragmentById(R.id.lyt_title_option);
                    if ((localObject2 != null) && ((localObject2 instanceof OptionFragment))) {
                        if (((OptionFragment) localObject2).getViewPager().getCurrentItem() + 1 != ((OptionFragment) localObject2).getViewPager().getAdapter().getCount()) {
                            return true;
                        }
                    }
                }
                // When a SelectQuestionFragment is already on android.R.id.content, nothing is
                // added, which keeps a second overlay from stacking up.
                Object localObject3 = QuestionAct.this.fragmentManager.findFragmentById(android.R.id.content);
                if ((localObject3 != null) && ((localObject3 instanceof SelectQuestionFragment))) {//findfragment 不等于空而且时selectquestionfragment就跳过了
                } else {
                    // Hands over the saved timer text, the paper, course, unit and both learn
                    // types to the select screen.
                    localObject3 = new Bundle();
                    ((Bundle) localObject3).putString("time", TitleFragment.savedTime);
                    ((Bundle) localObject3).putSerializable("testPaper", QuestionAct.this.testPaper);
                    ((Bundle) localObject3).putSerializable("course", QuestionAct.this.course);
                    ((Bundle) localObject3).putSerializable("unit", QuestionAct.this.unit);
                    ((Bundle) localObject3).putString("learnType", QuestionAct.this.learnType);
                    ((Bundle) localObject3).putString("fromLearnType", QuestionAct.this.fromLearnType);
                    // Added on the back stack, so a back press pops it through the first branch of
                    // onBackPressed.
                    QuestionAct.this.fragmentManager.beginTransaction().add(android.R.id.content,
                            SelectQuestionFragment.newInstance((Bundle) localObject3)).addToBackStack(null)
                            .commitAllowingStateLoss();//最后一题左滑时显示选题界面
                }
            }
            return super.onFling(paramAnonymousMotionEvent1, paramAnonymousMotionEvent2, paramAnonymousFloat1, paramAnonymousFloat2);
        }

    };
    private LogCollector answerUploader;
    /**
     * Run periodically by answerUploader after onCreate starts it. It logs the paper, current
     * question and knowledge point under the effective learn type.
     */
    private TimerTask answerSaveTask = new TimerTask() {

        @Override
        public void run() {
            if (QuestionAct.this.testPaper == null) {
                return;
            }
            if (TextUtils.isEmpty(QuestionAct.this.currentQuestionId)) {
                return;
            }
            String str2 = QuestionAct.this.learnType;
            String str1;
            // fromLearnType wins when it is set and differs from learnType. For example, learnType
            // "2" with fromLearnType "7" logs under "7".
            if (!(TextUtils.isEmpty(QuestionAct.this.fromLearnType)) && !TextUtils.equals(QuestionAct.this.learnType, QuestionAct.this.fromLearnType)) {
                str1 = QuestionAct.this.fromLearnType;
            } else {
                str1 = str2;
            }
            HashMap<String, String> map = new HashMap<>();
            map.put("paperid", QuestionAct.this.testPaper.getPaperId());
            map.put("questionid", QuestionAct.this.currentQuestionId);
            map.put("knowpointid", QuestionAct.this.knowPointId);
            // When unit is null, no "unitid" key is sent. A null or zero unit id is sent as "-1".
            if (QuestionAct.this.unit != null) {
                if (QuestionAct.this.unit.getUnitid() != null && 0 != QuestionAct.this.unit.getUnitid()) {
                    map.put("unitid", String.valueOf(QuestionAct.this.unit.getUnitid()));
                } else {
                    map.put("unitid", "-1");
                }
            }
            QuestionAct.this.answerUploader.logPractice(map, str1);

        }
    };
    /**
     * 更新当前题目及标题栏
     *
     * @param paramQuestion
     * @param paramInt
     */
    public void updateQuestion(Question paramQuestion, int paramInt) {
        // Ignores calls for any page other than the visible one, so a fragment loading off screen
        // does not overwrite the current question or the title.
        if (viewPager.getCurrentItem() == paramInt) {
            currentQuestionId = paramQuestion.getqId();
            if (paramQuestion.getKnowcontent() != null) {
                knowPointId = paramQuestion.getKnowcontent();
            } else {
                knowPointId = "";
            }
            // The first call finds the title fragment or adds a new one. Later calls push the
            // question into the cached fragment.
            if (titleFragment == null) {
                titleFragment = ((TitleFragment) fragmentManager.findFragmentById(R.id.fragment_title));
                if (titleFragment == null) {
                    FragmentTransaction localFragmentTransaction = fragmentManager.beginTransaction();
                    localFragmentTransaction.add(R.id.fragment_title, TitleFragment.newInstance(unit, course, paramQuestion, learnType, fromLearnType));
                    localFragmentTransaction.commitAllowingStateLoss();
                }
            } else {
                titleFragment.setQuestion(paramQuestion);
            }
            return;
        }
    }

    /**
     * Order matters here: loadFromIntent fills testPaper before initViews sizes the pager from it,
     * and the receivers and timers start only after the views exist.
     */
    @Override
    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        App.addActivity(this);
        //科目碎片的碎片管理器
        fragmentManager = getSupportFragmentManager();
        //答案上传器
        answerUploader = new LogCollector(this.context);
        QuestionFragment.enabled = true;
        loadFromIntent(getIntent());
        initViews();
        registerReceiver(this.countChangedReceiver, new IntentFilter("cn.bkw.question.COUNT_CHANGED"));
        registerReceiver(this.countResumeReceiver, new IntentFilter("cn.bkw.question.COUNT_RESUME"));
        // Starting point for the first study-time report, which runs 60 seconds later.
        lastSyncTime = System.currentTimeMillis();
        membershipTask = new Runnable() {

            @Override
            public void run() {
                checkMemberStatus();
                handler.postDelayed(this, 60000L);
            }
        };
        // All three repeating tasks first run one minute after creation, not at once.
        this.handler.postDelayed(membershipTask, 60000L);
        this.handler.postDelayed(remainderTask, 60000L);
        this.handler.postDelayed(onlineTask, 60000L);
        // Converts 70 dp to pixels for the minimum horizontal fling distance.
        this.flingThreshold = DensityUtil.dpToPx(this, 70.0F);
        this.gestureDetector = new GestureDetector(this, this.flingListener);
        SharedPreferences localSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The guide dialog is shown only while the "showGuide" preference is true, and that
        // preference is cleared as soon as the dialog is shown.
        if (localSharedPreferences.getBoolean("showGuide", true)) {
            new GuideDialog(this).show();
            localSharedPreferences.edit().putBoolean("showGuide", false).apply();
        }
        // Starts answerSaveTask; onDestroy stops it with stopPeriodic.
        answerUploader.startPeriodic(answerSaveTask);
    }

    /**
     * Asks the server whether the membership for this course is still valid. errcode 0 or 1 is
     * accepted silently; any other code shows errmsg in a dialog whose button closes the screen.
     */
    private void checkMemberStatus() {
        HashMap localHashMap = new HashMap();
        localHashMap.put("sessionid", App.getAccount(this.context).getSessionid());
        localHashMap.put("uid", App.getAccount(this.context).getUid());
        localHashMap.put("market", App.channel);
        localHashMap.put("courseid", course.getCourseId() + "");
        // A fixed 60, which matches the 60-second interval of membershipTask.
        localHashMap.put("times", "60");
        HttpUtil.postString("http://api3.studyapp.example:8080/member/isbuymember", localHashMap, new Response.Listener<String>() {

            @Override
            public void onResponse(String paramAnonymousString) {
                parseResponse(paramAnonymousString);
            }

            public void parseResponse(String paramAnonymousString) {
                try {
                    JSONObject jsonObj = NBSJSONObjectInstrumentation.init(paramAnonymousString); //判断会员是否有效
                    int i = jsonObj.optInt("errcode");
                    String str = jsonObj.optString("errmsg");
                    if ((i == 0) || (i == 1)) {
                        return;
                    }
                    showDialog(str, new BaseDialog.OnDialogButtonClickListener() {
                        public void onButtonClick(int paramAnonymous2Int, View paramAnonymous2View) {
                            finish();
                        }
                    });
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {


            /**
             * 当请求发生CheckMemberStatus的错误时
             *
             * @param paramAnonymousVolleyError 错误
             */
            @Override
            public void onErrorResponse(VolleyError paramAnonymousVolleyError) {
                paramAnonymousVolleyError.printStackTrace();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the idle thread's loop. The receivers are unregistered here because onCreate
        // registered them.
        timing = false;
        unregisterReceiver(countChangedReceiver);
        unregisterReceiver(countResumeReceiver);
        if (updateChecker != null) {
            updateChecker.cancelRequests();
            updateChecker = null;
        }
        if (remainderTask != null) {
            handler.removeCallbacks(remainderTask);
        }
        if (membershipTask != null) {
            handler.removeCallbacks(membershipTask);
        }
        if (onlineTask != null) {
            handler.removeCallbacks(onlineTask);
        }
        if (answerUploader != null) {
            answerUploader.stopPeriodic();

        }
    }

    /**
     * Copies the paper, course and unit from App and reads both learn types from the intent.
     * learnType "5", "17" and "30" replace the unit with a new Unit whose id is -1, -3 or -5. Any
     * exception is printed, and whatever was assigned before it stays in place.
     */
    private void loadFromIntent(Intent paramIntent) {
        testPaper = App.getInstance().testPaper;
        try {
            course = App.getInstance().course;
            fromLearnType = paramIntent.getStringExtra("fromLearnType");
            learnType = paramIntent.getStringExtra("learnType");
            unit = App.getInstance().unit;
            if (TextUtils.equals(learnType, "5")) {
                unit = new Unit();
                unit.setUnitid(-1);
            }
            if (TextUtils.equals(learnType, "17")) {
                unit = new Unit();
                unit.setUnitid(-3);
            }
            if (TextUtils.equals(learnType, "30")) {
                unit = new Unit();
                unit.setUnitid(-5);
            }
            // Stamps the paper with this screen's learnType; isTimedLearnType, handInPaper and
            // needsWrongBookRemoval read it back from the paper.
            testPaper.setLearnType(learnType);
        } catch (Exception localException) {
            localException.printStackTrace();
        }
    }

    /**
     * Builds one QuestionFragment per question. Each one gets the launching intent and an "index"
     * argument equal to its position, then the pager jumps to the paper's last question.
     */
    private void initViews() {
        setContentView(R.layout.activity_question);
        this.fullImage = (ImageView) findViewById(R.id.full_img);
        this.viewPager = ((ViewPager) findViewById(R.id.view_pager_question));
        int i = testPaper.getQuestionList().size();//获取一套题的题目list大小
        this.questionFragments = new ArrayList();
        for (int ii = 0; ii < i; ii++) {
            Fragment fragment = QuestionFragment.newInstance(getIntent());
            Bundle bundle = new Bundle();
            bundle.putInt("index", ii);//值为题号的序号
            fragment.setArguments(bundle);
            this.questionFragments.add(fragment);//为列表添加fragment
        }
        FragmentListPagerAdapter fragmentPagerAdapter = new FragmentListPagerAdapter(fragmentManager, this.questionFragments);//将Fragment列表传入fragmentPagerAdapter
        this.viewPager.setAdapter(fragmentPagerAdapter);
        ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

            public void onPageScrollStateChanged(int paramAnonymousInt) {
                System.gc();
            }

            public void onPageScrolled(int paramAnonymousInt1, float paramAnonymousFloat, int paramAnonymousInt2) {
                System.gc();
            }


            public void onPageSelected(int position) {//选取其中一页
                NBSEventTraceEngine.onPageSelectedEnter(position, this);
                System.gc();
                // getItem returns the fragment from questionFragments at that position, so the
                // cast holds for every page.
                QuestionFragment localObject = (QuestionFragment) ((FragmentListPagerAdapter) viewPager.getAdapter()).getItem(position);
                // A page that has not loaded its question yet is skipped. The title then waits for
                // that fragment to call updateQuestion itself.
                if ((localObject != null) && (((QuestionFragment) localObject).getCurrentQuestion() != null)) {
                    updateQuestion(((QuestionFragment) localObject).getCurrentQuestion(), position);
                }
                LogUtil2.logInfo(QuestionAct.this.className, "onPageSelected, pos=" + position);
                NBSEventTraceEngine.onPageSelectedExit();
                return;
            }
        };
        this.viewPager.setOnPageChangeListener(onPageChangeListener);
        // Restores the position saved on the paper.
        int i1 = testPaper.getLastqid();
        this.viewPager.setCurrentItem(i1);
        // Selecting page 0 while it is already current does not report a page change, so the title
        // for question 0 is set up directly.
        if (i1 == 0) {
            updateQuestion((Question) testPaper.getQuestionList().get(0), i1);
        }

    }

    /**
     * Shows or hides the explanation of the visible question. It does nothing when that question
     * has no ExplainFragment in lyt_explain.
     */
    public void toggleExplain() {
        QuestionFragment localObject = (QuestionFragment) this.questionFragments.get(this.viewPager.getCurrentItem());
        ExplainFragment localFragment = (ExplainFragment) ((QuestionFragment) localObject).getChildFragmentManager().findFragmentById(R.id.lyt_explain);
        if (localFragment == null) {
            LogUtil2.logInfo(this.className, "explainFragment is null");
            return;
        }
        if (localFragment.isVisible()) {
            ((QuestionFragment) localObject).hideExplain();
            return;
        }
        ((QuestionFragment) localObject).showExplainScrollOption();
    }

    public int getCurrentIndex() {
        return viewPager.getCurrentItem();
    }

    /**
     * 解析中的知识点按钮：3 = 考点精解，与答题菜单中的同一项（未购课程时提示购买）
     */
    public void showPage(int page) {
        if (page == 3) {
            Question question = (Question) testPaper.getQuestionList().get(getCurrentIndex());
            new QuestionMenuPopup(this, false, getCurrentIndex(), question.getVideocode()).performItemClick("考点精解");
        }
    }

    /**
     * True only for learnType "7" when the visible position is not already in removedPositions.
     */
    public boolean needsWrongBookRemoval() {
        return (TextUtils.equals(this.testPaper.getLearnType(), "7"))
                && (!this.removedPositions.contains(Integer.valueOf(getCurrentIndex())));
    }

    /**
     * Message 0 comes from a successful answer post: arg1 is the target index, arg2 is 1 for a
     * right answer, and obj is the needs-book flag. Message 3 opens the report screen.
     */
    @Override
    protected void onHandleMessage(Message paramMessage) {
        boolean bool2 = false;
        super.onHandleMessage(paramMessage);
        switch (paramMessage.what) {
            case 0:
                lastAnswerIndex = paramMessage.arg1;//回答的题号赋值
                boolean bool1;
                // A missing obj counts as false, so the pager moves on.
                if (paramMessage.obj == null) {
                    bool1 = false;
                } else {
                    bool1 = (Boolean) paramMessage.obj;
                }
                if (1 == paramMessage.arg2) {
                    bool2 = true;
                }
                goToQuestion(bool2, lastAnswerIndex, bool1, false);//自动切换下一道题
                return;

            case 3:
                Intent intent = new Intent();
                intent.setClass(this.context, ReportAct.class);
                intent.putExtra("learnType", learnType);
                intent.putExtra("fromLearnType", fromLearnType);
                App.getInstance().enabled = true;
                // Request code 6 brings the report's result back to onActivityResult, which
                // forwards it and closes this screen.
                startActivityForResult(intent, 6);
                // For timed types the study-time and online tasks keep running while the report is
                // open.
                if (!isTimedLearnType()) {
                    this.handler.removeCallbacks(remainderTask);
                    this.handler.removeCallbacks(onlineTask);
                }
                break;
        }

    }

    /**
     * paramBoolean2 (the needs-book flag) keeps the pager where it is. An index inside the paper
     * moves the pager there. Past the end, paramBoolean3 sends message 1; otherwise message 1000
     * carries the "已经是最后一题" text.
     */
    public void goToQuestion(boolean paramBoolean1, int paramInt, boolean paramBoolean2, boolean paramBoolean3) {
        if (paramBoolean2) {
            return;
        }
        if (paramInt < testPaper.getQuestionList().size()) {
            this.viewPager.setCurrentItem(paramInt);
            return;
        }
        // onHandleMessage passes false here. For example, with 10 questions, a right answer on
        // index 9 asks for index 10 and produces the last-question message.
        if ((paramInt >= testPaper.getQuestionList().size()) && (paramBoolean3)) {
            this.handler.obtainMessage(1).sendToTarget();
            return;
        }
        this.handler.obtainMessage(1000, "已经是最后一题").sendToTarget();
    }

    /**
     * ViewPager clamps the target to the last page, so on the last question the pager stays put.
     */
    public void nextQuestion() {
        viewPager.setCurrentItem(1 + viewPager.getCurrentItem());
    }

    /**
     * Stores the chosen option on the shared question and posts the answer with paper statistics.
     * When errcode is 0, it sends message 0 that moves the pager to lastqid + 1.
     */
    public void submitAnswer(String selectOption, int lastqid, int useTime, boolean isRight, boolean neesBook) {
        Question localQuestion = (Question) testPaper.getQuestionList().get(lastqid);
        localQuestion.setUseranswer(selectOption);//为公共的question对象赋值
        testPaper.getQuestionList().set(lastqid, localQuestion);
        final HashMap localHashMap = new HashMap();
        localHashMap.put("sessionid", App.getAccount(context).getSessionid());
        localHashMap.put("uid", App.getAccount(context).getUid());    //以下内容为map封装，为了服务器收到时使用
        localHashMap.put("paperid", testPaper.getPaperId());
        localHashMap.put("qid", ((Question) testPaper.getQuestionList().get(lastqid)).getqId());
        localHashMap.put("courseid", course.getCourseId() + "");
        localHashMap.put("wastetime", useTime + "");
        // Added before the request, so a failed post still counts toward totalwastetime.
        totalWasteTime = (useTime + totalWasteTime);
        localHashMap.put("useranswer", selectOption);  //用户填写的选项内容
        localHashMap.put("isright", localQuestion.isRight());
        localHashMap.put("score", localQuestion.getScore(testPaper.getFenzhi()));
        localHashMap.put("rightnum", testPaper.getRightNum());
        localHashMap.put("wrongnum", testPaper.getWrongNum());
        localHashMap.put("accuracy", testPaper.getAccuracy());
        localHashMap.put("totalwastetime", totalWasteTime + "");
        localHashMap.put("kaoqi", testPaper.getKaoqi());
        localHashMap.put("type", learnType);
        localHashMap.put("suff", testPaper.getSuff());
        // With a unit but no id, "-1" is sent. With no unit, "-1" is sent and a Unit with id -1 is
        // kept for later calls.
        String row = "-1";
        if (unit != null) {
            if (unit.getUnitid() != null) {
                row = String.valueOf(unit.getUnitid());
            }
        } else {
            unit = new Unit();
            unit.setUnitid(-1);
        }


        localHashMap.put("unitid", row);
        localHashMap.put("lastqid", String.valueOf(lastqid));
        // The chosen option IDs converted to position letters by handleQuestionLetter.
        localHashMap.put("letter", handleQuestionLetter(selectOption, localQuestion));
        //上传答案
        HttpUtil.postString("https://api.studyapp.example/App/saveanswerinfo.ashx", localHashMap, new Response.Listener<String>() {

            @Override
            public void onResponse(String paramAnonymousString) {
                parseResponse(paramAnonymousString);
            }

            public void parseResponse(String paramAnonymousString) {
                try {
                    JSONObject localObject = NBSJSONObjectInstrumentation.init(paramAnonymousString);
                    int i = localObject.optInt("errcode");
                    if (i == 0) {
                        lastAnswerIndex = lastqid;//全局答案赋值
                        // arg1 is the next index and arg2 is 1 or -1 for right or wrong. obj
                        // carries neesBook, which can stop goToQuestion from advancing.
                        Message message = QuestionAct.this.handler.obtainMessage(0, QuestionAct.this.lastAnswerIndex + 1, isRight ? 1 : -1);
                        message.obj = Boolean.valueOf(neesBook);
                        message.sendToTarget();
                    }
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            /**
             * 当请求发生SubmitAnswer的错误时
             *
             * @param paramAnonymousVolleyError 错误
             */
            @Override
            public void onErrorResponse(VolleyError paramAnonymousVolleyError) {
                paramAnonymousVolleyError.printStackTrace();
            }
        });
    }

    /**
     * Same post as submitAnswer, but with an explicit question id. The answer is not stored on the
     * question, and on success arg1 is lastqId itself, so goToQuestion selects the same page
     * instead of the next one.
     */
    public void submitAnswerById(String selectOption, String qId, int lastqId, int useTime, boolean isRight, boolean neesBook) {
        Question localQuestion = (Question) testPaper.getQuestionList().get(lastqId);
        HashMap localHashMap = new HashMap();
        localHashMap.put("sessionid", App.getAccount(context).getSessionid());
        localHashMap.put("uid", App.getAccount(context).getUid());
        localHashMap.put("paperid", testPaper.getPaperId());
        localHashMap.put("qid", qId);
        localHashMap.put("courseid", course.getCourseId() + "");
        localHashMap.put("wastetime", useTime + "");
        totalWasteTime = (useTime + totalWasteTime);
        localHashMap.put("useranswer", selectOption);  //用户填写的选项内容
        localHashMap.put("isright", localQuestion.isRight());
        localHashMap.put("score", localQuestion.getScore(testPaper.getFenzhi()));
        localHashMap.put("rightnum", testPaper.getRightNum());
        localHashMap.put("wrongnum", testPaper.getWrongNum());
        localHashMap.put("accuracy", testPaper.getAccuracy());
        localHashMap.put("totalwastetime", totalWasteTime + "");
        localHashMap.put("kaoqi", testPaper.getKaoqi());
        localHashMap.put("type", learnType);
        localHashMap.put("suff", testPaper.getSuff());
        String row = "-1";
        if (unit != null) {
            if (unit.getUnitid() != null) {
                row = String.valueOf(unit.getUnitid());
            }
        } else {
            unit = new Unit();
            unit.setUnitid(-1);
        }

        localHashMap.put("unitid", row);
        localHashMap.put("lastqid", String.valueOf(lastqId));
        localHashMap.put("letter", handleQuestionLetter(selectOption, localQuestion));
        HttpUtil.postString("https://api.studyapp.example/App/saveanswerinfo.ashx"
                , localHashMap, new Response.Listener<String>() {

            @Override
            public void onResponse(String paramAnonymousString) {
                parseResponse(paramAnonymousString);
            }

            public void parseResponse(String paramAnonymousString) {
                try {
                    JSONObject localObject = NBSJSONObjectInstrumentation.init(paramAnonymousString);
                    int i = localObject.optInt("errcode");
                    if (i == 0) {
                        lastAnswerIndex = lastqId;
                        Message message = QuestionAct.this.handler.obtainMessage(0, QuestionAct.this.lastAnswerIndex, isRight ? 1 : -1);
                        message.obj = Boolean.valueOf(neesBook);
                        message.sendToTarget();
                    }
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {


            /**
             * 当请求发生SubmitAnswerById的错误时
             *
             * @param paramAnonymousVolleyError 错误
             */
            @Override
            public void onErrorResponse(VolleyError paramAnonymousVolleyError) {
                paramAnonymousVolleyError.printStackTrace();
            }
        });
    }

    /**
     * Convenience overload with the needs-book flag set to false, so a successful post moves to
     * the next question.
     */
    public void submitAnswer(String paramString, int paramInt1, int paramInt2, boolean paramBoolean) {
        submitAnswer(paramString, paramInt1, paramInt2, paramBoolean, false);
    }

    /**
     * Request 6 (the report) forwards its result code and data to this screen's caller and
     * finishes. With RESULT_OK, request 5 hands in the paper and request 32767 starts a course
     * check.
     */
    @Override
    protected void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent) {
        super.onActivityResult(paramInt1, paramInt2, paramIntent);
        if (paramInt1 == 6) {
            setResult(paramInt2, paramIntent);
            finish();
        } else if (-1 == paramInt2) {
            switch (paramInt1) {
                case 5:
                    handInPaper();
                    break;
                case 32767:
                    updateChecker = new CourseManager(this);
                    updateChecker.checkCourse(null, null);
                    break;
                default:
                    break;
            }
        }
    }

    public void setCountEnabled(boolean paramBoolean) {
        this.countEnabled = paramBoolean;
    }

    /**
     * An open overlay on android.R.id.content is popped first. When App's enabled flag is off, the
     * screen closes at once and the timers stop. Otherwise a dialog offers "已经完成" or "中途退出".
     */
    @Override
    public void onBackPressed() {
        if (fragmentManager.findFragmentById(android.R.id.content) != null) {
            super.onBackPressed();
            LogUtil2.logInfo(this.className, "SelectFragment is show and close it");
            return;
        }
        LogUtil2.logInfo(this.className, "SelectFragment is not show");
        // Sets the flag back to true before leaving, so the next press on a later screen reaches
        // the dialog path.
        if (!App.getInstance().enabled) {
            App.getInstance().enabled = true;
            super.onBackPressed();
            handler.removeCallbacks(remainderTask);
            handler.removeCallbacks(onlineTask);
            return;
        }
        BaseDialog.OnDialogButtonClickListener localOnDialogButtonClickListener1 = new BaseDialog.OnDialogButtonClickListener() {
            public void onButtonClick(int paramAnonymousInt, View paramAnonymousView) {
                // Both choices upload the pending study time before handing in, then stop idle
                // counting and reset the idle seconds.
                uploadStudyTime();
                submitPaperFinish();
                timing = false;
                idleSeconds = 0.0D;
            }
        };
        BaseDialog.OnDialogButtonClickListener localOnDialogButtonClickListener2 = new BaseDialog.OnDialogButtonClickListener() {
            public void onButtonClick(int paramAnonymousInt, View paramAnonymousView) {
                uploadStudyTime();
                submitPaperMidway();
                timing = false;
                idleSeconds = 0.0D;
            }
        };
        showTwoButtonDialog(getString(R.string.app_alert), "您即将退出本次学习？", "已经完成", localOnDialogButtonClickListener1, "中途退出", localOnDialogButtonClickListener2, true);
    }

    /**
     * Hands in with state "2" and closes the screen at once, without waiting for the response.
     */
    private void submitPaperMidway() {
        HashMap<String, String> localMap = new HashMap<>();
        localMap.put("sessionid", App.getAccount(this).getSessionid());
        localMap.put("uid", App.getAccount(this).getUid());
        localMap.put("state", "2");
        TestPaper localPaper = App.getInstance().testPaper;
        // For learnType "5" and "6" the right-record count is sent as accuracy; other types send
        // the paper's accuracy value.
        if (!TextUtils.equals("5", localPaper.getLearnType()) && !TextUtils.equals("6", localPaper.getLearnType())) {
            localMap.put("accuracy", localPaper.getAccuracy());
        } else {
            localMap.put("accuracy", String.valueOf(localPaper.getRightRecord()));
        }
        localMap.put("paperid", localPaper.getPaperId());
        requestData("https://api.studyapp.example/App/handinpaper.ashx", localMap);
        handler.removeCallbacks(remainderTask);
        handler.removeCallbacks(onlineTask);
        finish();
    }

    /**
     * Hands in with state "1" and stops the study-time and online tasks. finishOrScore then
     * decides whether a scoring screen is needed before the final hand-in.
     */
    private void submitPaperFinish() {
        HashMap<String, String> localMap = new HashMap<>();
        localMap.put("sessionid", App.getAccount(this).getSessionid());
        localMap.put("uid", App.getAccount(this).getUid());
        localMap.put("state", "1");
        TestPaper localPaper = App.getInstance().testPaper;
        if (!TextUtils.equals("5", localPaper.getLearnType()) && !TextUtils.equals("6", localPaper.getLearnType())) {
            localMap.put("accuracy", localPaper.getAccuracy());
        } else {
            localMap.put("accuracy", String.valueOf(localPaper.getRightRecord()));
        }
        localMap.put("paperid", localPaper.getPaperId());
        requestData("https://api.studyapp.example/App/handinpaper.ashx", localMap);
        this.handler.removeCallbacks(this.remainderTask);
        this.handler.removeCallbacks(this.onlineTask);
        finishOrScore();
    }

    /**
     * 将题目分类，判断是否需要打分
     */
    private void finishOrScore() {
        // Started without waiting for its reply. It only refreshes the paper's wastetime when the
        // response arrives.
        loadInitData();
        List<Question> localList1 = testPaper.getQuestionList();
        List<Question> localObject2 = new ArrayList();
        for (Question question : localList1) {
            int engMode = question.getEnginemode();
            // Collects questions whose isRight value is not "0" and whose engine mode is 4; these
            // go to the scoring screen.
            if (!"0".equals(question.isRight()) && engMode == 4) {
                localObject2.add(question);
            }
        }

        // With no such questions the paper is handed in directly. Otherwise ScoreSubjectAct gets
        // them through App.questions, and its RESULT_OK on request 5 calls handInPaper.
        if (localObject2.size() == 0) {
            handInPaper();
            return;
        }
        App.getInstance().questions = localObject2;
        startActivityForResult(new Intent(this.context, ScoreSubjectAct.class), 5);
    }

    /**
     * For timed types no request is sent, and message 3 opens the report at once. Otherwise the
     * hand-in response, tagged 4, reaches onJsonResponse, which sends message 3.
     */
    public void handInPaper() {
        if (isTimedLearnType()) {
            handler.sendEmptyMessage(3);
            return;
        }
        HashMap<String,String> localHashMap = new HashMap();
        localHashMap.put("sessionid", App.getAccount(context).getSessionid());
        localHashMap.put("uid", App.getAccount(context).getUid());
        localHashMap.put("state", "1");
        if (TextUtils.equals("5", testPaper.getLearnType()) || TextUtils.equals("6", testPaper.getLearnType())) {
            localHashMap.put("accuracy", String.valueOf(testPaper.getRightRecord()));
        } else {
            localHashMap.put("accuracy", testPaper.getAccuracy());
        }
        localHashMap.put("paperid", testPaper.getPaperId());
        requestData("https://api.studyapp.example/App/handinpaper.ashx", localHashMap, 4);
    }

    /**
     * Maps each chosen option ID to the letter of its position and joins the letters with commas
     * in option order. For example, options [a1, a2, a3, a4] with answer "a3,a1" give "A,C".
     * Matches at position 6 or later add no letter, and no match returns an empty string.
     */
    private String handleQuestionLetter(String paramString, Question paramQuestion) {
        String str1 = "";
        String[] arrayOfString = paramQuestion.getOptionIDs();
        String[] answers = paramString.split(",");
        // split never returns null, so only a null option-ID array skips the loop.
        if ((arrayOfString != null) && (answers != null)) {
            for (int i = 0; i < arrayOfString.length; i++) {
                for (int j = 0; j < answers.length; j++) {
                    if (arrayOfString[i].equals(answers[j])) {
                        if (i == 0) {
                            str1 = str1 + "A";
                        }
                        if (i == 1) {
                            if ("".equals(str1)) {
                                str1 = str1 + "B";
                            } else {
                                str1 = str1 + ",B";
                            }
                        }
                        if (i == 2) {
                            if ("".equals(str1)) {
                                str1 = str1 + "C";
                            } else {
                                str1 = str1 + ",C";
                            }
                        }
                        if (i == 3) {
                            if ("".equals(str1)) {
                                str1 = str1 + "D";
                            } else {
                                str1 = str1 + ",D";
                            }
                        }
                        if (i == 4) {
                            if ("".equals(str1)) {
                                str1 = str1 + "E";
                            } else {
                                str1 = str1 + ",E";
                            }
                        }
                        if (i == 5) {
                            if ("".equals(str1)) {
                                str1 = str1 + "F";
                            } else {
                                str1 = str1 + ",F";
                            }
                        }
                    }
                }
            }
        }
        return str1;
    }

    /**
     * Asks the server for the paper's initial data and stores the returned wastetime on the paper;
     * a missing field stores 0. errcode 40051 also passes the session id to isFeatureEnabled.
     */
    private void loadInitData() {
        HashMap<String,String> localHashMap = new HashMap();
        localHashMap.put("sessionid", App.getAccount(context).getSessionid());
        localHashMap.put("uid", App.getAccount(context).getUid());
        localHashMap.put("paperid", testPaper.getPaperId());
        localHashMap.put("courseid", String.valueOf(course.getCourseId()));
        localHashMap.put("type", testPaper.getLearnType());
        localHashMap.put("unitid", SelectQuestionFragment.resolveUnitId(testPaper.getLearnType(), unit));
        localHashMap.put("videosource", "aly");
        HttpUtil.postString("https://api.studyapp.example/App/loadinitbylid_v2.ashx", localHashMap, new Response.Listener<String>() {

            @Override
            public void onResponse(String paramAnonymousString) {
                parseResponse(paramAnonymousString);
            }

            public void parseResponse(String paramAnonymousString) {
                try {
                    JSONObject localJSONObject = NBSJSONObjectInstrumentation.init(paramAnonymousString);
                    if (40051 == localJSONObject.optInt("errcode")) {
                        isFeatureEnabled(App.getAccount(QuestionAct.this.context).getSessionid());
                    }
                    testPaper.setWastetime(localJSONObject.optInt("wastetime"));
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            /**
             * 当从服务器获取数据发生错误时
             *
             * @param paramAnonymousVolleyError 错误
             */
            @Override
            public void onErrorResponse(VolleyError paramAnonymousVolleyError) {
                paramAnonymousVolleyError.printStackTrace();
            }
        });
    }

    /**
     * Asks the server to drop the visible question from the wrong book. The response comes back
     * tagged 2.
     */
    public void removeFromWrongBook() {
        HashMap<String,String> map = new HashMap();
        map.put("sessionid", App.getAccount(context).getSessionid());
        map.put("uid", App.getAccount(context).getUid());
        map.put("kaoqi", testPaper.getKaoqi());
        map.put("qid", ((Question) testPaper.getQuestionList().get(getCurrentIndex())).getqId());
        map.put("suff", testPaper.getSuff());
        requestData("https://api.studyapp.example/App/removeincorrect.ashx", map, 2);
    }

    /**
     * Tag 2 records the removed position before moving on, so the saved index is the question that
     * was removed, not its neighbour. For example, after 5 removals on a 5-question paper the
     * screen closes. Tag 4 sends message 3 to open the report.
     */
    @Override
    protected void onJsonResponse(JSONObject paramJSONObject, int paramInt) {
        super.onJsonResponse(paramJSONObject, paramInt);
        if (paramInt == 2) {
            this.removedPositions.add(Integer.valueOf(getCurrentIndex()));
            nextQuestion();
            showToast("已经将本题从错题库中移除");
            if (testPaper.getQuestionList().size() <= this.removedPositions.size()) {
                finish();
            }
        } else {
            if (paramInt == 4) {
                this.handler.sendEmptyMessage(3);
            }
        }
    }

    /**
     * learnType "31" depends on MainAct.brushQuestionMode: 1 gives true and 2 gives false, while
     * any other mode falls through to the list below, which does not contain "31". Types "2",
     * "12", "7", "13", "15" and "16" are timed.
     */
    public boolean isTimedLearnType() {
        if (TextUtils.equals("31", testPaper.getLearnType())) {
            if (MainAct.brushQuestionMode == 1) {
                return true;
            } else {
                if (MainAct.brushQuestionMode == 2) {
                    return false;
                }
            }
        }
        return (TextUtils.equals("2", testPaper.getLearnType())) || (TextUtils.equals("12", testPaper.getLearnType()))
                || (TextUtils.equals("7", testPaper.getLearnType())) || (TextUtils.equals("13", testPaper.getLearnType()))
                || (TextUtils.equals("15", testPaper.getLearnType())) || (TextUtils.equals("16", testPaper.getLearnType()));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent paramMotionEvent) {
        // ACTION_DOWN (0) and ACTION_UP (1) reset the idle counter; moves and other actions do
        // not.
        switch (paramMotionEvent.getAction()) {
            case 0:
            case 1:
                this.idleSeconds = 0.0D;
        }
        // Every event goes to the fling detector before normal dispatch, so the pager and child
        // views still get the same events.
        this.gestureDetector.onTouchEvent(paramMotionEvent);
        return super.dispatchTouchEvent(paramMotionEvent);
    }

    /**
     * Sends one study-time report for the seconds since the last sync, capped at 60, under the
     * same conditions as remainderTask. Unlike that task, it adds nothing for failed posts and
     * ignores the response code.
     */
    public void uploadStudyTime() {
        HashMap localHashMap = new HashMap();
        localHashMap.put("sessionid", App.getAccount(this.context).getSessionid());
        localHashMap.put("courseid", String.valueOf(this.course.getCourseId()));
        Object localObject = "" + (System.currentTimeMillis() - this.lastSyncTime) / 1000L;
        this.currentSyncTime = System.currentTimeMillis();
        if (Integer.parseInt((String) localObject) > 60) {
            localObject = "60";
        }
        localHashMap.put("times", localObject);
        localHashMap.put("type", this.learnType);
        localHashMap.put("uid", App.getAccount(this.context).getUid());
        if ((isAppInForeground()) && (this.countable) && (!this.learnType.equals("15"))) {
            HttpUtil.postString("https://api.studyapp.example/App/setremainder.ashx", localHashMap, new Response.Listener<String>() {
                @Override
                public void onResponse(String paramAnonymousString) {
                    parseResponse(paramAnonymousString);
                }

                public void parseResponse(String paramAnonymousString) {
                    try {
                        NBSJSONObjectInstrumentation.init(paramAnonymousString).optInt("errcode");
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        QuestionAct.this.handler.obtainMessage(1000, QuestionAct.this.getString(R.string.unknown_json)).sendToTarget();
                    }
                }
            }, new Response.ErrorListener() {
                /**
                 * 当uploadstudytime发生错误时
                 *
                 * @param paramAnonymousVolleyError 错误
                 */
                @Override
                public void onErrorResponse(VolleyError paramAnonymousVolleyError) {
                    paramAnonymousVolleyError.printStackTrace();
                }
            });
        }
        // Moves the sync point even when nothing was sent, so the next scheduled report starts
        // counting from here.
        this.lastSyncTime = this.currentSyncTime;
        return;
    }

    /**
     * Turns counting back on and starts a new idle thread only when none is running. This keeps
     * two threads from raising idleSeconds at once.
     */
    public void restartCounting() {
        timing = true;
        idleSeconds = 0.0D;
        if (idleThread == null || !idleThread.isAlive()) {
            idleThread = new Thread(new TimerRunnable());
            idleThread.start();
        }
    }

    @Override
    public void onResume() {
        // Called from onResume and from countResumeReceiver, so returning to the screen restarts
        // an idle thread that had stopped.
        restartCounting();
        super.onResume();
    }

    /**
     * Raises idleSeconds about every 230 ms. After more than 300 idle seconds, about 1305 ticks,
     * it stops timing and sends the COUNT_PASUE broadcast.
     */
    class TimerRunnable implements Runnable {

        /**
         * Created with the no-argument Handler constructor inside restartCounting, which runs from
         * onResume or a receiver on the main thread. So the 300-second check and the broadcast run
         * on the main thread.
         */
        Handler idleHandler = new Handler() {
            @Override
            public void handleMessage(Message paramAnonymousMessage) {
                switch (paramAnonymousMessage.what) {
                    default:
                        return;
                    case 1:
                        // Clearing timing here ends the worker loop on its next check, and the
                        // idle count starts again from zero when counting restarts.
                        if (QuestionAct.this.idleSeconds > 300.0D) {
                            QuestionAct.this.timing = false;
                            QuestionAct.this.idleSeconds = 0.0D;
                            QuestionAct.this.sendBroadcast(new Intent("cn.bkw.question.COUNT_PASUE"));
                        }
                        break;
                }
            }
        };

        TimerRunnable() {
        }

        @Override
        public void run() {
            // Each pass sleeps, adds 0.23, and sends message 1 to idleHandler so the limit is
            // checked outside this thread. An interrupt ends the loop.
            while (QuestionAct.this.timing) {
                try {
                    Thread.sleep(230);
                    QuestionAct.this.idleSeconds = (QuestionAct.this.idleSeconds + 0.23D);
                    this.idleHandler.sendEmptyMessage(1);
                } catch (InterruptedException localInterruptedException) {
                    localInterruptedException.printStackTrace();
                    break;
                }
            }
        }
    }
}
