/*
 * Shows one knowledge point and lets the user practise from it, review wrong questions, mark it or
 * change reading settings. onCreate reads the point's data from the launching Intent and the App
 * singleton, then builds the views. It then starts a periodic heartbeat that logs study of this
 * point until onDestroy stops it. The practise, wrong-question and mark actions each send a
 * request with a numeric flag, and onJsonResponse switches on that flag. Question screens opened
 * for a result hand their RESULT_OK back through onActivityResult, which passes it to this
 * screen's caller and closes it.
 */
package cn.selvenor.question;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.domain.Course;
import cn.selvenor.domain.TestPaper;
import cn.selvenor.domain.TestPaperNew;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.main.MainAct;
import cn.selvenor.pic.HtmlTextRenderer;
import cn.selvenor.questionnew.QuestionActNew;
import cn.selvenor.view.ModelPopup;
import cn.selvenor.view.ReadSettingsPopup;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.HashMap;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import util.LogCollector;

public class KnowledgePointContentAct extends BaseActivity implements OnClickListener {
    /**
     * Released in onBackPressed: its bitmap is recycled there when the drawable is non-null.
     */
    private Drawable contentDrawable = null;
    private Course course;                                                                                                                                          // 科目对象
    private String content;                                                                                                                                            // 内容
    private String intro;
    private String title;                                                                                                                                           // 知识点名称
    private String countPage;                                                                                                                                       // 总节点数量
    private String knowledgePointId;                                                                                                                                // 知识点id
    private String nodeId;                                                                                                                                         // 节点id
    private String learningTimes;                                                                                                                                   // 已学次数
    /**
     * Sign codes 0 to 3 select the label text in initViews, and markValue uses the same codes
     * after a mark request.
     */
    private String sign;                                                                                                                                            // 标记为（0-未标记 1-重点 2-难点 3-不懂）
    private TextView knowledgeIntroView;                                                                                                                            // 点睛
    private TextView contentView;                                                                                                                                   // 内容
    private View introLayout;                                                                                                                                       // 点睛布局
    private View solutionLayout;
    private View introDivider;
    private String currentPage;                                                                                                                                    // 当前节点
    private TestPaper testPaper;
    private String learnType;                                                                                                                                       // 学习模式
    /**
     * Set by the mark popup before the request goes out, so the flag-2 branch of onJsonResponse
     * knows which label to show and which value to return.
     */
    private String markValue;                                                                                                                                       // 标记信息
    private SharedPreferences prefs;                                                                                                                                // 偏好设置
    private ImageView practiceButton;                                                                                                                                   // 「刷题」 ImageView
    private ImageView wrongButton;                                                                                                                                      // 「错题」 ImageView
    private ImageView markButton;                                                                                                                                       // 「标记」 ImageView
    private ImageView readButton;                                                                                                                                       // 「阅读」 ImageView
    private LogCollector requester;
    /**
     * Shared by both startActivityForResult calls in onJsonResponse; onActivityResult relays a
     * result only when this code comes back.
     */
    private final int requestCode = 1;
    /**
     * 标记弹出框
     */
    ModelPopup markPopup;

    /**
     * 阅读弹出框
     */
    ReadSettingsPopup readPopup;

