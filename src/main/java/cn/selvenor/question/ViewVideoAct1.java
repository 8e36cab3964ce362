/*
 * Shows a course's video list as a chapter tree, plays the item the user picks, and adds share,
 * offline-download and history actions. onCreate calls loadChapterList, whose reply is parsed in
 * onJsonResponse into chapters, and then playSelected plays the item at chapterIndex, unitIndex
 * and subIndex. If that item has no stored video code, fetchVideoCode or fetchKpVideoCode asks for
 * one, and responseListener stores the code on the item and plays it. For LearnType "14" the tree
 * has three levels, and the leaf lists are fetched lazily through loadNodeChapters. Every
 * selection change runs clearSelection while the old indices still hold, then sets new indices and
 * calls playSelected. A periodic task reports playingVideoId, which is set only once a code
 * request succeeds or a stored code is played.
 */
package cn.selvenor.question;

import android.content.Intent;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import util.HttpUtil;
import util.LogCollector;
import util.LogUtil2;
import util.OfflineCacheHelper;
import util.OnlineStatusRequest;
import util.RemainderRequest;
import util.RequestParams2;

import adapter.UnitListAdapter;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.domain.Chapter;
import cn.selvenor.domain.Course;
import cn.selvenor.domain.Unit;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.main.LeftMenuFragment;
import cn.selvenor.main.StudyHistoryAct;
import cn.selvenor.offline.DownloadManager;
import cn.selvenor.pc.PackageListAct;
import cn.selvenor.view.BaseDialog;
import cn.selvenor.view.ChapterPopupWindow;
import cn.selvenor.view.CustomToast;
import cn.selvenor.view.TagListView;
import cn.selvenor.view.xlist.SharePopup;
import cn.selvenor.vitamio.BaseVideoAct;
import cn.selvenor.vitamio.VitamioMediaController;
import cn.selvenor.vitamio.VitamioVideoView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewVideoAct1 extends BaseVideoAct implements View.OnClickListener, DownloadManager.AddCallback,
        VitamioVideoView.DownloadListener,
        VitamioVideoView.NetworkChangeListener, VitamioVideoView.ScaleChangeListener,
        VitamioVideoView.ShareListener {
    /**
     * Tag passed to LogUtil2 when a video-code request fails in errorListener.
     */
    private static final String TAG = ViewVideoAct1.class.getSimpleName();

    private int chapterRequestCode = 10000 ;// 请求章节
    private int nodeRequestCode = 20000;// 请求节点
    private int codeRequestCode = 30000;// 请求播放码
    private int courseRequestCode = 40000;//请求类别列表

    /**
     * Selection cursors into chapters, all -1 until the first chapter list arrives and resets them
     * to 0. In a type-1 chapter unitIndex indexes getUnits(). In a type-2 chapter unitIndex
     * indexes the child nodes and subIndex indexes that node's leaf list.
     */
    private int chapterIndex = -1;// 标识显示的是哪个大类
    private int unitIndex = -1;// 标识显示的是哪个单元
    private int subIndex = -1;// 标识显示的是哪个单元的子单元
    /**
     * Node whose leaves loadNodeChapters is fetching; the node response stores the parsed list
     * under chapters[chapterIndex].children[groupIndex].
     */
    private int groupIndex = 0;//标识展开哪个节点
    /**
     * Set by playSelected when the selected node has no leaves yet, and cleared by the node
     * response, which then plays the first selection once the leaves are there.
     */
    private boolean playAfterNodeLoad;//节点加载后播放选中项

    // 视图参数
    private String intentTitle;//标题
    private String learnType;//视频类别
    private int learnTypeCode;//视频类别
    /**
     * pendingVideoId is set when a code request goes out and is moved into playingVideoId only
     * when the reply has errcode 0, so progressTask never reports an id whose code was refused.
     */
    private String playingVideoId, pendingVideoId;//正在播放的视频ID，等待播放的视频ID
    private Course course;
    private List<Chapter> chapters;// 章节数据
    private String videoTitle;// 视频标题
    private LogCollector progressReporter;// 进度上报器
    private OnlineStatusRequest playRecorder;// 播放记录器
    private RemainderRequest progressRecorder;// 播放进度记录器

    private View bottomLayout;//视频下方的操作布局
    /**
     * Holds the vid or kpid last requested or played; buildShareContent sends it as the kpid query
     * value.
     */
    private String currentVideoKey;//视频播放key
    private TextView historyButton;//播放记录
    private ImageView shareButton, downloadButton;// 分享，下载
    private SharePopup shareDialog;//分享对话框

    private String shareText, shareUrl;//分享参数
    /**
     * Updated only by onNetworkChanged, true on WiFi, and passed as the first flag to
     * OfflineCacheHelper.cacheVideo by the download button.
     */
    private boolean canDownload;// 是否允许下载

    private View videoLayout;
    private VitamioVideoView videoView;
    private VitamioMediaController mediaController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.addActivity(this);
        progressReporter = new LogCollector(context);
        setContentView(R.layout.act_video);

        intentTitle = getIntent().getStringExtra("title");//标题
        learnType = getIntent().getStringExtra("LearnType");//视频类型
        // LearnType must be a numeric string, since Integer.valueOf throws on null or non-digits
        // and onCreate would not finish.
        learnTypeCode = Integer.valueOf(learnType);
        // Each request code is offset by the type so replies route to the right branch of
        // onJsonResponse; for example LearnType "14" gives 10014, 20014, 30014 and 40014.
        chapterRequestCode += learnTypeCode;
        nodeRequestCode += learnTypeCode;
        codeRequestCode += learnTypeCode;
        courseRequestCode += learnTypeCode;

        // buildRequestParams and buildShareContent read this course's id, so App must hold a
        // course before this screen opens.
        course = App.getInstance().course;//打开视频课程详情，所必须
        chapters = new ArrayList<Chapter>();//解析章节数据的集合
        // initViews and initPlayer must run before loadChapterList, which changes the visibility
        // of unitLayout, chapterList and tagList and later feeds results into them.
        initViews();
        initPlayer();

        loadChapterList();//加载章节

        // progressTask starts reporting right away but stays silent until playingVideoId is set;
        // onDestroy stops it.
        progressReporter.startPeriodic(progressTask);//开启上报进度任务
    }

    private void initViews() {
        bottomLayout = findViewById(R.id.act_video_bottom_layout);
        //分享
        shareDialog = new SharePopup(this);

        shareButton = (ImageView) findViewById(R.id.act_video_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // buildShareContent first clears shareUrl and leaves it null when the course id,
                // type or video key is missing, so this check keeps the dialog from opening with
                // an incomplete link.
                buildShareContent();
                if (shareUrl == null) {
                    return;
                }
                shareDialog.bindShareButtons(
                        shareUrl,
                        shareText,
                        "智学堂致力于用人工智能让考试变得更简单，我在这里刷题通过了考试！");
                shareDialog.showAtAnchor(R.id.act_video_root);
            }
        });
        //下载
        downloadButton = (ImageView) findViewById(R.id.act_video_download);
        //添加下载刷新回调
        DownloadManager.getInstance().setAddCallback(this);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView != null) {
                    if (TextUtils.isEmpty(videoView.getUrl())) {
                        return;
                    }
                    // A cached URL only switches the icon to the not-downloadable state; otherwise
                    // caching starts with canDownload in the same argument slot where onDownload
                    // passes its force flag.
                    if (OfflineCacheHelper.isVideoCached(context, videoView.getUrl())) {
                        downloadButton.setImageResource(R.drawable.act_video_cant_download);
                    } else {
                        try {
                            // With no tag on the video view, an empty download URL is passed.
                            String downloadUrl = (videoView.getTag() == null ? "" : videoView.getTag().getDownloadUrl());
                            OfflineCacheHelper.cacheVideo(ViewVideoAct1.this,
                                    canDownload, downloadUrl, videoTitle, learnType, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                            CustomToast.makeText(ViewVideoAct1.this, "下载出错", Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                } else {
                    CustomToast.makeText(ViewVideoAct1.this, "未知错误", Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });
        //播放历史
        historyButton = (TextView) findViewById(R.id.act_video_history);
        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, StudyHistoryAct.class).putExtra("showVideoHistory", true));
            }
        });
        //播放记录
        playRecorder = new OnlineStatusRequest(this, learnType);
        progressRecorder = new RemainderRequest(this, learnType);

        //知识点展示
        unitPopup = new ChapterPopupWindow(this);
        // Popup pick of a top-level chapter: old flags are cleared while chapterIndex still points
        // at the old chapter, then the cursors reset to the chapter's first node and first leaf
        // before playing.
        unitPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                tagList.collapseAll();
                clearSelection();
                chapterIndex = position;
                unitIndex = 0;
                groupIndex = 0;
                subIndex = 0;
                playSelected(true);
                dismissPopup();
            }
        });
        unitTitleText = (TextView) findViewById(R.id.tvUnit_video_view);
        unitLayout = findViewById(R.id.layoutUnit_video_view);
        unitLayout.setOnClickListener(this);
        //2级目录初始化
        chapterList = (ListView) findViewById(R.id.list_video_view);
        // Second-level list click changes only unitIndex, so the current chapter and subIndex are
        // kept.
        chapterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                clearSelection();
                unitIndex = position;
                playSelected(true);
            }
        });
        unitAdapter = new UnitListAdapter(this);
        chapterList.setAdapter(unitAdapter);
        //3级目录初始化
        tagList = (TagListView) findViewById(R.id.expandLayout_video_view);
        // Only in the popup layout (type 14) with a type-2 chapter: expanding a node records it as
        // groupIndex and fetches its leaves once, while its leaf list is null or empty. The node
        // response dismisses the loading indicator.
        tagList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                if (unitLayout.getVisibility() == View.VISIBLE) {
                    Chapter chapter = chapters.get(chapterIndex);
                    if (chapter.getChapterType() == 2) {
                        groupIndex = groupPosition;
                        Chapter c = chapter.getChildlist().get(groupPosition);
                        if (c.getChildlist() == null
                                || c.getChildlist().isEmpty()) {
                            showLoading(false);

                            loadNodeChapters(chapter.getChildlist().get(groupPosition).getNodeId());
                        }
                    }
                }
            }
        });
        // Group and child positions mean different things by chapter type: in a type-1 tree groups
        // are chapters and children are units, while in a type-2 tree groups are nodes and
        // children are leaves. Returning false leaves default click handling in place.
        tagList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                clearSelection();
                if (chapters.get(chapterIndex).getChapterType() == 1) {
                    chapterIndex = groupPosition;
                    unitIndex = childPosition;
                } else {
                    unitIndex = groupPosition;
                    subIndex = childPosition;
                }
                playSelected(true);
                return false;
            }
        });
    }

    private void initPlayer() {
        videoLayout = findViewById(R.id.act_video_layout);//播放器父容器
        videoView = (VitamioVideoView) findViewById(R.id.act_video_alivc_player);//播放器
        mediaController = (VitamioMediaController) findViewById(R.id.act_video_alivc_controller);//播放器控制器

        // This activity receives the player's network, fullscreen, share and download callbacks
        // through these setters.
        videoView.setParentLayout(videoLayout);//设置播放器父容器
        videoView.setMediaController(mediaController);//播放器控制器添加
        videoView.setNetWorkChangeListener(this);//添加网络变化监听
        videoView.setOnScaleChangeListener(this);//全屏TopBar栏显示变化监听
        videoView.setShareListener(this);//分享监听
        videoView.setDownLoadListener(this);//下载监听
    }

    // 构建分享文本
    private void buildShareContent() {
        // Reset first so each early return below leaves shareUrl null, which both share paths
        // check.
        shareUrl = null;
        if (course == null || course.getCourseId() == 0) {
            showToast("内部格式错误");
            return;
        }
        if (TextUtils.isEmpty(learnType)) {
            showToast("内部格式错误");
            return;
        }
        if (TextUtils.isEmpty(currentVideoKey)) {
            showToast("内部格式错误");
            return;
        }
        String strType = (LeftMenuFragment.exam == null ? "一建学海宝" : LeftMenuFragment.exam.getTitle());
        // The title is percent-encoded through encodeQuery; the id, type and key are appended as
        // they are.
        shareUrl = "http://www.studyhub.example/h5_zb/kdjj.html?cid=" + course.getCourseId() + "&type=" + learnType + "&kpid=" + currentVideoKey + "&title=" + encodeQuery(videoTitle);
        shareText = "";
        // Only types 14, 18 and 23 get a bracketed prefix with the exam title; any other type
        // leaves shareText empty.
        if (learnType.equals("14")) {
            shareText = "[考点精讲]" + strType + "-" + videoTitle;
        } else if (learnType.equals("18")) {
            shareText = "[考前串讲]" + strType + "-" + videoTitle;
        } else if (learnType.equals("23")) {
            shareText = "[习题精讲]" + strType + "-" + videoTitle;
        }
    }

    /**
     * String.valueOf turns a null title into the text "null". URLEncoder writes spaces as '+',
     * which are rewritten to %20, so "a b&c" becomes "a%20b%26c". UTF-8 is always supported, so
     * the catch returns the raw text only in theory.
     */
    private static String encodeQuery(String value) {
        String text = String.valueOf(value);
        try {
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /**
     * Views and adapter for the chapter tree, all assigned in initViews.
     */
    private View unitLayout;// 单元布局
    private ChapterPopupWindow unitPopup;// 知识点标题
    private TextView unitTitleText;// 显示的标题
    // 2级目录章节
    private ListView chapterList;// 2级目录展示
    private UnitListAdapter unitAdapter;
    // 3级目录章节
    private TagListView tagList;// 3级目录展示

    @Override
    public void onClick(View v) {
        // The only click routed here is the unit header, which toggles the chapter popup.
        switch (v.getId()) {
            case R.id.layoutUnit_video_view:
                //如果浮窗正在显示，则关闭
                if (unitPopup.isShowing()) {
                    unitPopup.dismiss();
                } else {
                    unitPopup.showAsDropDown(v);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shared failure handler for both video-code requests: pendingVideoId stays as it was, and
     * playingVideoId keeps the previous video.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            LogUtil2.logWarn(TAG, error.getMessage());
            showToast(R.string.network_error);
            dismissLoading();
        }
    };

    /**
     * Handles replies from both video-code endpoints. A reply without errcode counts as -1 and is
     * treated like a refusal.
     */
    private Response.Listener<String> responseListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            dismissLoading();
            try {
                JSONObject result = new JSONObject(response);
                int errcode = result.has("errcode") ? result.getInt("errcode") : -1;
                if (errcode == 0) {
                    playingVideoId = pendingVideoId;
                    pendingVideoId = null;
                    String videoCode = result.optString("videocode");
                    // The code is stored on whichever item the cursors point to when the reply
                    // arrives, read as a leaf in type-2 chapters and as a unit otherwise.
                    Chapter cp = chapters.get(chapterIndex);
                    if (cp.getChapterType() == 2) {
                        // With no leaf list under the selected node, the code is not stored or
                        // played.
                        if (cp.getChildlist().get(unitIndex).getChildlist() == null) {
                            return;
                        }
                        videoTitle = cp.getChildlist().get(unitIndex).getChildlist().get(subIndex).getDesc();
                        if (videoView != null) {
                            videoView.setTitle(videoTitle);
                        }
                        // Storing the code on the item lets playSelected play it later without
                        // another request.
                        cp.getChildlist().get(unitIndex).getChildlist().get(subIndex).setVideoCode(videoCode);
                    } else {
                        videoTitle = cp.getUnits().get(unitIndex).getTitle();
                        if (videoView != null) {
                            videoView.setTitle(videoTitle);
                        }
                        cp.getUnits().get(unitIndex).setVideoCode(videoCode);
                    }
                    playVideo(videoCode);
                } else {
                    // On a refusal the selection falls back to the first item of the first
                    // chapter, which the parsers mark free, and that plays while the purchase
                    // dialog offers loadCourseList.
                    clearSelection();
                    chapterIndex = 0;
                    unitIndex = 0;
                    subIndex = 0;
                    playSelected(true);
                    showTwoButtonDialog(null, "你尚未购买此课程，是否立即购买",
                            "立即购买", new BaseDialog.OnDialogButtonClickListener() {
                                @Override
                                public void onButtonClick(int btnIndex, View btnView) {
                                    showLoading(false);
                                    loadCourseList();
                                }
                            }, "暂不购买", null);

                }
            } catch (JSONException e) {
                e.printStackTrace();
                showToast(getString(R.string.unknown_json));
            }
        }
    };

    // 播放流程
    private HashMap<String, String> buildRequestParams() {
        // Common parameters for every video request: session, user, course id and type, with a
        // fixed source and definition plus the IP fields from RequestParams2. Callers add the item
        // key.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sessionid", App.getAccount(context).getSessionid());//sessionID
        params.put("uid", App.getAccount(context).getUid());//用户ID
        params.put("courseid", String.valueOf(course.getCourseId()));//课程ID
        params.put("type", learnType);//视频类别
        params.put("videosource", "aly");
        params.put("definition", "ld");
        params.putAll(RequestParams2.buildIpParams());
        return params;
    }

    // 获取课程章节列表
    private void loadChapterList() {
        // The default layout shows the expandable tree only. Type 14 also shows the unit header
        // and uses the node endpoint, and unitLayout's visibility later serves as the type-14 test
        // in the expand listener and in the chapter reply.
        showLoading(false);
        HashMap<String, String> params = buildRequestParams();
        String url = "https://api.studyhub.example/App/video/getvideolist.ashx";//一般章节URL
        unitLayout.setVisibility(View.GONE);
        chapterList.setVisibility(View.GONE);//章节展示
        tagList.setVisibility(View.VISIBLE);

        if (TextUtils.equals(learnType, "14")) {
            unitLayout.setVisibility(View.VISIBLE);
            url = "https://api.studyhub.example/App/kpvideo/getnodelist.ashx";
        }
        // The reply is parsed by the chapterRequestCode branch of onJsonResponse.
        requestData(url, params, chapterRequestCode);
    }

    // 获取节点章节列表
    private void loadNodeChapters(String nodeid) {
        // Shows no loading indicator itself; both callers show it before calling, and the node
        // reply dismisses it.
        HashMap<String, String> params = buildRequestParams();
        params.put("nodeid", nodeid);
        requestData("https://api.studyhub.example/App/kpvideo/getkplist.ashx", params, nodeRequestCode);
    }

    // 获取视频播放码
    private void fetchVideoCode(String vid) {
        showLoading(false);
        HashMap<String, String> params = buildRequestParams();
        params.put("vid", vid);

        // Both keys are set before the request, so the share link uses this vid even if the
        // request fails, while playingVideoId changes only on success.
        this.currentVideoKey = vid;
        pendingVideoId = vid;

        HttpUtil.postString("https://api.studyhub.example/App/video/getvideocode.ashx", params, responseListener, errorListener);
    }

    // 获取讲解版视频播放码
    private void fetchKpVideoCode(String kpid) {
        showLoading(false);
        HashMap<String, String> params = buildRequestParams();
        params.put("kpid", kpid);

        // Same flow as fetchVideoCode but keyed by kpid for leaves of the type-14 node tree.
        pendingVideoId = kpid;
        currentVideoKey = kpid;
        HttpUtil.postString("https://api.studyhub.example/App/kpvideo/getvideocode.ashx", params, responseListener, errorListener);
    }

    private void loadCourseList() {
        HashMap<String, String> params = new HashMap<>();
        // With no exam selected there is no category id, so the package list opens right away
        // without a request.
        if (LeftMenuFragment.exam == null) {
            dismissLoading();
            startActivity(new Intent(this, PackageListAct.class));
            return;
        }
        params.put("categoryid", LeftMenuFragment.exam.getId());

        // Maps the video type to a course type: 14 to 8, 18 to 5 and 23 to 9. Other types send no
        // coursetype.
        String coursetype = null;
        if (TextUtils.equals(learnType, "14")) {
            coursetype = "8";
        } else if (TextUtils.equals(learnType, "18")) {
            coursetype = "5";
        } else if (TextUtils.equals(learnType, "23")) {
            coursetype = "9";
        }
        if (coursetype != null) {
            params.put("coursetype", coursetype);
        }

        requestData("https://api.studyhub.example/App/getcoursebycategory_v3.ashx", params, courseRequestCode);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes activity results to the shared handler held by BaseActivity, if one exists, so
        // flows started from this screen receive their results.
        if (BaseActivity.tencent != null) {
            BaseActivity.tencent.onActivityResult(requestCode, resultCode, data);
        }
    }

    // 解析请求结果
    @Override
    protected void onJsonResponse(JSONObject root, int requestCode) {
        super.onJsonResponse(root, requestCode);
        try {
            // Chapter list reply: the cursors reset to 0 first. Type-14 items become type-2
            // chapters and are dropped when their child count is "0". Other items become type-1
            // chapters built from "first" and "second".
            if (requestCode == chapterRequestCode) {
                if (root.has("list")) {
                    JSONArray jlist = root.getJSONArray("list");
                    int count = jlist.length();
                    chapterIndex = 0;
                    unitIndex = 0;
                    subIndex = 0;
                    for (int i = 0; i < count; i++) {
                        JSONObject json = jlist.getJSONObject(i);
                        Chapter chapter = null;
                        if (TextUtils.equals(learnType, "14")) {
                            chapter = Chapter.loadJson(json.toString());
                            chapter.setChapterType(2);
                            if (TextUtils.equals("0", chapter.getChlidcount())) {
                                chapter = null;
                            }
                        } else {
                            chapter = new Chapter();
                            chapter.setChapterType(1);
                            if (json.has("first")) {
                                chapter.setTitle(json.getString("first"));
                            }
                            if (json.has("second")) {
                                chapter.loadUnits(json.getString("second"));
                            }
                        }
                        //给第一课添加1个免费标识
                        if (i == 0 && chapter != null && !(chapter.getChapterType() == 2)) {
                            (chapter.getUnits().get(0)).setFree(true);
                        }
                        if (chapter != null) {
                            chapters.add(chapter);
                        }
                    }
                    // Only the type-14 layout shows the popup, so only it receives the chapter
                    // list.
                    if (unitLayout.getVisibility() == View.VISIBLE) {
                        unitPopup.setChapters(chapters);
                    }
                    if (!chapters.isEmpty()) {
                        // Plays chapter 0, unit 0 and sub-item 0 automatically once at least one
                        // chapter exists.
                        clearSelection();
                        playSelected(true);
                    }
                }
                // For type 14 with chapters, loading stays visible because playSelected has
                // started a node or code request, and that reply dismisses it.
                if (!(TextUtils.equals(learnType, "14")) || chapters.isEmpty()) {
                    dismissLoading();
                }
            } else if (requestCode == nodeRequestCode) {
                if (root.has("list")) {
                    // Node replies can arrive before any selection, so a subIndex of -1 becomes 0
                    // to keep later leaf lookups in range.
                    if (subIndex == -1) {
                        subIndex = 0;
                    }
                    JSONArray jlist = root.getJSONArray("list");
                    int count = jlist.length();
                    List<Chapter> temp = new ArrayList<>();
                    for (int i = 0; i < count; i++) {
                        JSONObject json = jlist.getJSONObject(i);
                        Chapter chapter = Chapter.loadJson(json.toString());
                        // Only the first leaf of the first node of the first chapter is marked
                        // free, matching the free first unit in type-1 trees.
                        if (chapterIndex == 0 && groupIndex == 0) {
                            if (i == 0) {
                                chapter.setFree(true);
                            }
                        }
                        chapter.setChapterType(3);
                        temp.add(chapter);
                    }
                    (chapters.get(chapterIndex).getChildlist().get(groupIndex)).setChildlist(temp);
                }
                // The tree is rebound and the group expanded even when the reply has no list, so
                // the open group stays visible.
                tagList.setChapters(chapters.get(chapterIndex).getChildlist());
                tagList.expandAt(groupIndex);
                // The flag is consumed once. Playback runs only when the reply has at least one
                // leaf, so playSelected never reads subIndex from an empty list.
                if (playAfterNodeLoad) {
                    playAfterNodeLoad = false;
                    if (root.has("list") && root.getJSONArray("list").length() > 0) {
                        playSelected(true);
                    }
                }
                dismissLoading();
            } else if (requestCode == codeRequestCode) {
                String videoCode = root.optString("videocode");
                playVideo(videoCode);
                dismissLoading();

            } else if (requestCode == courseRequestCode) {
                Intent intent = new Intent(this, PackageListAct.class);
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            showToast(getString(R.string.unknown_error));
        }
    }

    // 展开选中项
    private void playSelected(final boolean beFree) {
        // Marks the selected chapter, then plays its selected item. A stored video code is played
        // directly; otherwise it is requested. In type-2 chapters with no leaves yet, the node is
        // loaded first and this method runs again from the node reply.
        Chapter chapter = chapters.get(chapterIndex);
        chapter.setSelected(true);// 选中标记
        switch (chapter.getChapterType()) {
            case 1:
                unitTitleText.setText(chapter.getTitle());// 设置大类标题
                Unit unit = chapter.getUnits().get(unitIndex);
                unit.setSelected(true);// 选中标记
                // Type-1 trees show every chapter as a group, so the whole list is rebound and the
                // current chapter expanded.
                tagList.setChapters(chapters);
                tagList.expandAt(chapterIndex);

                if (TextUtils.isEmpty(unit.getVideoCode())) {
                    fetchVideoCode(unit.getVid());
                } else {
                    // No request is needed, so the key and playing id are set here instead of in
                    // responseListener.
                    currentVideoKey = playingVideoId = unit.getVid();
                    videoTitle = unit.getTitle();//视频标题
                    if (videoView != null) {
                        videoView.setTitle(videoTitle);
                    }
                    playVideo(unit.getVideoCode());
                }
                break;
            case 2:
                unitTitleText.setText(chapter.getNodeName());// 设置大类标题
                Chapter unit1 = chapter.getChildlist().get(unitIndex);
                unit1.setSelected(true);// 选中标记
                List<Chapter> subUnits = unit1.getChildlist();
                // Example: choosing chapter 2 from the popup sets unitIndex and subIndex to 0. If
                // node 0 has no leaves, playAfterNodeLoad is set and the node is fetched; the
                // reply fills the leaves and calls this again, which now finds leaf 0.
                if (subUnits != null && !subUnits.isEmpty()) {
                    Chapter unit2 = subUnits.get(subIndex);
                    unit2.setSelected(true);// 选中标记
                    tagList.setChapters(chapter.getChildlist());
                    if (TextUtils.isEmpty(unit2.getVideoCode())) {
                        fetchKpVideoCode(unit2.getKpid());
                    } else {
                        // The group is expanded here only when the code is already stored.
                        tagList.expandAt(unitIndex);//视频代码不空，展开节点
                        currentVideoKey = playingVideoId = unit2.getKpid();
                        videoTitle = unit2.getDesc();//视频标题
                        if (videoView != null) {
                            videoView.setTitle(videoTitle);
                        }
                        playVideo(unit2.getVideoCode());
                    }
                } else {
                    showLoading(false);
                    playAfterNodeLoad = true;
                    loadNodeChapters(chapter.getChildlist().get(unitIndex).getNodeId());
                }
                break;
        }
    }

    // 播放视频
    private void playVideo(String url) {
        // Sets the new source and then updates the download icon from whether this URL is already
        // in the offline cache.
        if (videoView != null) {
            videoView.setVideoPath(url);
            if (downloadButton != null) {
                if (OfflineCacheHelper.isVideoCached(context, url)) {
                    downloadButton.setImageResource(R.drawable.act_video_cant_download);
                } else {
                    downloadButton.setImageResource(R.drawable.act_video_download);
                }
            }
        }
    }

    // 清除所有选中
    private void clearSelection() {
        // Only flags under the current chapterIndex are cleared, so callers must run this before
        // changing chapterIndex. It also reads chapters[chapterIndex], so chapters must not be
        // empty.
        Chapter chapter = chapters.get(chapterIndex);
        chapter.setSelected(false);
        if (chapter.getChapterType() == 2) {
            List<Chapter> unit1s = chapter.getChildlist();
            if (unit1s != null) {
                for (Chapter unit1 : unit1s) {
                    unit1.setSelected(false);
                    List<Chapter> unit2s = unit1.getChildlist();
                    if (unit2s != null) {
                        for (Chapter unit2 : unit2s) {
                            unit2.setSelected(false);
                        }
                    }
                }
            }
        } else {
            // Type-1 chapters keep their items in getUnits() rather than in child lists.
            List<Unit> units = chapter.getUnits();
            if (units != null) {
                for (Unit unit : units) {
                    unit.setSelected(false);
                }
            }
        }
    }

    // 上传播放进度
    private TimerTask progressTask = new TimerTask() {
        // Runs on the schedule set by progressReporter and reports only after a video has actually
        // started through a successful or stored code.
        @Override
        public void run() {
            if (!TextUtils.isEmpty(playingVideoId) && !TextUtils.isEmpty(learnType)) {
                progressReporter.logWatchVod(playingVideoId, learnType);
            }
        }
    };

    // 隐藏知识点标题
    private void dismissPopup() {
        if (unitPopup != null) {
            unitPopup.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (videoView != null) {
            videoView.onLifeCycle(1);
        }
        if (playRecorder != null) {
            playRecorder.start();
        }
        if (progressRecorder != null) {
            progressRecorder.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoView != null) {
            videoView.onLifeCycle(0);
        }
        if (playRecorder != null) {
            playRecorder.stop();
        }
        if (progressRecorder != null) {
            progressRecorder.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressReporter != null) {
            progressReporter.stopPeriodic();
        }
        DownloadManager.getInstance().setAddCallback(null);
        if (playRecorder != null) {
            playRecorder.stop();
        }
        if (progressRecorder != null) {
            progressRecorder.stop();
        }
    }

    @Override
    public void onBackPressed() {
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

    @Override
    public void onNetworkChanged(boolean isWiFi) {
        canDownload = isWiFi;
    }

    @Override
    public void onAddResult(boolean success) {
        if (downloadButton != null) {
            downloadButton
                    .setImageResource(success ? R.drawable.act_video_cant_download
                            : R.drawable.act_video_download);
        }
    }

    @Override
    public VitamioVideoView getVideoView() {
        return videoView;
    }
    @Override
    public void onScaleChanged(boolean fullscreen) {
        if (fullscreen) {
            bottomLayout.setVisibility(View.GONE);
        } else {
            bottomLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDownload(boolean force) {
        OfflineCacheHelper.cacheVideo(ViewVideoAct1.this, force,
                videoView.getTag().getDownloadUrl(), videoTitle, learnType, true);
    }
    @Override
    public String[] getShareInfo2() {
        buildShareContent();
        if (shareUrl == null) {
            return null;
        }
        return new String[]{shareUrl, shareText,
                "智学堂致力于用人工智能让考试变得更简单，我在这里刷题通过了考试"};
    }
}
