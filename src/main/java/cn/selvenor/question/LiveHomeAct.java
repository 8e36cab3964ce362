/*
 * Shows one course's live class and its replays: onCreate takes the course from the intent extras
 * or the App singleton, may post a free-learning check, builds the views, then requests the
 * formal-course list. Each network answer arrives in onJsonResponse under the tag given to
 * requestData, fills the shared maps, and posts a numbered message to the handler. The handler
 * then runs the next step on the main thread: list refresh, then term loading and player setup,
 * then playback; terms lead to past lessons and then tabs. A notice countdown re-posts itself
 * every second until the start time, then reloads the living course. Playback starts a periodic
 * heartbeat keyed by channel number, and the lifecycle callbacks pass pause and resume to the
 * player and the status tracker.
 */
package cn.selvenor.question;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import adapter.ReplayExpandableAdapter;

import util.DensityUtil;
import util.HttpUtil;
import util.LogCollector;
import util.NetworkUtils;
import util.OfflineCacheHelper;
import util.OnlineStatusRequest;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.domain.Course;
import cn.selvenor.domain.LiveCourse;
import cn.selvenor.domain.PastLesson;
import cn.selvenor.domain.PublicCourse;
import cn.selvenor.domain.ReplayCourse;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.pc.PackageListAct;
import cn.selvenor.view.BaseDialog;
import cn.selvenor.view.CircleNetworkImage;
import cn.selvenor.view.CustomToast;
import cn.selvenor.vitamio.BaseVideoAct;
import cn.selvenor.vitamio.VitamioMediaController;
import cn.selvenor.vitamio.VitamioVideoView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 直播主页面：包括直播和回放
 */
public class LiveHomeAct extends BaseVideoAct implements VitamioVideoView.DownloadListener, VitamioVideoView.ScaleChangeListener, VitamioVideoView.ShareListener {