    /**
     * 标记监听器
     */
    private OnClickListener markClickListener = new android.view.View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Every mark option sends type "2" with the chosen code as typevalue, for example 重点
            // sends ("2", "1"). markValue keeps the same code for the response handler.
            NBSEventTraceEngine.onClickEventEnter(v, this);
            markPopup.dismiss();
            switch (v.getId()) {
                case R.id.title_important:
                    markValue = "1";
                    markKnowledgePoint("2", "1");
                    break;
                case R.id.title_difficulty:
                    markValue = "2";
                    markKnowledgePoint("2", "2");
                    break;
                case R.id.title_no:
                    markValue = "3";
                    markKnowledgePoint("2", "3");
                    break;
                case R.id.title_cancelmark:
                    markValue = "0";
                    markKnowledgePoint("2", "0");
                    break;
            }
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    /**
     * 阅读监听器
     */
    private OnClickListener readClickListener = new android.view.View.OnClickListener() {

        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            // The popup is only dismissed; the switch has only a default branch, so no reading
            // option is handled here.
            readPopup.dismiss();
            switch (v.getId()) {
                default:
                    break;
            }
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.addActivity(this);
        // When inNight is 2, the whole window is drawn at half opacity.
        if (inNight == 2) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.alpha = 0.5f;
            getWindow().setAttributes(params);
        }
        // The collector must exist before the heartbeat starts below and before onDestroy can stop
        // it.
        requester = new LogCollector(context);
        Intent mIntent = getIntent();
        // Intent extras are read before initViews because the title, sign, counts, intro and
        // content shown there come from these fields.
        loadIntentExtras(mIntent);
        // prefs must be set before initViews, which reads "isnight" and "readTextSize" from it.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        initViews();
        // 发送心跳
        requester.startPeriodic(pollTask);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requester != null) {
            // Stops the heartbeat started in onCreate; the null check covers a destroy that
            // happens before the collector was created.
            requester.stopPeriodic();
        }
    }

    /**
     * 从{@link Intent}中读取传递过来的数据
     */
    private void loadIntentExtras(Intent intent) {
        if (intent != null) {
            // The course comes from the App singleton, not from the Intent; the request builders
            // and the heartbeat read its course id.
            course = App.getInstance().course;
            content = intent.getStringExtra("content");
            intro = intent.getStringExtra("intro");
            title = intent.getStringExtra("title");
            knowledgePointId = intent.getStringExtra("kpid");
            nodeId = intent.getStringExtra("nodeid");
            learningTimes = intent.getStringExtra("learningtimes");
            sign = intent.getStringExtra("sign");
            currentPage = intent.getStringExtra("currentpage");
            countPage = intent.getStringExtra("countpage");
            learnType = intent.getStringExtra("learnType");
        }
    }

    private void initViews() {
        // The layout must be set before any findViewById call below, or each lookup returns null.
        setContentView(R.layout.activity_knowledge_point_content);
        introLayout = findViewById(R.id.introduce_act_knowledge_point_content);
        solutionLayout = findViewById(R.id.solution_act_knowledge_point_content);
        introDivider = findViewById(R.id.knowledintroline);
        knowledgeIntroView = (TextView) findViewById(R.id.knowledintro);
        contentView = (TextView) findViewById(R.id.content);
        findViewById(R.id.title_bar_menu_btn).setOnClickListener(this);
        ((TextView) findViewById(R.id.title_bar_name)).setText(title);
        // 知识点图片
        findViewById(R.id.knowledimage);
        // 已学次数
        ((TextView) findViewById(R.id.knowledstudent)).setText("已学习" + learningTimes + "次");
        // 标记
        if (sign.equals("0")) {
            ((TextView) findViewById(R.id.knowledhold)).setText("");
        }
        // The checks are independent, so a sign outside 0 to 3 leaves the label with its layout
        // text.
        if (sign.equals("1")) {
            ((TextView) findViewById(R.id.knowledhold)).setText("标记为\"重点\"");
        }
        if (sign.equals("2")) {
            ((TextView) findViewById(R.id.knowledhold)).setText("标记为\"难点\"");
        }
        if (sign.equals("3")) {
            ((TextView) findViewById(R.id.knowledhold)).setText("标记为\"不懂\"");
        }
        // 第几个节点为当前页
        ((TextView) findViewById(R.id.knowledcount)).setText(currentPage);
        ((TextView) findViewById(R.id.knowledcount1)).setText(countPage);

        // 点睛
        final View nightView = findViewById(R.id.bkw_point_night3);
        // Records whether the intro was shown, so the divider appears only when both intro and
        // content are present. For example, content with an empty intro shows the content block
        // without the divider.
        boolean hasIntro = false;
        if (!TextUtils.isEmpty(intro)) {
            introLayout.setVisibility(View.VISIBLE);
            knowledgeIntroView.setVisibility(View.VISIBLE);
            // The intro is rendered as HTML into its TextView; its layout becomes visible only
            // when the intro is non-empty.
            new HtmlTextRenderer(KnowledgePointContentAct.this, knowledgeIntroView, intro, false);
            hasIntro = true;
        }
        if (!TextUtils.isEmpty(content)) {
            if (hasIntro) {
                introDivider.setVisibility(View.VISIBLE);
            }
            solutionLayout.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.VISIBLE);
            new HtmlTextRenderer(KnowledgePointContentAct.this, contentView, content, false);
        }
        // 刷题
        practiceButton = (ImageView) findViewById(R.id.shuati);
        practiceButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                // Loads a practice paper for this knowledge point; the result arrives in
                // onJsonResponse under flag 1.
                startPracticePaper();
                NBSEventTraceEngine.onClickEventExit();
            }
        });
        // 错题
        wrongButton = (ImageView) findViewById(R.id.cuoti);
        wrongButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                // Loads the wrong-question paper; the result arrives under flag 0.
                startWrongQuestions();
                NBSEventTraceEngine.onClickEventExit();
            }
        });
        // 标记
        markButton = (ImageView) findViewById(R.id.biaoji);
        markButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                // A new popup is built on each tap and wired to markClickListener. It sits at the
                // bottom centre, raised by the measured height of the night-mode view so it clears
                // the bottom bar.
                markPopup = new ModelPopup(KnowledgePointContentAct.this, markClickListener);
                // 显示窗口
                markPopup.showAtLocation((View) KnowledgePointContentAct.this.findViewById(R.id.main),
                        Gravity.BOTTOM | Gravity.CENTER, 0, nightView.getMeasuredHeight());
                NBSEventTraceEngine.onClickEventExit();
            }
        });
        // 阅读
        readButton = (ImageView) findViewById(R.id.yuedu);
        readButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                // Built the same way as the mark popup, but shifted 20 px sideways and raised 10
                // px more than the night view's height.
                readPopup = new ReadSettingsPopup(KnowledgePointContentAct.this, readClickListener);
                // 显示窗口
                readPopup.showAtLocation((View) KnowledgePointContentAct.this.findViewById(R.id.main),
                        Gravity.BOTTOM | Gravity.CENTER, 20, nightView.getMeasuredHeight() + 10);
                NBSEventTraceEngine.onClickEventExit();
            }
        });
        // Night mode and text size are applied last so that they cover the views set up above; the
        // defaults are day mode and size 16.
        ReadSettingsPopup.applyNightMode(
                prefs.getBoolean("isnight", false), KnowledgePointContentAct.this,
                null);
        ReadSettingsPopup.applyTextSize(KnowledgePointContentAct.this, prefs.getInt("readTextSize", 16));
    }

    @Override
    public void onClick(View v) {
        NBSEventTraceEngine.onClickEventEnter(v, this);
        // Only the title-bar menu button is handled, and it behaves like the system back key.
        switch (v.getId()) {
            case R.id.title_bar_menu_btn:
                KnowledgePointContentAct.this.onBackPressed();
                break;

            default:
                break;
        }
        NBSEventTraceEngine.onClickEventExit();
    }

    private void startPracticePaper() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sessionid", App.getAccount(context).getSessionid());
        params.put("uid", App.getAccount(context).getUid());
        // The course must already be set from App, since a null course fails here before any
        // request is sent.
        params.put("courseid", String.valueOf(course.getCourseId()));
        // unitid "-3" and type "17" request a paper built from this knowledge point alone,
        // identified by kpid.
        params.put("unitid", "-3");
        params.put("type", "17");
        params.put("kpid", knowledgePointId);
        params.put("videosource", "aly");
        String url;
        // MainAct.initialized picks between the newer paper endpoint and the older init endpoint;
        // onJsonResponse checks the same flag to choose the parser.
        if (MainAct.initialized) {
            url = "https://localapi.example/App/loadpaper/loadnewpaper.ashx";
        } else {
            url = "https://localapi.example/App/loadpaper/loadinit_v3.2.ashx";
        }
        // Flag 1 routes the response to the practice branch of onJsonResponse.
        requestData(url, params, 1);
    }

    private void markKnowledgePoint(String type, String typeValue) {
        final String url = "https://localapi.example/App/showknowpoint/markknowpoint_v2.ashx";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sessionid", App.getAccount(context).getSessionid());
        params.put("uid", App.getAccount(context).getUid());
        params.put("courseid", String.valueOf(course.getCourseId()));
        params.put("type", type);
        params.put("typevalue", typeValue);
        params.put("kpid", knowledgePointId);
        params.put("nodeid", nodeId);
        // Flag 2 routes the response to the mark branch, which updates the label and sets the
        // activity result.
        requestData(url, params, 2);
    }

    /**
     * 开始错题
     */
    private void startWrongQuestions() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sessionid", App.getAccount(context).getSessionid());
        params.put("uid", App.getAccount(context).getUid());
        params.put("courseid", String.valueOf(course.getCourseId()));
        params.put("unitid", "-3");
        // Type "7" requests wrong questions. On the newer endpoint, questionnumber "0" is sent
        // without kpid; only the older endpoint receives kpid.
        params.put("type", "7");
        params.put("videosource", "aly");
        String url;
        if (MainAct.initialized) {
            url = "https://localapi.example/App/loadpaper/loadnewpaper.ashx";
            params.put("questionnumber", "0");
        } else {
            url = "https://localapi.example/App/loadpaper/loadinit_v3.2.ashx";
            params.put("kpid", knowledgePointId);
        }
        requestData(url, params, 0);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (contentDrawable != null) {
            Bitmap bitmap = ((BitmapDrawable) contentDrawable).getBitmap();
            // The isRecycled check keeps a repeated back press from recycling the same bitmap
            // twice.
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
                System.gc();
            }
        }
        finish();
    }

    @Override
    protected void onJsonResponse(JSONObject json, int flag) {
        Intent data = null;
        switch (flag) {
            case 0:
                try {
                    if (MainAct.initialized) {
                        App app = App.getInstance();
                        // The new-format paper is stored on App before the question screen starts,
                        // since that screen takes its paper from there. A null paper or an empty
                        // question list shows a toast instead.
                        TestPaperNew testPaperNew = TestPaperNew.parse(json);
                        app.testPaperNew = testPaperNew;
                        if (testPaperNew != null && testPaperNew.getQuestionList().size() > 0) {
                            Intent intent = new Intent(context, QuestionActNew.class);
                            intent.putExtra("isAnalysisMode", false);
                            intent.putExtra("learnType", "7");
                            // Clearing App.unit before QuestionActNew starts means that screen has
                            // no chapter from an earlier flow.
                            App.getInstance().unit = null;
                            startActivity(intent);
                        } else {
                            showToast("当前章节暂无试题");
                        }
                    } else {
                        // In the older flow, the parsed paper goes to App and the enabled switch
                        // is set before QuestionAct starts. The screen is started for a result, so
                        // its RESULT_OK can close this screen too.
                        App.getInstance().testPaper = TestPaper.parse(json);
                        testPaper = App.getInstance().testPaper;
                        if (testPaper.getQuestionList().size() > 0) {
                            App.getInstance().enabled = true;
                            data = new Intent(context, QuestionAct.class);
                            // fromLearnType carries this screen's own learnType, so the question
                            // screen knows which mode opened it.
                            data.putExtra("fromLearnType", learnType);
                            data.putExtra("learnType", "7");
                            startActivityForResult(data, requestCode);
                        } else {
                            showToast("当前章节暂无试题");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showToast(R.string.unknown_json);
                }
                break;
            case 1:
                try {
                    if (MainAct.initialized) {
                        App app = App.getInstance();
                        TestPaperNew testPaperNew = TestPaperNew.parse(json);
                        app.testPaperNew = testPaperNew;
                        if (testPaperNew != null && testPaperNew.getQuestionList().size() > 0) {
                            Intent intent = new Intent(context, QuestionActNew.class);
                            intent.putExtra("isAnalysisMode", false);
                            intent.putExtra("learnType", "17");
                            App.getInstance().unit = null;
                            startActivity(intent);
                        } else {
                            showToast("当前章节暂无试题");
                        }
                    } else {
                        App.getInstance().testPaper = TestPaper.parse(json);
                        testPaper = App.getInstance().testPaper;
                        if (testPaper.getQuestionList().size() > 0) {
                            App.getInstance().enabled = true;
                            data = new Intent(context, QuestionAct.class);
                            data.putExtra("fromLearnType", learnType);
                            data.putExtra("learnType", "2");
                            startActivityForResult(data, requestCode);
                        } else {
                            showToast("当前章节暂无试题");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showToast(R.string.unknown_json);
                }
                break;
            case 2:
                // optInt returns 0 when errcode is absent, so a response with no errcode counts as
                // a successful mark.
                int errcode = json.optInt("errcode");
                if (errcode == 0) {
                    data = new Intent();
                    data.putExtra("kpid", knowledgePointId);
                    // The caller receives the knowledge point id and the new mark code, which is
                    // "0" when the mark was cancelled.
                    data.putExtra("mastervalue", markValue);
                    if (markValue.equals("0")) {
                        ((TextView) findViewById(R.id.knowledhold)).setText("");
                    }
                    if (markValue.equals("1")) {
                        ((TextView) findViewById(R.id.knowledhold)).setText("标记为\"重点\"");
                    }
                    if (markValue.equals("2")) {
                        ((TextView) findViewById(R.id.knowledhold)).setText("标记为\"难点\"");
                    }
                    if (markValue.equals("3")) {
                        ((TextView) findViewById(R.id.knowledhold)).setText("标记为\"不懂\"");
                    }
                    showToast("标记成功");
                    // The activity stays open, so this result reaches the caller only when the
                    // user leaves, unless a later RESULT_OK from a question screen replaces it.
                    setResult(RESULT_OK, data);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int arg0, int arg1, Intent data) {
        super.onActivityResult(arg0, arg1, data);
        // arg0 is the request code and arg1 the result code; only a RESULT_OK from the question
        // screen started here is handled.
        if (arg1 == RESULT_OK && arg0 == requestCode) {
            // Passes the question screen's result data unchanged to this activity's caller, then
            // closes this screen so the user returns there.
            setResult(arg1, data);
            finish();
        }
    }

    /**
     * 向服务器心跳请求结构体
     */
    private TimerTask pollTask = new TimerTask() {
        @Override
        public void run() {
            // Each tick logs a visit to this knowledge point with the course id. Nothing is sent
            // while the kpid is empty or the course is null.
            if (!TextUtils.isEmpty(knowledgePointId) && course != null && !TextUtils.isEmpty(course.getCourseId() + "")) {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("courseid", String.valueOf(course.getCourseId()));
                requester.logKaodian(params, knowledgePointId);
            }
        }
    };
}
