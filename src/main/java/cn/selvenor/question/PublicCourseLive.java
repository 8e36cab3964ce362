/*
 * Shows a public live course screen that plays the current live stream or, failing that, the first
 * replay, and lists replays and other live courses for the same category. onCreate reads the
 * intent and requests the public course data with tag 0, then binds views and loads the course
 * list. The tag 0 response fills the replay list, triggers playback through the handler, and may
 * show an upcoming-broadcast notice. That notice runs a once-per-second countdown via handler
 * message 2; when it reaches the start time, the data is fetched again with tag 3 to show the live
 * notice. Tapping a course sends a check request with tag 1, and its result decides whether
 * LiveHomeAct opens.
 */
package cn.selvenor.question;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import adapter.ReplayChannelAdapter;

import util.HttpUtil;
import util.LogCollector;
import util.NetworkUtils;
import util.OfflineCacheHelper;
import util.OnlineStatusRequest;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.domain.Course;
import cn.selvenor.domain.Exam;
import cn.selvenor.domain.LiveCourse;
import cn.selvenor.domain.PublicCourse;
import cn.selvenor.domain.ReplayCourse;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.main.LeftMenuFragment;
import cn.selvenor.view.CustomToast;
import cn.selvenor.view.MyListView;
import cn.selvenor.vitamio.BaseVideoAct;
import cn.selvenor.vitamio.VitamioMediaController;
import cn.selvenor.vitamio.VitamioVideoView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公开课
 */