    /**
     * Created anew each time playCurrentVideo starts playback and stopped in onDestroy; it stays
     * null until something plays.
     */
    private LogCollector heartbeatTimer;
    private VitamioVideoView videoView;
    private VitamioMediaController mediaController;
    private View videoLayout;
    /**
     * Set true once a live stream address is given to the player and false when the first replay
     * plays; getShareInfo2 picks the chat room id and share title from it.
     */
    private boolean isLiving;
    /**
     * Defaults to true when the extra is absent, and while true the "course" extra is ignored.
     */
    private boolean fromHomeFragment;
    private Course course;
    private PublicCourse publicCourse;
    private TabLayout tabLayout;
    private OnlineStatusRequest learnStatusTracker;
    private ExpandableListView liveListView;
    private ExpandableListView pastListView;
    /**
     * Keyed by group title; the adapter holds this same map and liveGroupTitles, so both are
     * cleared and refilled in place, never reassigned.
     */
    private HashMap<String, ArrayList<ReplayCourse>> liveGroupMap;
    /**
     * Keeps the groups in response order, which the HashMap cannot; index 0 is the group that is
     * expanded and autoplayed.
     */
    private ArrayList<String> liveGroupTitles;
    private ReplayExpandableAdapter liveAdapter;
    /**
     * Created in initPastLessons, so it is null until terms exist; it is shared with pastAdapter
     * in the same way as liveGroupMap.
     */
    private HashMap<String, ArrayList<ReplayCourse>> pastLessonGroupMap;
    private ArrayList<String> pastGroupTitles;
    private ReplayExpandableAdapter pastAdapter;
    /**
     * Parsed from the response's "living" object; enterChatRoom(null) sends it as the live room
     * data.
     */
    private LiveCourse liveCourse;
    /**
     * Read by heartbeatTask; while it is empty no watch log is sent.
     */
    private String channelNumber;
    /**
     * Stays null until a term response returns a non-empty list; setupTabs tests it, and the popup
     * indexes into it by row position.
     */
    private ArrayList<PastLesson> pastLessons;
    private TextView pastLessonTitleView;
    private PastLessonPopup pastLessonPopup;
    //屏幕最底部的导航根布局
    private View bottomLayout;
    //老师的个人资料
    private TeacherInfo teacher;
    private View nextNoticeView;
    /**
     * Start time of the next live class, parsed in showNotice; the countdown does nothing while it
     * is null.
     */
    private Date noticeDate;
    //直播内容那一栏
    private View liveItem;
    /**
     * Stays null until the free check answer parses as JSON; enterChatRoom reads "errcode" and
     * "errmsg" from it.
     */
    private JSONObject freeCheckResult;
    /**
     * Run repeatedly by heartbeatTimer; it skips the report until playback has set a channel
     * number.
     */
    private TimerTask heartbeatTask = new TimerTask() {
        @Override
        public void run() {
            if (!TextUtils.isEmpty(channelNumber)) {
                heartbeatTimer.logWatchLive(channelNumber, "26");
            }
        }
    };
    /**
     * Message codes: 0 refresh live list, 1 init player, 2 play, 3 init past lessons, 4 refresh
     * past list, 5 set up tabs, 6 countdown tick. The handler is built during construction, so it
     * posts to the thread that created the activity.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    refreshLiveList();
                    break;
                case 1:
                    initVideoView();
                    break;
                case 2:
                    // Playback errors are only logged, so one bad course does not break the
                    // handler.
                    try {
                        playCurrentVideo();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 3:
                    initPastLessons();
                    break;
                case 4:
                    refreshPastList();
                    break;
                case 5:
                    setupTabs();
                    break;
                case 6:
                    updateNoticeCountdown();
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_live_home);
        // Must run before initViews and loadFormalCourse, because both read course.
        readIntentExtras();
        if (getIntent() != null) {
            // The check runs alongside the list loading; its result is only consulted later, when
            // the user enters a room.
            if (getIntent().getBooleanExtra("needCheckFree", false)) {
                checkFreeLearning();
            }
            initViews();
            // Termid 0 asks for the live list, whose tag 0 answer starts the whole message chain.
            loadFormalCourse(0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (videoView != null) {
            // The player gets 1 on resume and 0 on pause.
            videoView.onLifeCycle(1);
        }
        // The tracker is created in initViews, which is skipped when there is no intent, hence the
        // null checks here and below.
        if (learnStatusTracker != null) {
            learnStatusTracker.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoView != null) {
            videoView.onLifeCycle(0);
        }
        if (learnStatusTracker != null) {
            learnStatusTracker.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued messages, including the self-repeating countdown 6, so no step touches
        // views after destroy.
        handler.removeCallbacksAndMessages(null);
        if (heartbeatTimer != null) {
            heartbeatTimer.stopPeriodic();
        }
        if (learnStatusTracker != null) {
            learnStatusTracker.stop();
        }
    }

    private void readIntentExtras() {
        fromHomeFragment = getIntent().getBooleanExtra("fromHomeFragment", true);
        publicCourse = (PublicCourse) getIntent().getSerializableExtra("publicCourse");
        if (!fromHomeFragment) {
            course = (Course) getIntent().getSerializableExtra("course");
        }

        // Falls back to the app-wide course when the extra is missing or was ignored because
        // fromHomeFragment is true.
        if (course == null) {
            course = App.getInstance().course;
        }
    }

    /**
     * 检查当前课程是否免费
     */
    private void checkFreeLearning() {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("sessionid", App.getAccount(context).getSessionid());
        parameters.put("uid", App.getAccount(context).getUid());
        // Without a course id no check can be sent, so the activity closes with a toast instead.
        if (course != null && course.getCourseId() != 0) {
            parameters.put("courseid", course.getCourseId() + "");
            parameters.put("type", "26");
        } else {
            finish();
            CustomToast.makeText(context, "获取不到当前课程", Toast.LENGTH_SHORT).show();
            return;
        }
        HttpUtil.postString("https://api2.courses.example/Api/checkfreelearningstate.ashx", parameters, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                parseFreeCheck(response);
            }

            // An unparseable body leaves freeCheckResult null, and entering a room then shows the
            // "permission not checked" loading message.
            public void parseFreeCheck(String response) {
                try {
                    JSONObject checkResponse = new JSONObject(response);
                    freeCheckResult = checkResponse;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request shows a dialog whose button closes the activity.
                showDialog("获取数据出错-free-error", new BaseDialog.OnDialogButtonClickListener() {
                    @Override
                    public void onButtonClick(int which, View view) {
                        finish();
                    }
                });
            }
        });
    }

    /**
     * 进入直播和回放间
     */
    private void enterChatRoom(ReplayCourse course) {
        // The parameter is the replay to open, or null for the live room; it shadows the course
        // field, so the outer course is reached through this or LiveHomeAct.this.
        if (getIntent().getBooleanExtra("needCheckFree", false)) {
            // Covers both a check still in flight and a body that failed to parse.
            if (freeCheckResult == null) {
                showLoading("未检查到您的观看权限！");
            } else {
                int errcode = freeCheckResult.optInt("errcode");
                final String errmsg = freeCheckResult.optString("errmsg");
                // -1 offers the package list for publicCourse, and cancel does nothing; 0 shows
                // errmsg and enters on its button; any other code does nothing.
                if (errcode == -1) {
                    showTwoButtonDialog("提示", errmsg, "确定", new BaseDialog.OnDialogButtonClickListener() {
                                @Override
                                public void onButtonClick(int which, View view) {
                                    startActivity(new Intent(context, PackageListAct.class).putExtra("publicCourse", publicCourse));
                                }
                            },
                            "取消", new BaseDialog.OnDialogButtonClickListener() {
                                @Override
                                public void onButtonClick(int which, View view) {
                                }
                            });
                } else if (errcode == 0) {
                    showDialog(errmsg, new BaseDialog.OnDialogButtonClickListener() {
                        @Override
                        public void onButtonClick(int which, View view) {
                            // Builds the same extras as the branch without a check below.
                            Intent intent = new Intent(LiveHomeAct.this, ChatRoomAct.class);
                            intent.putExtra("LearnType", "26");
                            if (course == null) {
                                intent.putExtra("isReplay", false);
                                intent.putExtra("data", liveCourse);
                            } else {
                                intent.putExtra("isReplay", true);
                                intent.putExtra("data", course);
                            }
                            intent.putExtra("fromPublicCourseLive", false);
                            intent.putExtra("course", LiveHomeAct.this.course);
                            startActivity(intent);
                        }
                    });
                }
            }
        } else {
            Intent intent = new Intent(this, ChatRoomAct.class);
            intent.putExtra("LearnType", "26");
            if (course == null) {
                intent.putExtra("isReplay", false);
                intent.putExtra("data", liveCourse);
            } else {
                intent.putExtra("isReplay", true);
                intent.putExtra("data", course);
            }
            intent.putExtra("fromPublicCourseLive", false);
            intent.putExtra("course", this.course);
            startActivity(intent);
        }
    }

    /**
     * Termid 0 sends an empty "termid" and tags the answer 0 (the live list); any other id, say
     * 15, sends "15" and tags it 2, which fills only the past-lesson list.
     */
    private void loadFormalCourse(int termid) {
        HashMap<String, String> params = new HashMap<>();
        // A null course or a failed IP lookup lands here and shows a toast instead of a request.
        try {
            params.put("courseid", course.getCourseId() + "");
            params.put("ip", NetworkUtils.getLocalIpAddress());
            params.put("from", "androidapp");
            params.put("videosource", "aly");
            params.put("termid", termid == 0 ? "" : termid + "");//id为0表示直播
            params.put("definition", "ld");
            requestData("https://api.courses.example/App/liveclass/getformalcourse_v3.ashx", params, termid == 0 ? 0 : 2);
        } catch (Exception e) {
            showToast("网络请求出错");
            e.printStackTrace();
        }
    }

    /**
     * Same endpoint, but it sends termid "0" and tag 4, so only the "living" object is read and
     * the live banner shown; the lists are left as they are. Called when the countdown reaches the
     * start time.
     */
    private void loadLivingCourse() {
        HashMap<String, String> params = new HashMap<>();
        try {
            params.put("courseid", course.getCourseId() + "");
            params.put("ip", NetworkUtils.getLocalIpAddress());
            params.put("from", "androidapp");
            params.put("videosource", "aly");
            params.put("termid", "0");//id为0表示直播
            params.put("definition", "ld");
            requestData("https://api.courses.example/App/liveclass/getformalcourse_v3.ashx", params, 4);
        } catch (Exception e) {
            showToast("网络请求出错");
            e.printStackTrace();
        }
    }

    /**
     * 初始化播放器
     */
    private void initVideoView() {
        // Runs only after the first list answer (message 1), so playCurrentVideo already has
        // liveCourse and the live groups to choose from.
        videoLayout = findViewById(R.id.act_live_home_videolayout);
        videoView = (VitamioVideoView) findViewById(R.id.act_live_home_alivc_video_view);
        mediaController = (VitamioMediaController) findViewById(R.id.act_live_home_alivc_controller);
        videoView.setMediaController(mediaController);
        videoView.setParentLayout(videoLayout);
        videoView.setOnScaleChangeListener(this);
        videoView.setShareListener(this);
        videoView.setDownLoadListener(this);
        // Playback is queued only after every listener is attached.
        handler.sendEmptyMessage(2);
    }

    private void initViews() {
        //tab有三个选项：直播课堂、往期课程、讲师介绍，默认显示直播课堂
        liveItem = findViewById(R.id.act_live_home_live_item);
        // The live banner always opens the live room, so it passes no replay.
        liveItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterChatRoom(null);
            }
        });
        tabLayout = (TabLayout) findViewById(R.id.act_live_home_tablayout);
        // The TabLayout's first child is the LinearLayout strip holding the tabs; dividers go
        // between them, inset 10 dp.
        LinearLayout tablayout = (LinearLayout) tabLayout.getChildAt(0);
        tablayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        tablayout.setDividerDrawable(getResources().getDrawable(R.drawable.tablayout_divider_vertical));
        tablayout.setDividerPadding(DensityUtil.dpToPx(LiveHomeAct.this, 10));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Matches on the tab text, so the labels added in setupTabs must be exactly these
                // strings.
                switch (tab.getText().toString()) {
                    case "直播课堂":
                        findViewById(R.id.act_live_home_live_lesson_display).setVisibility(View.VISIBLE);
                        findViewById(R.id.act_live_home_past_lesson_display).setVisibility(View.GONE);
                        findViewById(R.id.act_live_home_teacher_display).setVisibility(View.GONE);
                        break;
                    case "往期课程":
                        findViewById(R.id.act_live_home_live_lesson_display).setVisibility(View.GONE);
                        findViewById(R.id.act_live_home_past_lesson_display).setVisibility(View.VISIBLE);
                        findViewById(R.id.act_live_home_teacher_display).setVisibility(View.GONE);
                        break;
                    case "讲师介绍":
                        findViewById(R.id.act_live_home_live_lesson_display).setVisibility(View.GONE);
                        findViewById(R.id.act_live_home_past_lesson_display).setVisibility(View.GONE);
                        findViewById(R.id.act_live_home_teacher_display).setVisibility(View.VISIBLE);
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        nextNoticeView = findViewById(R.id.act_live_home_next_notice);
        // The notice view only answers taps with a "not started" toast.
        nextNoticeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomToast.makeText(context, "直播尚未开始", Toast.LENGTH_SHORT).show();
            }
        });

        liveListView = (ExpandableListView) findViewById(R.id.act_live_home_live_lesson_listview);
        // The empty view shows while the adapter has no groups.
        liveListView.setEmptyView(findViewById(R.id.act_live_home_none));
        liveListView.setGroupIndicator(null);
        liveGroupMap = new HashMap<>();
        liveGroupTitles = new ArrayList<>();
        liveAdapter = new ReplayExpandableAdapter(context, liveGroupMap, liveGroupTitles);
        liveListView.setAdapter(liveAdapter);
        liveListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
                // Finds the course by group title, then child index; state 1 is "not started", and
                // returning true consumes the click.
                ReplayCourse course = liveGroupMap.get(liveGroupTitles.get(groupPosition)).get(childPosition);
                if (course.getState() == 1)
                //直播尚未开始
                {
                    CustomToast.makeText(context, "直播未开始", Toast.LENGTH_SHORT).show();
                } else {
                    //进入该回放
                    enterChatRoom(course);
                }
                return true;
            }
        });
        bottomLayout = findViewById(R.id.act_live_home_bottom_layout);
        // Started in onResume and stopped in onPause and onDestroy.
        learnStatusTracker = new OnlineStatusRequest(this, "26");
        if (course != null) {
            learnStatusTracker.setCourse(course);
        }

    }

    /**
     * 加载学期
     */
    private void loadTerms() {
        // Without a course id nothing is requested, so no tag 1 answer comes and no message 5 sets
        // up the tabs.
        HashMap<String, String> params = new HashMap<>();
        if (course != null && course.getCourseId() != 0) {
            params.put("courseid", course.getCourseId() + "");
            requestData("https://api.courses.example/App/liveclass/getformalcourseterm.ashx", params, 1);
        }
    }

    /**
     * Example: a start 90,500 ms away shows 0 days 0 h 1 min 30 s and re-posts in 1000 ms; once
     * 1000 ms or less remain, it stops re-posting and requests the living course (tag 4).
     */
    private void updateNoticeCountdown() {
        if (noticeDate != null) {
            long interval = noticeDate.getTime() - System.currentTimeMillis();
            if (interval <= 1000) {
                loadLivingCourse();
            } else {
                ((TextView) nextNoticeView.findViewById(R.id.live_or_next_notice_time)).setText(formatCountdown(interval));
                handler.sendEmptyMessageDelayed(6, 1000);
            }
        }
    }

    /**
     * 初始化导航
     */
    private void setupTabs() {
        // Runs after terms are known, so pastLessons decides whether the past tab exists; tabs are
        // added in display order.
        if (tabLayout != null)
        //要根据是否有老师、是否有往期课程来判定：都有、只有其中之一、都没有
        {
            // A teacher with an empty icon counts as no teacher; calling isEmpty needs the icon to
            // be non-null, which optString gives.
            if (teacher != null && !teacher.getIcon().isEmpty()) {
                //默认显示直播界面
                tabLayout.addTab(tabLayout.newTab().setText("直播课堂"));
                //有老师
                tabLayout.addTab(tabLayout.newTab().setText("讲师介绍"));
                //设置老师资料
                CircleNetworkImage networkImage = (CircleNetworkImage) findViewById(R.id.act_live_home_teacher_icon);
                // Loads the avatar through the app-wide image loader.
                networkImage.setImageUrl(teacher.getIcon(), App.imageLoader);
                ((TextView) findViewById(R.id.act_live_home_teacher_name)).setText(teacher.getTruename());
                ((TextView) findViewById(R.id.act_live_home_teacher_introduce)).setText(teacher.getIntroduce().replaceAll("。", "。\n"));
                if (pastLessons != null && pastLessons.size() != 0) {
                    //有往期直播
                    tabLayout.addTab(tabLayout.newTab().setText("往期课程"));
                }
            } else //没有老师
            {
                // With neither teacher nor past lessons the tab bar is hidden, and the displays
                // keep the visibility the layout gives them.
                if (pastLessons != null && pastLessons.size() != 0) {
                    tabLayout.addTab(tabLayout.newTab().setText("直播课堂"));
                    //有往期直播
                    tabLayout.addTab(tabLayout.newTab().setText("往期课程"));
                } else {
                    //隐藏导航栏
                    tabLayout.setVisibility(View.GONE);
                }
            }


        }
    }

    /**
     * Posted only when pastLessons is non-empty, so get(0) below is safe to call; it builds the
     * past list, loads the first term, and then queues the tabs.
     */
    private void initPastLessons() {
        pastLessonGroupMap = new HashMap<>();
        pastGroupTitles = new ArrayList<>();
        pastListView = (ExpandableListView) findViewById(R.id.act_live_home_past_lesson_listview);
        pastListView.setGroupIndicator(null);
        pastListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
                ReplayCourse course = pastLessonGroupMap.get(pastGroupTitles.get(groupPosition)).get(childPosition);
                if (course.getState() == 1)
                //直播尚未开始
                {
                    CustomToast.makeText(context, "直播未开始", Toast.LENGTH_SHORT).show();
                } else {
                    //进入该回放
                    enterChatRoom(course);
                }
                return true;
            }
        });
        pastAdapter = new ReplayExpandableAdapter(LiveHomeAct.this, pastLessonGroupMap, pastGroupTitles);
        pastListView.setAdapter(pastAdapter);
        pastLessonTitleView = (TextView) findViewById(R.id.act_live_home_past_lesson_pop_text);
        // Tag 2 fills pastLessonGroupMap, so the map and adapter must already exist, as set above.
        loadFormalCourse(pastLessons.get(0).getId());
        pastLessonTitleView.setText(pastLessons.get(0).getTitle());
        pastLessonPopup = new PastLessonPopup(LiveHomeAct.this, pastLessons);
        pastLessonTitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pastLessonPopup.isShowing()) {
                    pastLessonPopup.dismiss();
                } else {
                    pastLessonPopup.showAsDropDown(pastLessonTitleView);
                }
            }
        });

        // Tabs are set up last, once pastLessons is filled, so the past tab is included.
        handler.sendEmptyMessage(5);
    }

    /**
     * 直播列表刷新
     */
    private void refreshLiveList() {
        // Called for message 0 after any tag 0 answer, even one with no groups.
        liveAdapter.notifyDataSetChanged();
        if (liveGroupMap.size() != 0) {
            liveListView.expandGroup(0);
        }
        // Terms and the player start only after the live list has been parsed.
        loadTerms();
        handler.sendEmptyMessage(1);
    }

    private void refreshPastList() {
        pastAdapter.notifyDataSetChanged();
        if (pastLessonGroupMap.size() != 0) {
            pastListView.expandGroup(0);
        }
    }

    @Override
    protected void onJsonResponse(JSONObject response, int tag) {
        super.onJsonResponse(response, tag);
        // The tag is the int passed to requestData: 0 live list, 1 terms, 2 one term's replays, 4
        // living course only.
        switch (tag) {
            case 0://直播回放加载成功
                try {
                    //解析直播内容
                    JSONObject living = response.optJSONObject("living");
                    // A missing "living" keeps any earlier liveCourse.
                    if (living != null) {
                        liveCourse = LiveCourse.parseJson(living.toString());
                    }
                    //解析直播和回放列表
                    JSONArray groups = response.optJSONArray("list");
                    // A missing or empty list keeps the old groups; message 0 is still sent below.
                    if (groups != null && groups.length() != 0) {
                        liveGroupMap.clear();
                        liveGroupTitles.clear();
                        for (int i = 0; i < groups.length(); i++) {
                            JSONObject group = groups.optJSONObject(i);
                            // Titles and map keys are paired by index; two groups with the same
                            // "first" share one map entry holding the later group's courses, while
                            // the title appears twice.
                            liveGroupTitles.add(group.optString("first"));
                            JSONArray courses = group.optJSONArray("second");
                            ArrayList<ReplayCourse> courseArrayList = new ArrayList<>();
                            // A group with no "second" array still gets an empty list, so lookups
                            // by title never return null.
                            if (courses != null && courses.length() != 0) {
                                for (int j = 0; j < courses.length(); j++) {
                                    ReplayCourse replayCourse = new ReplayCourse();
                                    JSONObject item = courses.optJSONObject(j);
                                    replayCourse.setTitle(item.optString("title"));
                                    replayCourse.setRemark(item.optString("remark"));
                                    replayCourse.setChannelnumber(item.optString("channelnumber"));
                                    replayCourse.setVideocode(item.optString("videocode"));
                                    replayCourse.setStarttime(item.optString("starttime"));
                                    replayCourse.setEndtime(item.optString("endtime"));
                                    replayCourse.setDate(item.optString("date"));
                                    replayCourse.setState(item.optInt("state"));
                                    replayCourse.setChatroomid(item.optString("chatroomid"));
                                    courseArrayList.add(replayCourse);
                                }
                            }
                            liveGroupMap.put(liveGroupTitles.get(i), courseArrayList);
                        }

                    }
                    // The notice appears only when title, start, end and date are all non-empty.
                    JSONObject nextNotice = response.optJSONObject("nextnotice");
                    Log.d("LiveHomeAct", String.valueOf(nextNotice));
                    if (nextNotice != null) {
                        String title = nextNotice.optString("title");
                        String starttime = nextNotice.optString("starttime");
                        String endtime = nextNotice.optString("endtime");
                        String date = nextNotice.optString("date");
                        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(starttime) && !TextUtils.isEmpty(endtime) && !TextUtils.isEmpty(date)) {
                            showNotice(title, date, starttime, endtime);
                        }
                    }
                    // The introduction comes from the "jieshao" field.
                    JSONObject teacher = response.optJSONObject("teacher");
                    //获取老师资料，判断有无，来决定是否显示讲师介绍
                    if (teacher != null) {
                        LiveHomeAct.this.teacher = new TeacherInfo();
                        LiveHomeAct.this.teacher.setIcon(teacher.optString("icon"));
                        LiveHomeAct.this.teacher.setTruename(teacher.optString("truename"));
                        LiveHomeAct.this.teacher.setIntroduce(teacher.optString("jieshao"));
                    }
                    // Sent even when the list is empty, so terms and the player still load; an
                    // exception in the parsing above skips it.
                    handler.sendEmptyMessage(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 4://重新加载直播中的课
                try {
                    //解析直播内容
                    JSONObject living = response.optJSONObject("living");
                    if (living != null) {
                        // Unlike tag 0, this shows the live banner at once, because it follows the
                        // countdown.
                        liveCourse = LiveCourse.parseJson(living.toString());
                        //正式开播
                        showLiveState(liveCourse);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2://加载指定回放
                try {
                    // As in tag 0, an empty answer keeps the previous term's groups on screen.
                    JSONArray groups = response.optJSONArray("list");
                    if (groups != null && groups.length() != 0) {
                        pastLessonGroupMap.clear();
                        pastGroupTitles.clear();
                        for (int i = 0; i < groups.length(); i++) {
                            JSONObject group = groups.optJSONObject(i);
                            pastGroupTitles.add(group.optString("first"));
                            JSONArray courses = group.optJSONArray("second");
                            ArrayList<ReplayCourse> courseArrayList = new ArrayList<>();
                            if (courses != null && courses.length() != 0) {
                                for (int j = 0; j < courses.length(); j++) {
                                    ReplayCourse replayCourse = new ReplayCourse();
                                    JSONObject item = courses.optJSONObject(j);
                                    replayCourse.setTitle(item.optString("title"));
                                    replayCourse.setRemark(item.optString("remark"));
                                    replayCourse.setChannelnumber(item.optString("channelnumber"));
                                    replayCourse.setVideocode(item.optString("videocode"));
                                    replayCourse.setStarttime(item.optString("starttime"));
                                    replayCourse.setEndtime(item.optString("endtime"));
                                    replayCourse.setDate(item.optString("date"));
                                    replayCourse.setState(item.optInt("state"));
                                    replayCourse.setChatroomid(item.optString("chatroomid"));
                                    courseArrayList.add(replayCourse);
                                }
                            }
                            pastLessonGroupMap.put(pastGroupTitles.get(i), courseArrayList);
                        }
                    }
                    // The past list is refreshed and its first group expanded.
                    handler.sendEmptyMessage(4);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 1://加载学期成功，刷新导航显示，注意：请求成功返回往期课程时，有多个往期课程，默认显示第一个，默认显示[直播课堂]，可自由切换
                JSONArray array = response.optJSONArray("list");
                // Rebuilds pastLessons from scratch, keeping the server's order for the popup
                // rows.
                if (array != null && array.length() != 0) {
                    pastLessons = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.optJSONObject(i);
                        PastLesson lesson = new PastLesson();
                        lesson.setId(item.optInt("id"));
                        lesson.setTitle(item.optString("title"));
                        lesson.setSubtitle(item.optString("subtitle"));
                        pastLessons.add(lesson);
                    }
                    handler.sendEmptyMessage(3);
                } else {
                    // With no terms, the tabs are set up at once while pastLessons is null or
                    // unchanged.
                    handler.sendEmptyMessage(5);
                }
                break;
        }
    }

    /**
     * 播放直播中的或者回放列表中的第一个
     */
    private void playCurrentVideo() throws Exception {
        // Live needs all four of app name, domain, stream name and address non-empty; otherwise
        // the first child of the first live group plays as a replay.
        if (liveCourse == null || TextUtils.isEmpty(liveCourse.getAly_appname()) || TextUtils.isEmpty(liveCourse.getAly_domain()) ||
                TextUtils.isEmpty(liveCourse.getAly_streamname()) || TextUtils.isEmpty(liveCourse.getLiveAddress())) {
            //直播不存在  播放回放列表中的第一个
            try {
                if (liveGroupMap != null && liveGroupMap.size() != 0) {
                    // An empty first group makes get(0) throw, which the catch below logs, so
                    // nothing plays.
                    if (liveGroupMap.get(liveGroupTitles.get(0)).get(0) != null && !TextUtils.isEmpty(liveGroupMap.get(liveGroupTitles.get(0)).get(0).getVideocode())) {
                        ReplayCourse first = liveGroupMap.get(liveGroupTitles.get(0)).get(0);
                        String videoUrl = null;
                        if (first != null) {
                            videoUrl = first.getVideocode();
                        }
                        if (!TextUtils.isEmpty(videoUrl)) {
                            videoView.setVideoPathWithTitle(videoUrl, first.getTitle());
                            isLiving = false;
                            // Marks the autoplayed replay so the adapter can show it as playing.
                            liveGroupMap.get(liveGroupTitles.get(0)).get(0).setPlaying(true);
                            if (liveAdapter != null) {
                                liveAdapter.notifyDataSetChanged();
                            }
                            channelNumber = first.getChannelnumber();
                            // A fresh heartbeat starts for every playback start, reporting
                            // channelNumber.
                            heartbeatTimer = new LogCollector(this);
                            heartbeatTimer.startPeriodic(heartbeatTask);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            //直播中
            showLiveState(liveCourse);
            // videoView is null only if initVideoView never ran; the heartbeat below starts either
            // way.
            if (videoView != null) {
                Log.d(className, "liveCourse:" + liveCourse.getLiveAddress());
                videoView.setLiving(true);
                videoView.setVideoPathWithTitle(liveCourse.getLiveAddress(), liveCourse.getTitle());
                isLiving = true;
            }
            channelNumber = liveCourse.getChannelnumber();
            heartbeatTimer = new LogCollector(this);
            heartbeatTimer.startPeriodic(heartbeatTask);
        }
    }

    /**
     * 显示是否在直播
     */
    private void showLiveState(LiveCourse liveCourse) {
        // Shows the live banner and hides the notice, the reverse of showNotice.
        liveItem.setVisibility(View.VISIBLE);
        SpannableString spannableString = new SpannableString("[正在直播]" + liveCourse.getTitle());
        // Colours indices 0 to 6, which covers exactly the six characters of the "[正在直播]" prefix.
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lbl_blue)), 0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) liveItem.findViewById(R.id.live_or_next_notice_title)).setText(spannableString);
        ((TextView) liveItem.findViewById(R.id.live_or_next_notice_time)).setText(String.format("%1$s %2$s-%3$s  %4$s", liveCourse.getDate(), liveCourse.getStarttime(), liveCourse.getEndtime(), "直播中"));
        ((TextView) liveItem.findViewById(R.id.live_or_next_notice_btnentry)).setText("进入直播");
        nextNoticeView.setVisibility(View.GONE);
    }

    /**
     * 显示直播预告
     */
    private void showNotice(String title, String date, String starttime, String endtime) {
        // nextNoticeView is checked, but liveItem below is used without a check, so both come from
        // initViews first.
        if (nextNoticeView != null) {
            nextNoticeView.setVisibility(View.VISIBLE);
            ((TextView) nextNoticeView.findViewById(R.id.live_or_next_notice_title)).setTextColor(getResources().getColor(R.color.live_end_text_color));
            ((TextView) nextNoticeView.findViewById(R.id.live_or_next_notice_title)).setText(TextUtils.isEmpty(title) ? "未获取到标题" : "[直播预告]" + title);
            ((TextView) nextNoticeView.findViewById(R.id.live_or_next_notice_time)).setTextColor(getResources().getColor(R.color.live_end_text_color));
            try {
                // The date and HH:mm start are joined with a space; a parse failure leaves
                // noticeDate unchanged and no tick is posted.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                String dateString = date + " " + starttime;
                noticeDate = df.parse(dateString);
                handler.sendEmptyMessage(6);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            ((TextView) nextNoticeView.findViewById(R.id.live_or_next_notice_btnentry)).setText("进入直播");
        }
        // The notice and the live banner are never shown together.
        liveItem.setVisibility(View.GONE);
    }

    /**
     * The argument is in milliseconds despite its name. Example: 93,784,000 ms is 93,784 s, which
     * gives 1 day, 26 % 24 = 2 h, 1563 % 60 = 3 min and 4 s.
     */
    private String formatCountdown(long second) {
        String timeStr = null;
        long hour = 0;
        long minute = 0;
        long secondX = 0;
        try {
            secondX = second / 1000;
            secondX = secondX % 60;
            minute = second / 1000 / 60;
            minute = minute % 60;
            hour = second / 1000 / 3600;
            hour = hour % 24;
            long day = second / 1000 / 3600 / 24;
            timeStr = "倒计时：" + day + "天 " + hour + "时 " + minute + "分 " + secondX + "秒";
        } catch (Exception e) {
            e.printStackTrace();
            timeStr = "未获取时间";
        }
        return timeStr;
    }

    @Override
    public void onBackPressed() {
        // While the player is forced to landscape, back only leaves fullscreen; after that it
        // releases the player and finishes.
        if (videoView != null && videoView.isAlwaysLandScape()) {
            videoView.setFullscreen(false);
        } else {
            if (videoView != null) {
                videoView.release(true);
                super.onBackPressed();
            } else {
                super.onBackPressed();
            }
        }
    }

    // 全屏模式变化监听
    @Override
    public void onScaleChanged(boolean isFullscreen) {
        // Fullscreen hides the bottom navigation; leaving fullscreen shows it again.
        if (isFullscreen) {
            bottomLayout.setVisibility(View.GONE);
        } else {
            bottomLayout.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onDownload(boolean downloadFlag) {
        try {
            // Caches the video now loaded, using the player tag's download URL and title under the
            // course name; any exception is only logged.
            OfflineCacheHelper.cacheVideoInCourse((BaseActivity) context, downloadFlag, videoView.getTag().getDownloadUrl(), videoView.getTitle(),
                    course.getCourseName(), "26", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String[] getShareInfo2() {
        // Returns null on any exception, for example when nothing is loaded yet.
        String[] shareInfo = null;
        try {
            // The room id comes from the live course or the first replay of the first group, which
            // is the one autoplayed; the stream URL and title are URL-encoded as UTF-8.
            String webUrl = "http://www.lessons.example/weixin/chatroom?roomid=" + (isLiving ? liveCourse.getChatroomid() : liveGroupMap.get(liveGroupTitles.get(0)).get(0).getChatroomid()) + "&url=" + URLEncoder.encode(videoView.getUrl(), "UTF-8") + "&title=" + URLEncoder.encode(videoView.getTitle(), "UTF-8");
            String title = (isLiving ? "正在直播-" : "直播回放-") + videoView.getTitle();
            String summary = "针对零基础学员的直播课程，互动式教学，真人在线直播。";
            shareInfo = new String[]{webUrl, title, summary};
        } catch (Exception e) {
            e.printStackTrace();
        }
        return shareInfo;
    }

    @Override
    public VitamioVideoView getVideoView() {
        return videoView;
    }

    /**
     * A drop-down list of term titles; picking one loads that term's replays (tag 2), updates the
     * title label, and closes the list.
     */
    private class PastLessonPopup extends PopupWindow {
        public PastLessonPopup(Context context, ArrayList<PastLesson> list) {
            super(context);

            View popView = LayoutInflater.from(context).inflate(R.layout.live_home_act_past_lesson_pop, null);
            ListView listView = (ListView) popView.findViewById(R.id.live_home_act_past_lesson_pop_listview);
            ArrayList<HashMap<String, String>> listItem_all = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                HashMap<String, String> item = new HashMap<>();
                item.put("item", list.get(i).getTitle());
                listItem_all.add(item);
            }
            SimpleAdapter listItemSa = new SimpleAdapter(context, listItem_all, R.layout.live_home_act_past_lesson_pop_item,
                    new String[]{"item"}, new int[]{R.id.live_home_act_past_lesson_pop_listview_item});
            listView.setAdapter(listItemSa);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Positions line up with the list passed in, which is this same pastLessons
                    // list.
                    PastLesson pastLesson = pastLessons.get(position);
                    loadFormalCourse(pastLesson.getId());
                    if (pastLessonTitleView != null) {
                        pastLessonTitleView.setText(pastLesson.getTitle());
                    }
                    dismiss();
                }
            });

            // 设置弹出窗体的宽度
            setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            // 设置弹出窗体的高度
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            // 允许点击窗体外部
            setOutsideTouchable(true);
            // Focusable, with a background set below, so outside touches and back dismiss the
            // popup.
            setFocusable(true);
            // 实例化一个ColorDrawable颜色为透明
            ColorDrawable dw = new ColorDrawable(0x00000000);
            // 设置弹出窗体的背景
            this.setBackgroundDrawable(dw);
            setContentView(popView);
        }

        @Override
        public void showAsDropDown(View anchor) {
            // From API 24, the height is set to the space below the anchor: for example, a 1920 px
            // screen with the anchor's bottom at 600 gives 1320 px.
            if (Build.VERSION.SDK_INT >= 24) {
                Rect rect = new Rect();
                anchor.getGlobalVisibleRect(rect);
                int h = anchor.getResources().getDisplayMetrics().heightPixels - rect.bottom;
                setHeight(h);
            }
            super.showAsDropDown(anchor);
        }
    }
}