public class PublicCourseLive extends BaseVideoAct implements VitamioVideoView.DownloadListener,
        VitamioVideoView.ScaleChangeListener, VitamioVideoView.ShareListener {
    /**
     * Set from the "living" object of a tag 0 or tag 3 response; null until one arrives, and it
     * stays null if the server sends no live entry.
     */
    private LiveCourse liveCourse;
    /**
     * Rebuilt from the "replay" array on each tag 0 response; it may be empty but is never null
     * after that, and index 0 is the entry played when there is no live stream.
     */
    private ArrayList<ReplayCourse> replayList;
    /**
     * Kept in the same order as the rows built in loadCourseList, so a clicked row position
     * indexes straight into this list.
     */
    private ArrayList<Course> courseList;
    /**
     * isLive records whether the last started playback was the live stream, and getShareInfo2
     * relies on it; fromHomeLive selects category-based requests built from publicCourse instead
     * of the app-wide course.
     */
    private boolean isLive, fromHomeLive;
    /**
     * 直播或回放列表
     */
    private MyListView replayListView, courseListView;
    private ReplayChannelAdapter replayAdapter;
    /**
     * 播放器相关
     */
    private VitamioVideoView videoView;
    private VitamioMediaController mediaController;
    /**
     * 视频和直播控制view
     */
    private View videoLayout, bottomLayout, liveNoticeView, nextNoticeView;
    /**
     * course is the course passed to chat rooms and used for offline caching; selectedCourse is
     * the one most recently sent to checkCourse, which the tag 1 response reads back.
     */
    private Course course, selectedCourse;
    private PublicCourse publicCourse;
    /**
     * Channel of whatever is playing; the heartbeat task skips logging while it is null or empty.
     */
    private String channelNumber;
    private LogCollector logCollector;
    /**
     * Started in onResume and stopped in onPause and onDestroy, so statistics are only reported
     * while the screen is in the foreground.
     */
    private OnlineStatusRequest playStatistics;
    /**
     * 日志任务
     */
    private TimerTask heartbeatTask = new TimerTask() {
        @Override
        public void run() {
            // Runs on the LogCollector's schedule and reads channelNumber each time, so switching
            // from replay to live changes the logged channel without rebuilding the task.
            if (!TextUtils.isEmpty(channelNumber)) {
                logCollector.logWatchLive(channelNumber, "25");
            }
        }
    };
    /**
     * Start of the upcoming broadcast, parsed in showNextNotice; while non-null, updateCountdown
     * keeps counting down to it.
     */
    private Date noticeTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_video_public_course_live);
        // Reads the extras and issues the public course request before initViews looks up any
        // view, so the response handlers depend on the views existing by the time they run.
        handleIntent(getIntent());
        initViews();
    }

    private void initViews() {
        replayListView = (MyListView) findViewById(R.id.act_video_public_course_live_listview);
        courseListView = (MyListView) findViewById(R.id.act_video_public_course_live_listview_ad);
        courseListView.setOnItemClickListener(courseClickListener);
        replayListView.setOnItemClickListener(replayClickListener);
        liveNoticeView = findViewById(R.id.act_video_public_course_live_item);
        // Opens the chat room in live mode with the current liveCourse; that field is read at
        // click time, so the room reflects the latest tag 0 or tag 3 response.
        liveNoticeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PublicCourseLive.this, ChatRoomAct.class);
                intent.putExtra("isReplay", false);
                intent.putExtra("LearnType", "25");
                intent.putExtra("data", liveCourse);
                intent.putExtra("fromPublicCourseLive", true);
                intent.putExtra("course", course);
                startActivity(intent);
            }
        });
        nextNoticeView = findViewById(R.id.act_video_public_course_next_notice);
        // The upcoming-broadcast banner only shows a toast, because there is nothing to enter
        // until the live notice replaces it.
        nextNoticeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomToast.makeText(context, "直播尚未开始", Toast.LENGTH_SHORT).show();
            }
        });
        /**
         * 视频和直播控制view
         */
        videoLayout = findViewById(R.id.act_video_public_course_live_video_layout);
        bottomLayout = findViewById(R.id.act_video_public_course_live_bottom_layout);
        videoView = (VitamioVideoView) findViewById(R.id.act_video_public_course_live_video_view);
        mediaController = (VitamioMediaController) findViewById(R.id.act_video_public_course_live_controller);
        // The controller and parent layout are attached before any playVideo call; this activity
        // also registers itself for scale, download and share callbacks.
        videoView.setMediaController(mediaController);
        videoView.setParentLayout(videoLayout);
        videoView.setOnScaleChangeListener(this);
        videoView.setDownLoadListener(this);
        videoView.setShareListener(this);
        // 播统计请求
        playStatistics = new OnlineStatusRequest(this, "25");
        // 报名考试考试列表
        loadCourseList();
    }

    /**
     * 请求考试列表
     */
    private void loadCourseList() {
        String categoryId;
        // The category comes from the home-screen public course when there is one, otherwise from
        // the exam held statically by LeftMenuFragment; with neither, no request is made and the
        // course list stays empty.
        if (fromHomeLive && publicCourse != null) {
            Exam exam=new Exam();
            exam.setId(publicCourse.getCategoryid());
            categoryId = exam.getId();
        } else if (LeftMenuFragment.exam != null && !TextUtils.isEmpty(LeftMenuFragment.exam.getId()))
            categoryId = LeftMenuFragment.exam.getId();
        else
            return;
        HashMap<String, String> params = new HashMap<>();
        params.put("categoryid", categoryId);
        HttpUtil.postString("http://api3.coursesite.example:8080/course/getlivecourselist", params, new Response.Listener<Object>() {
            @Override
            public void onResponse(Object response) {
                try {
                    // The body arrives URL-encoded, so it is decoded as UTF-8 before JSON parsing;
                    // optInt gives 0 when errcode is absent, so a missing code is treated as
                    // success.
                    JSONObject json = new JSONObject(URLDecoder.decode((String) response, "utf-8"));
                    int result = json.optInt("errcode");
                    if (result == 0) {
                        JSONArray array = json.optJSONArray("list");
                        // An empty or missing list leaves courseList and the list view untouched,
                        // keeping any earlier content.
                        if (array == null || array.length() == 0)
                            return;
                        // Each JSON entry yields both a Course and a one-key row map, so
                        // courseList and the adapter rows stay index-aligned.
                        courseList = new ArrayList<>();
                        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.optJSONObject(i);
                            Course course = new Course();
                            course.setCourseId(object.optInt("id"));
                            course.setCourseName(object.optString("title"));
                            Log.d("PublicCourseLive", object.optInt("id") + " " + object.optString("title"));
                            courseList.add(course);
                            Map item = new HashMap<String, String>();
                            item.put("name", course.getCourseName());
                            list.add(item);
                        }
                        SimpleAdapter adapter = new SimpleAdapter(context,
                                list,
                                R.layout.public_course_live_exam_item,
                                new String[]{"name"},
                                new int[]{R.id.public_course_live_exam_item_title});
                        if (courseListView != null) {
                            courseListView.setAdapter(adapter);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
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

    /**
     * course click
     */
    private AdapterView.OnItemClickListener courseClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (courseList == null || courseList.size() == 0)
                return;
            // position is used directly as the index, which relies on courseList and the adapter
            // rows having been built in the same order.
            Course course = courseList.get(position);
            checkCourse(course);
        }
    };
    /**
     * replay click
     */
    private AdapterView.OnItemClickListener replayClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(PublicCourseLive.this, ChatRoomAct.class);
            intent.putExtra("isReplay", true);
            intent.putExtra("LearnType", "25");
            // The adapter itself supplies the clicked ReplayCourse, so this does not depend on
            // replayList still matching the displayed rows.
            intent.putExtra("data", (ReplayCourse) parent.getItemAtPosition(position));
            intent.putExtra("fromPublicCourseLive", true);
            intent.putExtra("course", course);
            startActivity(intent);
            //点击后禁用列表1秒
            replayListView.setEnabled(false);
            // Disabling the list for 1000 ms keeps a quick second tap from starting a second chat
            // room activity before the first appears.
            replayListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    replayListView.setEnabled(true);
                }
            }, 1000);
        }
    };

    /**
     * 校验所选课程
     *
     * @param tempCourse 所选课程
     */
    private void checkCourse(Course tempCourse) {
        HashMap<String, String> params = new HashMap<String, String>();
        // Session and user ids come from the stored account, so a logged-in account is assumed
        // here.
        params.put("sessionid", App.getAccount(this).getSessionid());
        params.put("uid", App.getAccount(this).getUid());
        params.put("courseid", tempCourse.getCourseId() + "");
        params.put("ip", NetworkUtils.getLocalIpAddress());
        params.put("definition", "ld");
        // Stored before the request so the tag 1 branch of onJsonResponse knows which course the
        // answer refers to.
        this.selectedCourse = tempCourse;
        requestData("https://api.courseapi.example/App/checkcourse_v7.ashx", params, 1);
    }

    /**
     * Intent数据处理
     */
    private void handleIntent(Intent intent) {
        if (intent != null) {
            // When fromHomeLive is set, the incoming course is replaced by a new Course that
            // carries only the public course title as its name.
            fromHomeLive = intent.getBooleanExtra("fromHomeLive", false);
            course = (Course) intent.getSerializableExtra("course");
            if (fromHomeLive) {
                publicCourse = (PublicCourse) intent.getSerializableExtra("publicCourse");
                course = new Course();
                course.setCourseName(publicCourse.getTitle());
            }
            // Without a course extra, the app-wide course is used, the same object whose id
            // requestPublicCourse sends when not coming from home.
            if (course == null)
                course = App.getInstance().course;
            requestPublicCourse();
        }
    }

    /**
     * 公共课数据请求
     */
    private void requestPublicCourse() {
        HashMap<String, String> params = new HashMap<String, String>();
        try {
            // Three cases: coming from home with a category id sends categoryid; coming from home
            // without one shows a format error and sends nothing; any other entry sends the
            // app-wide course id.
            if (!fromHomeLive || publicCourse == null || TextUtils.isEmpty(publicCourse.getCategoryid())) {
                if (fromHomeLive) {
                    showToast("数据格式错误");
                    return;
                } else
                    params.put("courseid", App.getInstance().course.getCourseId() + "");
            } else {
                params.put("categoryid", publicCourse.getCategoryid());
            }
            params.put("ip", NetworkUtils.getLocalIpAddress());
            params.put("from", "androidapp");
            params.put("videosource", "aly");
            params.put("definition", "ld");
            // Tag 0 routes the response to the branch that loads replays, starts playback and sets
            // up the countdown.
            requestData("https://api.courseapi.example/App/liveclass/getpubliccourse_v2.1.ashx", params, 0);
        } catch (Exception e) {
            showToast("网络请求出错");
            e.printStackTrace();
        }
    }


    /**
     * 公共课数据请求,倒计时结束后重新请求公共课接口
     */
    private void requestPublicCourseAgain() {
        HashMap<String, String> params = new HashMap<String, String>();
        try {
            // Builds the same parameters as requestPublicCourse; only the tag differs.
            if (!fromHomeLive || publicCourse == null || TextUtils.isEmpty(publicCourse.getCategoryid())) {
                if (fromHomeLive) {
                    showToast("数据格式错误");
                    return;
                } else
                    params.put("courseid", App.getInstance().course.getCourseId() + "");
            } else {
                params.put("categoryid", publicCourse.getCategoryid());
            }
            params.put("ip", NetworkUtils.getLocalIpAddress());
            params.put("from", "androidapp");
            params.put("videosource", "aly");
            params.put("definition", "ld");
            // Tag 3 makes the response only refresh the live notice, without rebuilding replays or
            // restarting playback.
            requestData("https://api.courseapi.example/App/liveclass/getpubliccourse_v2.1.ashx", params, 3);
        } catch (Exception e) {
            showToast("网络请求出错");
            e.printStackTrace();
        }
    }


    @Override
    protected void onJsonResponse(JSONObject response, int tag) {
        super.onJsonResponse(response, tag);
        switch (tag) {
            case 3:
                //直播信息
                try {
                    // Reached when the countdown expires; if the server now reports a live entry,
                    // the banner switches from preview to live, but playback is not started here.
                    JSONObject jOLiving = response.optJSONObject("living");
                    if (jOLiving != null) {
                        liveCourse = LiveCourse.parseJson(jOLiving.toString());
                        showLiveNotice(liveCourse);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 0:
                try {
                    //回放信息
                    JSONObject jOLiving = response.optJSONObject("living");
                    if (jOLiving != null) {
                        liveCourse = LiveCourse.parseJson(jOLiving.toString());
                    }
                    JSONArray jArray = response.optJSONArray("replay");
                    // A missing "replay" array yields an empty list; the loop condition checks
                    // jArray for null on every pass.
                    replayList = new ArrayList<ReplayCourse>();
                    for (int i = 0; jArray != null && i < jArray.length(); i++) {
                        replayList.add(ReplayCourse.parseJson(jArray.optJSONObject(i).toString()));
                    }
                    // Playback goes through handler message 0, so setupReplayAdapter and
                    // playLiveOrReplay run in handleMessage rather than inside this callback.
                    handler.sendEmptyMessage(0);
                    //最近一场直播
                    JSONObject jONextNotice = response.optJSONObject("nextnotice");
                    if (jONextNotice != null) {
                        String title = jONextNotice.optString("title");
                        String startTime = jONextNotice.optString("starttime");
                        String endTime = jONextNotice.optString("endtime");
                        String dateTime = jONextNotice.optString("date");
                        // All four fields must be non-empty, otherwise no preview banner or
                        // countdown is shown.
                        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(startTime) && !TextUtils.isEmpty(endTime)
                                && !TextUtils.isEmpty(dateTime)) {
                            showNextNotice(title, dateTime, startTime, endTime);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                // Copies the course type from the account's matching available course, except when
                // the selected course already has the type "尊享班", which is kept.
                for (int i = 0; i < App.getAccount(context).getAvailableCourses().size(); i++) {
                    Course availbleCurse = App.getAccount(context).getAvailableCourses().get(i);
                    if (selectedCourse.getCourseId() == availbleCurse.getCourseId()) {
                        if (TextUtils.isEmpty(selectedCourse.getCourseType())) {
                            selectedCourse.setCourseType(availbleCurse.getCourseType());
                        } else if (!selectedCourse.getCourseType().equals("尊享班")) {
                            selectedCourse.setCourseType(availbleCurse.getCourseType());
                        }
                    }
                }
                // The three recognised m26 values are -1 (an expiry dialog with id 99), 2
                // (LiveHomeAct with needCheckFree) and 1 (LiveHomeAct without it); any other
                // value, including a missing one, only shows a toast.
                if (response.optString("m26").equals("-1")) {
                    showConfirmDialog(99, "您的课程已过期！", "申请重学", "取消");
                } else if (response.optString("m26").equals("2")) {
                    Intent intent = new Intent(context, LiveHomeAct.class).putExtra("needCheckFree", true).
                            putExtra("fromHomeFragment", false).putExtra("course", selectedCourse).putExtra("publicCourse", publicCourse);
                    startActivity(intent);
                } else if (response.optString("m26").equals("1")) {
                    Intent intent = new Intent(context, LiveHomeAct.class).putExtra("fromHomeFragment", false).
                            putExtra("course", selectedCourse).putExtra("publicCourse", publicCourse);
                    startActivity(intent);
                } else {
                    CustomToast.makeText(context, "该课程暂未开通此模块", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void setupReplayAdapter() {
        // A fresh adapter is built on every tag 0 response, so stale playing flags from an earlier
        // list do not carry over.
        replayAdapter = new ReplayChannelAdapter(this);
        replayAdapter.replaceCourses(replayList);
        if (replayListView != null)
            replayListView.setAdapter(replayAdapter);
    }

    /**
     * 播放直播或回放
     */
    private void playLiveOrReplay() throws Exception {
        // Live is preferred only when all four live fields are present; otherwise it falls back to
        // the first replay, and with neither nothing plays.
        if (liveCourse != null && !TextUtils.isEmpty(liveCourse.getAly_appname()) && !TextUtils.isEmpty(liveCourse.getAly_domain())
                && !TextUtils.isEmpty(liveCourse.getAly_streamname()) && !TextUtils.isEmpty(liveCourse.getLiveAddress())) {
            showLiveNotice(liveCourse);
            if (videoView != null) {
                String url = liveCourse.getLiveAddress();
                Log.d("PublicCourseLive", "liveCourse:" + url);
                videoView.setLiving(true);
                videoView.playVideo(url, liveCourse.getTitle());
                isLive = true;
                channelNumber = liveCourse.getChannelnumber();
                logCollector = new LogCollector(this);
                // Every successful start creates a new LogCollector running heartbeatTask and
                // stores it in logCollector, which onDestroy stops.
                logCollector.startPeriodic(heartbeatTask);
            }
        } else if (replayList != null && replayList.size() > 0) {
            // Only the first replay is auto-played; its playing flag is set and the adapter
            // refreshed so that row is marked.
            ReplayCourse tempReplay = replayList.get(0);
            if (!TextUtils.isEmpty(tempReplay != null ? tempReplay.getVideocode() : null)) {
                videoView.playVideo(tempReplay.getVideocode(),
                        tempReplay.getTitle());
                isLive = false;
                tempReplay.setPlaying(true);
                if (replayAdapter != null)
                    replayAdapter.notifyDataSetChanged();
                channelNumber = tempReplay.getChannelnumber();
                logCollector = new LogCollector(this);
                logCollector.startPeriodic(heartbeatTask);
            }
        }
    }

    /*
    *直播通知
    * */
    private void showLiveNotice(LiveCourse liveCourse1) {
        liveNoticeView.setVisibility(View.VISIBLE);
        SpannableString notice = new SpannableString("[正在直播]" + liveCourse1.getTitle());
        // The span covers indices 0 to 6, exactly the six characters of "[正在直播]", so only the
        // prefix is coloured.
        notice.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lbl_blue)), 0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) liveNoticeView.findViewById(R.id.live_or_next_notice_title)).
                setText(notice);
        ((TextView) liveNoticeView.findViewById(R.id.live_or_next_notice_time)).
                setText(String.format("%1$s %2$s-%3$s  %4$s", liveCourse1.getDate(),
                        liveCourse1.getStarttime(), liveCourse1.getEndtime(), "直播中"));
        ((TextView) liveNoticeView.findViewById(R.id.live_or_next_notice_btnentry)).setText("进入直播");
        // The live and preview banners are mutually exclusive: showing one hides the other.
        nextNoticeView.setVisibility(View.GONE);
    }

    /*
    *直播预告
    * */
    private void showNextNotice(String title, String date, String startTime, String endTime) {
        if (nextNoticeView != null) {
            nextNoticeView.setVisibility(View.VISIBLE);
            ((TextView) nextNoticeView.findViewById(R.id.live_or_next_notice_title)).
                    setTextColor(getResources().getColor(R.color.live_end_text_color));
            ((TextView) nextNoticeView.findViewById(R.id.live_or_next_notice_title)).
                    setText(TextUtils.isEmpty(title) ? "未获取到标题" : "[直播预告]" + title);
            ((TextView) nextNoticeView.findViewById(R.id.live_or_next_notice_time)).
                    setTextColor(getResources().getColor(R.color.live_end_text_color));
            try {
                String temp = date + " " + startTime;
                // The date and start time joined by a space must match "yyyy-MM-dd HH:mm"; on a
                // parse failure, noticeTime keeps its previous value and no countdown is started.
                noticeTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(temp);
                // Message 2 starts the countdown loop in updateCountdown.
                handler.sendEmptyMessage(2);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            ((TextView) nextNoticeView.findViewById(R.id.live_or_next_notice_btnentry)).setText("进入直播");
        }
        liveNoticeView.setVisibility(View.GONE);
    }

    /**
     * timer update
     */
    private void updateCountdown() {
        if (noticeTime != null) {
            // Remaining milliseconds until the broadcast start; it is negative when the start is
            // already past.
            long offset = noticeTime.getTime() - System.currentTimeMillis();
            // Within one second of the start, or past it, the data is refetched once and no
            // further message 2 is posted, which ends the loop.
            if (offset <= 1000)
                requestPublicCourseAgain();
            else {
                ((TextView) nextNoticeView.findViewById(R.id.live_or_next_notice_time))
                        .setText(formatCountdown(offset));
                // Each tick schedules the next one 1000 ms later; onDestroy removes any pending
                // tick.
                handler.sendEmptyMessageDelayed(2, 1000);
            }
        }
    }

    /**
     * 格式化时间差
     *
     * @param offset 毫秒
     * @return 时间差描述
     */
    private String formatCountdown(long offset) {
        String info = null;
        try {
            // Fractions of a second are truncated, so 1999 ms shows as 1 second.
            long seconds = offset / 1000;
            long second = seconds % 60;
            long minute = (seconds / 60) % 60;
            long hour = (seconds / 3600) % 24;
            // Example: 90061000 ms gives 90061 s, then second 1, minute 1501 % 60 = 1, hour 25 %
            // 24 = 1 and day 1, printed as "倒计时：1天 1时 1分 1秒".
            long day = seconds / 3600 / 24;
            StringBuilder sb = new StringBuilder();
            sb.append("倒计时：");
            sb.append(day);
            sb.append("天 ");
            sb.append(hour);
            sb.append("时 ");
            sb.append(minute);
            sb.append("分 ");
            sb.append(second);
            sb.append("秒");
            info = sb.toString();
        } catch (Exception e) {
            info = "未获取时间";
            e.printStackTrace();
        }
        return info;
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 0 comes from the tag 0 response, and message 2 comes from showNextNotice and
            // from updateCountdown rescheduling itself.
            switch (msg.what) {
                case 0:
                    try {
                        setupReplayAdapter();//设置回放adapter
                        playLiveOrReplay();//播放直播或回放
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    updateCountdown();
                    break;
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        Log.d("PublicCourseLive", "onPause");
        // The player receives 0 on pause and 1 on resume through onLifeCycle.
        if (videoView != null)
            videoView.onLifeCycle(0);
        if (playStatistics != null)
            playStatistics.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("PublicCourseLive", "onResume");
        if (videoView != null)
            videoView.onLifeCycle(1);
        if (playStatistics != null)
            playStatistics.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing all messages stops the countdown loop and any pending playback start from
        // touching views after destruction.
        handler.removeCallbacksAndMessages(null);
        if (logCollector != null)
            logCollector.stopPeriodic();
        if (playStatistics != null)
            playStatistics.stop();
    }

    @Override
    public void onBackPressed() {
        // In locked landscape, back only leaves fullscreen and keeps the activity; otherwise the
        // player is released before the activity finishes.
        if (videoView != null && videoView.isAlwaysLandScape()) {
            videoView.setFullscreen(false);
        } else if (videoView != null) {
            videoView.release(true);
            super.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onScaleChanged(boolean isFullScreen) {
        // The bottom area is hidden while fullscreen and restored when the player leaves it.
        if (isFullScreen) {
            bottomLayout.setVisibility(View.GONE);
        } else {
            bottomLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public String[] getShareInfo2() {
        try {
            // The chat room id comes from the live course or the first replay, depending on
            // isLive; any exception, such as a failed encoding, makes the method return null.
            return new String[]{
                    "http://www.coursesite.example/weixin/chatroom?roomid=" + (isLive ? liveCourse.getChatroomid() : replayList.get(0).getChatroomid()) + "&url=" + URLEncoder.encode(videoView.getUrl(), "utf-8")
                            + "&title=" + URLEncoder.encode(videoView.getTitle(), "utf-8"),
                    (isLive ? "正在直播-" : "直播回放-") + videoView.getTitle(),
                    "针对零基础学员的直播课程，互动式教学，真人在线直播。"
            };
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onDownload(boolean isLive) {
        try {
            // Passes the player's download URL, the video title and the current course name; any
            // failure is printed and nothing is cached.
            OfflineCacheHelper.cacheVideoInCourse((BaseActivity) context, isLive,
                    videoView.getTag().getDownloadUrl(), videoView.getTitle(), course.getCourseName(), "25", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public VitamioVideoView getVideoView() {
        return videoView;
    }
}
