/*
 * Wraps a Vitamio MediaPlayer in a SurfaceView and runs it with two state fields: currentState
 * holds what the player has reached, and targetState holds what the caller asked for. The player
 * callbacks reconcile the two. A path goes through setVideoPath, which decides whether a reopen is
 * needed, loads the video's saved history, and hands a Uri to openVideo. openVideo acts only once
 * a Uri and a surface both exist, so surfaceCreated may be what really opens the source. Progress
 * is written to SharedPreferences on pause, completion and release, and restored by a seek in
 * onPrepared. Note that pause() starts playback and start() pauses it; the internal callbacks rely
 * on this.
 */
package cn.selvenor.vitamio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import util.OfflineCacheHelper;
import util.StringUtils;
import util.HttpUtil;

import cn.selvenor.R;
import cn.selvenor.domain.VideoHistory;
import cn.selvenor.main.MainAct;
import cn.selvenor.view.CustomToast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import io.vov.vitamio.MediaPlayer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能描述：视频播放图层
 */
@SuppressWarnings("ALL")
public class VitamioVideoView extends SurfaceView implements VitamioMediaController.ExtraPlayer,
        VitamioMediaController.MediaPlayerControl,NetworkReceiver.NetworkStateListener,OrientationSensor.OrientationListener {
    /**
     * 标签
     */
    private final static String TAG = "VitamioVideo";
    /**
     * Used as an Activity by init for the volume stream, and cast to Activity in
     * setFullscreenOrientation, so full-screen switching needs an Activity context.
     */
    private Context context;
    /**
     * The video most recently requested; saveProgress and getRecordTimeInPreferences key the
     * history by this value with its definition flag removed.
     */
    private String url;
    /**
     * Set only after setDataSource succeeds, so it names the source the current player was opened
     * with; switchDefinitionIfNeeded compares it against url.
     */
    private String playingUrl;
    private String title;
    /**
     * Filled by fetchDefinitions in the order ld, sd, hd, so setDefinition's index 0, 1, 2 selects
     * those entries; an entry is empty where the reply lacked that key.
     */
    private ArrayList<String> definitionUrls;
    /**
     * Index last passed to setDefinition whose setVideoPath call returned true.
     */
    private int definition;//清晰度
    private Uri uri;
    private Map<String, String> headers;// uri的头信息
    private SurfaceHolder surfaceHolder = null;
    private VitamioMediaController mediaController;
    private MediaPlayer mediaPlayer = null;
    private boolean hardwareDecoder = false;//硬件解码
    private MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnPreparedListener preparedListener;
    private MediaPlayer.OnErrorListener errorListener;
    private MediaPlayer.OnSeekCompleteListener seekCompleteListener;
    private MediaPlayer.OnInfoListener infoListener;
    private MediaPlayer.OnBufferingUpdateListener bufferingUpdateListener;
    /**
     * Used only for local sources, while streams are opened with a buffer size of 0; the default
     * equals 512 × 1024.
     */
    private int bufferSize = 524288;//缓冲器大小
    /**
     * Also selects which SharedPreferences store holds the history, and turns off the definition
     * lookup.
     */
    private boolean local;//是否本地缓存的视频
    /**
     * Live sources skip progress saving and restoring and the definition lookup, and get their own
     * texts on error and completion.
     */
    private boolean living;
    /**
     * Chooses the full-screen branch of applyLayout; set by setFullscreenOrientation and by
     * setAlwaysLandScape.
     */
    private boolean alwaysLandScape;
    private View parentLayout;//父布局
    /**
     * Taken from the parent's layout params in setParentLayout and restored on leaving full
     * screen; while it is 0, applyLayout only reports an error.
     */
    private int parentLayoutHeight;//父视图高度
    public static final int STATE_ERROR = -1;//状态：发生错误
    public static final int STATE_IDLE = 0;//状态：闲置
    public static final int STATE_PREPARING = 1;//状态：正在准备数据
    public static final int STATE_PREPARED = 2;//状态：准备完毕
    public static final int STATE_PLAYING = 3;//状态：正在播放
    public static final int STATE_PAUSED = 4;//状态：暂停
    public static final int STATE_PLAYBACK_COMPLETED = 5;//状态：播放完毕
    /**
     * What the player has actually reached; onPrepared and onSeekComplete start playback only when
     * targetState, set below, is STATE_PLAYING.
     */
    private int currentState;
    /**
     * 重写状态
     */
    private static final int STATE_SUSPEND = 6;
    private static final int STATE_RESUME = 7;// 执行resume 回到pause
    private static final int STATE_SUSPEND_UNSUPPORTED = 8;
    /**
     * A seek asked for before the player could take it; applied in onPrepared when no saved
     * progress exists, or in surfaceChanged, and reset to 0 when a seek is issued or a new URI is
     * set.
     */
    private long pendingSeek;//准备去seek
    private int targetState = STATE_IDLE;
    /**
     * Set only when buffering start paused a playing player, so buffering end restarts the player
     * only in that case.
     */
    private boolean pausedForBuffering;//是否暂停去缓冲
    /**
     * -1 means unknown; the first positive duration read is kept until the view leaves playback
     * state.
     */
    private long durationCache;// 本地cache duration
    private int bufferPercentage;// 本地cache缓冲百分比
    /**
     * The mode reapplied whenever the video size, the prepare step or the full-screen state
     * changes.
     */
    private AspectRatio aspectRatioMode = AspectRatio.VIDEO_LAYOUT_ABSOLUTELY;//默认不能全屏
    /**
     * Scale in the range 0 to 1 that the full-screen layout uses for VIDEO_LAYOUT_CUSTOM in place
     * of the mode's scale; 0 leaves the fitted size unscaled.
     */
    private float customRatio = 0;//自定义比例
    private int videoWidth;
    private int videoHeight;
    /**
     * Recomputed by applyLayout from the swapped screen size in full screen, or from the screen
     * width and the parent height otherwise.
     */
    private int layoutWidth;// 显示Layout宽高，进行视频缩小，但无法放大
    private int layoutHeight;
    private float playbackSpeed = 1f;//速度
    /**
     * Screen height over width from MainAct at construction, floored at 0; for a 1080 by 1920
     * portrait screen it is about 1.78.
     */
    private float screenRatio;//横竖状态比例(竖屏必须大于1）
    /**
     * Marks a pause made by onLifeCycle event 0, so event 1 resumes only those pauses and not
     * pauses the user made.
     */
    private boolean pausedByLifecycle;
    private SharedPreferences preferences;
    /**
     * Passed to the player as 0 when it is 0, and as 1 for any other value.
     */
    private int videoChroma = 1;//视频质量
    private OrientationSensor orientationSensor;//重力感应
    private DownloadListener downloadListener;//下载监听
    /**
     * Record for the current video; loadHistory rebuilds it on every reopen and saveProgress
     * writes it.
     */
    private VideoHistory history;
    /**
     * Set by network type 1, cleared by type 0, and passed to DownloadListener.onDownload.
     */
    private boolean downloadAllowed;
    /**
     * While true, openVideo and pause() show the flow prompt instead of opening or starting; the
     * prompt click or network type 1 clears it.
     */
    private boolean waitingForUserConfirm;
    private NetworkReceiver networkReceiver;//网络状态接收广播
    private NetworkChangeListener networkChangeListener;//网络监听接口
    private ShareListener shareListener;//分享接口定义
    private ScaleChangeListener scaleChangeListener;//scale监听
    /**
     * Set only by setAlwaysLandScape; while true, orientation sensor changes are ignored.
     */
    private boolean alwaysLandScapeLocked;

    public VitamioVideoView(Context context) {
        super(context);
        init(context);
    }
    public VitamioVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    public VitamioVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    /**
     * Shared by every constructor: it registers the surface callback that drives opening and
     * releasing, puts both state fields at STATE_IDLE, and loads preferences before the network
     * receiver starts sending events.
     */
    private void init(Context context) {
        this.context = context;
        videoWidth = 0;
        videoHeight = 0;
        getHolder().setFormat(PixelFormat.RGBA_8888);
        // surfaceCallback is a field initializer, which Java runs before the constructor body, so
        // it is already set at this point.
        getHolder().addCallback(surfaceCallback);
        // API 11以前需要设置SurfaceHolder类型
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && hardwareDecoder) {
            getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        setFocusable(true);//决定传统控件是否可以获取焦点
        setFocusableInTouchMode(true);//决定控件在触摸模式下是否可以获取焦点
        requestFocus();
        currentState = STATE_IDLE;
        targetState = STATE_IDLE;
        if (context instanceof Activity) {
            ((Activity) context).setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
        // Computed once, so later changes to MainAct's screen size are not seen; applyLayout uses
        // a value above 1 to choose aspect fitting.
        screenRatio = ((float) MainAct.screenHeight / (float) MainAct.screenWidth) <= 0 ? 0 : ((float) MainAct.screenHeight / (float) MainAct.screenWidth);
        // Reads the store for local false, the default; setLocal loads it again if the view is
        // later marked local.
        loadPreferences(context);
        registerReceiver();
    }
    /**
     * Stops network callbacks once the view leaves the window; the player itself is released by
     * surfaceDestroyed.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterReceiver();
    }
    /**
     * Builds the NetworkReceiver with this view as its listener; a failure is only logged and
     * leaves networkReceiver null, so unregisterReceiver skips it.
     */
    private void registerReceiver() {
        try {
            networkReceiver = new NetworkReceiver(context, this);
            Log.d(TAG, "RegisterReceiver");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void unregisterReceiver() {
        try {
            if (networkReceiver != null) {
                networkReceiver.unregister();
                Log.d(TAG, "unRegisterReceiver");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 功能描述：加载视频信息
     *
     * @param mPath 视频地址
     */
    private void loadHistory(String mPath) {
        try {
            // Cleared first so that a failed read never leaves the previous video's record in
            // place.
            history = null;
            if (preferences != null) {
                Gson gson = new Gson();
                // The key drops the definition flag, so the ld, sd and hd URLs of one video share
                // a single record.
                String historyJson = preferences.getString(VideoHistory.deleteDefitionFlag(mPath), "");
                history = gson.fromJson(historyJson, VideoHistory.class);
            }
            if (history != null) {
                // The stored url is replaced by the path being opened, and that path is put into
                // its own definition slot.
                history.setUrl(mPath);
                setDefinitionUrl(history, mPath);
                history.setTitle(TextUtils.isEmpty(title) ? "" : title);
            } else {
                history = new VideoHistory();
                history.setUrl(mPath);
                history.setTitle(TextUtils.isEmpty(title) ? "" : title);
            }
        } catch (Exception e) {
            // The failure goes to internalErrorListener, which puts the view in STATE_ERROR.
            handleError(e, 998);
        }
    }
    /**
     * 功能描述：设置清晰度
     *
     * @param mHistory VideoHistory
     * @param mUrl     地址
     */
    private void setDefinitionUrl(VideoHistory mHistory, String mUrl) {
        // The slot comes from the URL's own flag; flags other than 0, 1 and 2 leave the history
        // unchanged.
        int flag = VideoHistory.getDefinitionFlag(mUrl);
        switch (flag) {
            case 0:
                mHistory.setLdUrl(mUrl);
                break;
            case 1:
                mHistory.setSdUrl(mUrl);
                break;
            case 2:
                mHistory.setHdUrl(mUrl);
                break;
        }
    }
    /**
     * 功能描述：apply清晰度
     */
    private void applyDefinitionUrls() {
        // Applies only when the history still belongs to the same video as url, compared with
        // flags removed, since the lookup reply arrives asynchronously and another video may be
        // open by then. Each fetched URL lands in the slot its own flag names, not the slot of its
        // list position.
        if (history != null) {
            if (!TextUtils.isEmpty(history.getUrl())) {
                if (VideoHistory.deleteDefitionFlag(history.getUrl()).equals(VideoHistory.deleteDefitionFlag(url))) {
                    if (definitionUrls != null) {
                        for (int i = 0; i < definitionUrls.size(); i++) {
                            setDefinitionUrl(history, definitionUrls.get(i));
                        }
                    }
                }
            }
        }
    }
    /**
     * 功能描述：设置视频地址
     *
     * @param mPath           视频地址
     * @param changeDefinitor true:先检查是否需要切换
     * @return 是否顺利
     */
    private boolean setVideoPath(String mPath, boolean changeDefinitor) {
        // Returns false only when switchDefinitionIfNeeded declines, because setVideoURI returns
        // true; url is overwritten before that check even then. Example: passing the URL now
        // playing returns false and leaves the player running, while changeDefinitor false, as
        // retry uses, always reopens.
        boolean complete = true;
        Log.d(TAG, mPath);
        url = mPath;
        if (changeDefinitor) {
            if (!switchDefinitionIfNeeded()) {
                complete = false;//地址为空或与正在播放的地址相同
            } else {
                // Released before loadHistory replaces history, so the old progress goes into the
                // old record.
                releaseCurrentPlayer();
                loadHistory(mPath);
                complete = setVideoURI(Uri.parse(StringUtils.encodeUrlFileName(mPath)));
            }
        } else {
            releaseCurrentPlayer();
            loadHistory(mPath);
            complete = setVideoURI(Uri.parse(StringUtils.encodeUrlFileName(mPath)));
        }
        return complete;
    }
    /**
     * Releases the current player while url still names the video it plays, so its progress is
     * stored under that video's key and history.
     */
    private void releaseCurrentPlayer() {
        String nextUrl = url;
        url = playingUrl;
        release(false);
        url = nextUrl;
    }
    public boolean setVideoPath(String mPath) {
        return setVideoPath(mPath, true);
    }
    private boolean switchDefinitionIfNeeded() {
        // Cases: an empty url gives false; no player opened yet gives true and starts the lookup;
        // url equal to playingUrl gives false; the same video in another definition gives true
        // with a toast and no lookup; a different video gives true and a lookup.
        boolean changeDefinitor = false;
        if (!TextUtils.isEmpty(url)) {
            if (!TextUtils.isEmpty(playingUrl)) {
                if (!url.equals(playingUrl)) {
                    if (TextUtils.equals(
                            VideoHistory.deleteDefitionFlag(playingUrl),
                            VideoHistory.deleteDefitionFlag(url))) {
                        CustomToast.makeText(context, "正在为您切换为" + VideoHistory.getDefinitionString(url), Toast.LENGTH_SHORT).show();
                        changeDefinitor = true;
                    } else {
                        changeDefinitor = true;
                        fetchDefinitions(url);
                    }
                }
            } else {
                changeDefinitor = true;
                fetchDefinitions(url);
            }
        }
        return changeDefinitor;
    }
    /**
     * 功能描述：获取清晰度
     *
     * @param mUrl 清晰度地址
     */
    protected void fetchDefinitions(String mUrl) {
        // No request is made for local or live sources.
        if (!local) {
            if (!isLiving()) {
                Map<String, String> params = new HashMap<>();
                // Posts the requested URL as the only form parameter; Volley delivers the reply
                // later, after the player has already been opened.
                params.put("url", mUrl);
                HttpUtil.postString("https://api.video-host.example/App/getdefinition.ashx", params, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // If decoding fails, the undecoded text is parsed as it is.
                            response = URLDecoder.decode(response, "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // optInt yields 0 when errcode is absent, so a reply without that key
                            // is also accepted.
                            if (jsonObject.optInt("errcode") == 0) {
                                if (definitionUrls == null) {
                                    definitionUrls = new ArrayList<>();
                                } else {
                                    definitionUrls.clear();
                                }
                                // optString yields an empty string for a missing key, so the list
                                // always holds three entries in ld, sd, hd order.
                                definitionUrls.add(jsonObject.optString("ld"));
                                definitionUrls.add(jsonObject.optString("sd"));
                                definitionUrls.add(jsonObject.optString("hd"));
                                applyDefinitionUrls();//修改清晰度地址
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Failures are only logged; definitionUrls keeps whatever it held before.
                        volleyError.printStackTrace();
                    }
                });
            }
        }
    }
    /**
     * 功能描述：设置视频信息
     *
     * @param path  视频地址
     * @param title 视频名称
     * @return 是否顺利
     */
    public boolean setVideoPathAndTitle(String path, @NonNull String title) {
        // title is set first because loadHistory, reached through setVideoPath, copies it into the
        // history.
        this.title = title;
        return setVideoPath(path);
    }
    // Names the player screens call setVideoPathAndTitle by.
    public boolean play(String path, String title) {
        return setVideoPathAndTitle(path, title);
    }
    public boolean playVideo(String path, String title) {
        return setVideoPathAndTitle(path, title);
    }
    public boolean setVideoPathWithTitle(String path, String title) {
        return setVideoPathAndTitle(path, title);
    }
    public boolean setVideoURI(Uri mUri) {
        Log.d(TAG, "" + mUri);
        return setVideoURI(mUri, null);
    }
    /**
     * 功能描述：设置视频地址
     *
     * @param mUri     地址
     * @param mHeaders 头部信息
     * @return 是否顺利
     */
    public boolean setVideoURI(Uri mUri, Map<String, String> mHeaders) {
        // openVideo returns at once without a surface, and surfaceCreated calls it again later, so
        // the uri and headers stored here are what that later open uses.
        uri = mUri;
        headers = mHeaders;
        // Drops any seek meant for the previous source.
        pendingSeek = 0;
        openVideo();
        requestLayout();
        invalidate();
        return true;
    }
    /**
     * 功能描述：异常处理
     *
     * @param e    Exception
     * @param type 类型
     */
    private void handleError(Exception e, int type) {
        // Reports through internalErrorListener with what 10000 and type as extra, so any caught
        // failure also switches the view to STATE_ERROR and reaches the outer listener when a
        // source is set.
        e.printStackTrace();
        internalErrorListener.onError(mediaPlayer, 10000, type);
    }
    /**
     * 功能描述：加载配置文件
     *
     * @param context Context
     */
    private void loadPreferences(Context context) {
        try {
            // The store depends on local, which is why setLocal repeats this call.
            preferences = VideoHistory.getSharedPreferences(context, local);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // 播放完成、暂停或释放时保存进度
    private void saveProgress() {
        try {
            long position = -1;
            // Nothing is saved outside playback state, for live sources, or while the duration is
            // -1; release() calls this before dropping the player, since afterwards the guard
            // fails.
            if (isInPlaybackState() && !this.isLiving() && getDuration() != -1) {
                if (currentState != STATE_PLAYBACK_COMPLETED) {
                    // -1 is kept when playback is completed or within 5000 ms of the end. Example:
                    // with duration 600000, position 300000 saves 300000, position 4000 saves 0,
                    // and position 597000 saves -1, which getRecordTimeInPreferences reads back as
                    // 0.
                    if (getCurrentPosition() + 5000 < getDuration()) {
                        position = getCurrentPosition();
                        if (position <= 5 * 1000) {
                            position = 0;
                        }
                    } else if (getCurrentPosition() + 5000 < getDuration()) {
                        position = 0;
                    }
                }
                Log.d(TAG, "" + position);
                if (preferences != null && !TextUtils.isEmpty(url) && history != null) {
                    history.setProgress(position);
                    history.setWatchTime(new Date());
                    // Uses the flag-free key, matching loadHistory, so every definition of a video
                    // updates one record.
                    preferences.edit().putString(VideoHistory.deleteDefitionFlag(url), history.toJson()).apply();
                    Log.d(TAG, history.toJson());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 获取记录的进度
     */
    private long getRecordTimeInPreferences() {
        // Reads the stored record again rather than the in-memory history; returns 0 for live
        // sources, for a missing record, or for a negative stored progress.
        long position = 0;
        if (!this.isLiving()) {
            try {
                if (preferences != null && !TextUtils.isEmpty(url) && history != null) {
                    try {
                        Gson gson = new Gson();
                        String historyJson = preferences.getString(VideoHistory.deleteDefitionFlag(url), "");
                        VideoHistory record = gson.fromJson(historyJson, VideoHistory.class);
                        if (record != null) {
                            if (record.getProgress() >= 0) {
                                position = record.getProgress();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return position;
    }
    /**
     * 继续播放
     */
    public void resumePlayback() {
        // Without a surface, a suspended player is only marked STATE_RESUME, which surfaceCreated
        // checks; a player in STATE_SUSPEND_UNSUPPORTED is reopened.
        if (surfaceHolder == null && currentState == STATE_SUSPEND) {
            targetState = STATE_RESUME;
        } else if (currentState == STATE_SUSPEND_UNSUPPORTED) {
            openVideo();
        }
    }
    /**
     * 功能描述：打开视频资源
     */
    private void openVideo() {
        // Acts only with both a Uri and a surface; otherwise the call is dropped, and
        // surfaceCreated or a later setVideoURI repeats it.
        if (uri != null && surfaceHolder != null) {
            // While confirmation is pending nothing is opened; the prompt click clears the flag
            // and calls setVideoURI again with the stored uri and headers.
            if (waitingForUserConfirm) {
                if (mediaController != null) {
                    mediaController.showFlowLayout();
                    mediaController.setFlowTextOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!MainAct.noWifiAlert) {
                                // A pendingSwitchCount of 1 makes onNetworkStateChanged skip the
                                // prompt on later type 0 events while noWifiAlert is false.
                                MainAct.pendingSwitchCount = 1;
                            }
                            waitingForUserConfirm = false;
                            setVideoURI(uri, headers);
                            mediaController.hideFlowLayout();
                        }
                    });
                }
                return;
            }
            // Sends the platform music service command broadcast asking it to pause, before this
            // player takes audio.
            Intent i = new Intent("com.android.music.musicservicecommand");
            i.putExtra("command", "pause");
            context.sendBroadcast(i);
            // 在所有之前应该完成release()
            Log.d(TAG, "initMediaPlayer");
            // Saves progress of any remaining player and keeps targetState.
            release(false);
            try {
                // Resets the cached duration and buffer percentage so that values from the
                // previous source are not reported.
                durationCache = -1;
                bufferPercentage = 0;
                mediaPlayer = new MediaPlayer(context, hardwareDecoder);
                // 监听
                mediaPlayer.setOnPreparedListener(internalPreparedListener);
                mediaPlayer.setOnVideoSizeChangedListener(internalVideoSizeListener);
                mediaPlayer.setOnCompletionListener(internalCompletionListener);
                mediaPlayer.setOnErrorListener(internalErrorListener);
                mediaPlayer.setOnBufferingUpdateListener(internalBufferingListener);
                mediaPlayer.setOnInfoListener(internalInfoListener);
                mediaPlayer.setOnSeekCompleteListener(internalSeekListener);
                //设置输入源
                Log.d(TAG, "setDataSource");
                mediaPlayer.setDataSource(context, uri, headers);
                // Updated only here, after setDataSource has succeeded; a failure keeps the
                // previous value.
                playingUrl = url;
                //设置surfaceHolder
                mediaPlayer.setDisplay(surfaceHolder);
                // Local sources use bufferSize; streams pass 0.
                if (local) {
                    mediaPlayer.setBufferSize(bufferSize);
                } else {
                    mediaPlayer.setBufferSize(0);
                }
                //设置视频质量
                mediaPlayer.setVideoChroma(videoChroma == 0 ? 0 : 1);
                //设置保持屏幕高亮
                mediaPlayer.setScreenOnWhilePlaying(true);
                //准备和播放
                mediaPlayer.prepareAsync();
                // prepareAsync returns at once and internalPreparedListener carries on later;
                // targetState PLAYING makes it start playback.
                currentState = STATE_PREPARING;
                targetState = STATE_PLAYING;
                // Bound only after the player exists, because attachMediaController does nothing
                // without one.
                attachMediaController();
                if (mediaController != null) {
                    mediaController.showInitLayout();
                    mediaController.showLoading();
                    // An empty url or uri string shows the not-loaded text, or the not-started
                    // text for live sources, over the loading view.
                    if (TextUtils.isEmpty(url) || TextUtils.isEmpty(uri.toString())) {
                        mediaController.setInitText(this.living ? "直播尚未开始" : "未加载视频源");
                    }
                }
            } catch (IllegalArgumentException ex) {
                Log.d(TAG, "" + uri);
                Log.d(TAG, ex.toString());
                // Both failures put the view in STATE_ERROR and go through the same path as player
                // errors.
                currentState = STATE_ERROR;
                targetState = STATE_ERROR;
                internalErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            } catch (IOException ex) {
                Log.d(TAG, "" + uri);
                Log.d(TAG, ex.toString());
                currentState = STATE_ERROR;
                targetState = STATE_ERROR;
                internalErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }


    /**
     * 功能描述：关联视频控制层
     */
    private void attachMediaController() {
        // Does nothing until both a player and a controller exist, so openVideo and
        // setMediaController both call it to cover either order. The controller stays disabled
        // while preparing, and onPrepared enables it.
        if (mediaPlayer != null && mediaController != null) {
            mediaController.setMediaPlayer(this);//自定义
            mediaController.setExtraPlayer(this);//自定义
            mediaController.setLiving(living);
            mediaController.setEnabled(isInPlaybackState());
            mediaController.setLocal(local);
            mediaController.hideControls();
            mediaController.dismissTransientViews();
        }
    }

    /**
     * 功能描述：释放
     *
     * @param cleartargetstate 是否清理targetstate
     */
    public void release(boolean cleartargetstate) {
        // Progress is saved first, while the player and currentState still pass saveProgress's
        // guard.
        saveProgress();
        if (mediaPlayer != null) {
            Log.d("BaseVideoViewAct", "release" + cleartargetstate + "  " + hashCode());
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = STATE_IDLE;
            // false keeps targetState so a reopen still plays; surfaceDestroyed passes true.
            if (cleartargetstate) {
                targetState = STATE_IDLE;
            }
        }
    }

    /**
     * 功能描述：禁用重力感应
     */
    private void disableOrientationSensor() {
        // Called when the surface is destroyed; a failure goes to handleError and sets
        // STATE_ERROR.
        if (orientationSensor != null) {
            Log.d(TAG, "取消重力感应");
            try {
                orientationSensor.disable();
            } catch (Exception e) {
                handleError(e, 999);
            }
        }
    }

    /**
     * 功能描述：启用重力感应
     */
    private void enableOrientationSensor() {
        // Creates the sensor on first use with this view as its listener; later calls enable the
        // same sensor again.
        if (orientationSensor != null) {
            try {
                orientationSensor.enable();
            } catch (Exception e) {
                handleError(e, 1000);
            }
        } else if (orientationSensor == null) {
            Log.d(TAG, "启用重力感应");
            orientationSensor = new OrientationSensor(context);
            orientationSensor.setOrientationListener(this);
            orientationSensor.enable();
        }
    }

    /**
     * 功能描述：设置视频状态
     *
     * @param ar 状态
     */
    private void setVideoLayoutRatio(AspectRatio ar) {
        // FULLSCREEN and CUSTOM keep scale 0, which applyLayout treats as unscaled, and CUSTOM
        // uses customRatio instead. This overload leaves aspectRatioMode as it is; setAspectRatio
        // is what stores the mode.
        float ratio = 0;
        switch (ar) {
            case VIDEO_LAYOUT_ABSOLUTELY:
                ratio = 1;
                break;
            case VIDEO_LAYOUT_SEVENTYFIVE_PERCENT:
                ratio = 0.75f;
                break;
            case VIDEO_LAYOUT_HALF_SCREEN:
                ratio = 0.5f;
                break;
        }
        applyLayout(ar, ratio);
    }

    /**
     * 功能描述：重置视频状态
     *
     * @param ratio
     */
    private void setVideoLayoutRatio(float ratio) {
        // Clamps into 0 to 1 and switches the mode to CUSTOM; for example 1.5 becomes 1 and -2
        // becomes 0.
        if (ratio <= 0) {
            ratio = 0;
        } else if (ratio > 1) {
            ratio = 1;
        }
        aspectRatioMode = AspectRatio.VIDEO_LAYOUT_CUSTOM;
        applyLayout(AspectRatio.VIDEO_LAYOUT_CUSTOM, ratio);
    }

    /**
     * 功能描述：调整视频界面
     *
     * @param ratio
     * @param scale
     */
    private void applyLayout(AspectRatio ratio, float scale) {
        // Needs a player for the aspect ratio and a nonzero parent height; otherwise it reports
        // 995 through handleError, which sets STATE_ERROR, so setAspectRatio or setRatio called
        // before a player exists ends there.
        if (mediaPlayer != null && parentLayoutHeight != 0) {
            float ar = mediaPlayer.getVideoAspectRatio();  // 视频宽高比
            // Full screen: the area is the screen with its width and height swapped.
            if (alwaysLandScape) {
                layoutWidth = MainAct.screenHeight;
                layoutHeight = MainAct.screenWidth;
                ViewGroup.LayoutParams lp = getLayoutParams();
                // FULLSCREEN mode, or a screen ratio of 1 or less, fills the whole area; otherwise
                // the video is fitted by its aspect ratio and then scaled.
                if (ratio == AspectRatio.VIDEO_LAYOUT_FULLSCREEN) {
                    lp.width = layoutWidth;
                    lp.height = layoutHeight;
                } else if (screenRatio <= 1) {
                    lp.width = layoutWidth;
                    lp.height = layoutHeight;
                } else {
                    int w = 0;
                    int h = 0;
                    // Example: a 1080 by 1920 screen gives an area of 1920 by 1080; a video with
                    // ar 2 gets w 1920 and h 960, and VIDEO_LAYOUT_SEVENTYFIVE_PERCENT turns that
                    // into 1440 by 720.
                    if (ar > 1) {//视频方向为横向
                        w = layoutWidth;
                        h = (int) (w / ar);
                    } else {//视频方向为纵向
                        h = layoutHeight;
                        w = (int) (h * ar);
                    }
                    Log.d(TAG, "setVideoLayoutRatio " + ratio);
                    if (ratio == AspectRatio.VIDEO_LAYOUT_CUSTOM) {
                        if (customRatio <= 0 || customRatio > 1) {
                            lp.width = w;
                            lp.height = h;
                        } else {
                            // CUSTOM scales by customRatio and other modes scale by scale, each
                            // only when the factor lies in (0, 1].
                            lp.width = (int) (w * customRatio);
                            lp.height = (int) (h * customRatio);
                        }
                    } else {
                        if (scale <= 0 || scale > 1) {
                            lp.width = w;
                            lp.height = h;
                        } else {
                            lp.width = (int) (w * scale);
                            lp.height = (int) (h * scale);
                        }
                    }
                }
                Log.d(TAG, "lp.width " + lp.width);
                Log.d(TAG, "lp.height " + lp.height);
                setLayoutParams(lp);
            } else {
                // Portrait: the area is the screen width by the saved parent height.
                layoutHeight = parentLayoutHeight;
                layoutWidth = MainAct.screenWidth;
                ViewGroup.LayoutParams lp = getLayoutParams();
                // On a tall screen the video is fitted by its aspect ratio, and the view matches
                // its parent if the fit overflows the area. Example: width 1080 and parent height
                // 608 give 1080 by 540 for ar 2, and 304 by 608 for ar 0.5. Other screens always
                // match the parent.
                if (screenRatio > 1) {
                    int w = 0;
                    int h = 0;
                    if (ar > 1) {//视频方向为横向
                        w = layoutWidth;
                        h = (int) (w / ar);
                    } else {//视频方向为纵向
                        h = parentLayoutHeight;
                        w = (int) (h * ar);
                    }
                    Log.d("LayoutDebug", "surfaceHeight " + h + " surfaceWidth " + w);
                    Log.d("LayoutDebug", "mSurfaceHeight " + layoutHeight + " mParentLayoutHeight" + parentLayoutHeight);
                    if (w > layoutWidth || h > parentLayoutHeight) {
                        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    } else {
                        lp.width = w;
                        lp.height = h;
                    }
                    Log.d("LayoutDebug", "1 width " + lp.width + " height " + lp.height);
                } else {
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    Log.d("LayoutDebug", "2 width " + lp.width + " height " + lp.height);
                }
                setLayoutParams(lp);
            }
            // The surface buffer stays at the video's own size; the layout params above scale it
            // on screen.
            getHolder().setFixedSize(videoWidth, videoHeight);
        } else {
            handleError(new NullPointerException("mMediaPlayer为空或父布局高为0"), 995);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize returns the parent's size for EXACTLY and AT_MOST specs and the video
        // size only for an unspecified spec, so the layout params set by applyLayout normally
        // decide the size.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    /**
     * 功能描述：设置MediaController
     *
     * @param controller VitamioMediaController
     */
    public void setMediaController(VitamioMediaController controller) {
        // The old controller's controls are hidden before the new controller is bound.
        if (mediaController != null) {
            mediaController.hideControls();
        }
        mediaController = controller;
        attachMediaController();
    }

    /**
     * 功能描述：Surface生命周期回调
     */
    SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            // A seek stored before the player was ready is applied here, once a player exists and
            // is meant to play.
            boolean isValidState = (targetState == STATE_PLAYING);
            // 是否surface改变了大小？
            if (mediaPlayer != null && isValidState && pendingSeek != 0) {
                seekTo(pendingSeek);
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Stored first because openVideo returns early without a holder.
            surfaceHolder = holder;
            // Only a suspended player marked for resume is reattached; every other case goes
            // through openVideo, which reopens the stored uri.
            if (mediaPlayer != null && currentState == STATE_SUSPEND
                    && targetState == STATE_RESUME) {
                mediaPlayer.setDisplay(surfaceHolder);
                resumePlayback();
            } else {
                openVideo();
            }
            // The sensor runs only while a surface exists.
            enableOrientationSensor();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // SurfaceHolder将要被销毁
            // 在release方法在清理之前，我们应该告诉MediaController停止
            Log.d(TAG, "surfaceDestroyed");
            // Cleared before release so that openVideo cannot open onto this surface again.
            surfaceHolder = null;
            if (mediaController != null) {
                mediaController.hideControls();
            }
            disableOrientationSensor();
            // true also resets targetState; openVideo sets STATE_PLAYING again when the surface
            // returns.
            release(true);
        }
    };

    //需要的回调接口
    public interface ShareListener {
        /**
         * getShareInfo returns this result unchanged, and returns null when no listener is set.
         */
        String[] getShareInfo2();
    }

    /**
     * 功能描述：Scale改变
     */
    public interface ScaleChangeListener {
        /**
         * Called by setFullscreenOrientation after the layout has been updated, with the requested
         * full-screen flag.
         */
        void onScaleChanged(boolean isFullscreen);
    }

    /**
     * 功能描述：下载接口
     */
    public interface DownloadListener {
        /**
         * Receives downloadAllowed, which network type 1 sets and type 0 clears.
         */
        void onDownload(boolean isAllowed);
    }

    /**
     * 功能描述：Network改变接口
     */
    public interface NetworkChangeListener {
        /**
         * Called with false for network type 0 and with true for type 1.
         */
        void onNetworkChanged(boolean connected);
    }

    /**
     * 功能描述：准备监听
     */
    MediaPlayer.OnPreparedListener internalPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            Log.d(TAG, "onPrepared");
            // PREPARED counts as playback state, so the seekTo calls below go straight to the
            // player.
            currentState = STATE_PREPARED;
            // 启用控制层
            if (mediaController != null) {
                mediaController.setEnabled(true);
            }
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();
            // The stored speed is applied to each new player, including speeds set before it
            // existed.
            mediaPlayer.setPlaybackSpeed(playbackSpeed);
            // Saved progress wins over pendingSeek. Example: a record of 120000 ms issues
            // seekTo(120000), and onSeekComplete later starts playback, so nothing is started in
            // this method.
            boolean seekToLastPosition = (targetState == STATE_PLAYING);
            boolean isSeekedToLastPosition = false;
            // 恢复进度
            if (seekToLastPosition) {
                long seekToPosition = getRecordTimeInPreferences();
                if (seekToPosition != 0) {
                    seekTo(seekToPosition);
                    isSeekedToLastPosition = true;
                } else if (pendingSeek != 0) {
                    seekTo(pendingSeek);
                    isSeekedToLastPosition = true;
                }
            }
            Log.d(TAG, String.valueOf(isSeekedToLastPosition));
            // When no seek was issued, playback starts here through pause(), only if targetState
            // is STATE_PLAYING.
            if (!isSeekedToLastPosition) {
                // A zero width or height skips the layout but still starts playback.
                if (videoWidth != 0 && videoHeight != 0) {
                    setVideoLayoutRatio(aspectRatioMode);//初始化视图
                    if (targetState == STATE_PLAYING) {
                        pause();//准备完成后开始播放
                    }
                } else if (targetState == STATE_PLAYING) {
                    pause();
                }
            } else {
                // On the seek path the layout is applied whatever size was reported.
                setVideoLayoutRatio(aspectRatioMode);//初始化视图
            }
            if (mediaController != null) {
                mediaController.dismissTransientViews();
                mediaController.hideInitLayout();
            }
            // The outer listener is told last, after state, layout and controller have been
            // updated.
            if (preparedListener != null) {
                preparedListener.onPrepared(mediaPlayer);
            }
        }
    };
    /**
     * 功能描述：视频size改变监听
     */
    MediaPlayer.OnVideoSizeChangedListener internalVideoSizeListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            Log.d(TAG, width + " " + height);
            // Reads the sizes from the player rather than from the arguments, and lays out again
            // only when both are nonzero.
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();
            if (videoWidth != 0 && videoHeight != 0) {
                setVideoLayoutRatio(aspectRatioMode);
            }
        }
    };
    /**
     * 功能描述：完成监听
     */
    private MediaPlayer.OnCompletionListener internalCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            Log.d(TAG, "onCompletion");
            // PLAYBACK_COMPLETED still counts as playback state, so saveProgress runs and stores
            // -1, and the next open of this video starts at 0.
            currentState = STATE_PLAYBACK_COMPLETED;
            targetState = STATE_PLAYBACK_COMPLETED;
            saveProgress();
            if (mediaController != null) {
                if (living) {
                    mediaController.showToast(R.drawable.vitamio_media_live, "直播已结束");
                } else {
                    // The replay prompt calls retry, which reopens the same url.
                    mediaController.showToast(R.drawable.vitamio_media_replay, "视频播放完成\n点击重新观看", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            retry();
                        }
                    });
                }
                mediaController.hideControls();
            }
            if (completionListener != null) {
                completionListener.onCompletion(mediaPlayer);
            }
        }
    };
    /**
     * 功能描述：错误监听
     */
    private MediaPlayer.OnErrorListener internalErrorListener =
            new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.d(TAG, "OnErrorListener " + what + " " + extra);
                    // Both fields become STATE_ERROR, so later prepare or seek callbacks will not
                    // start playback.
                    currentState = STATE_ERROR;
                    targetState = STATE_ERROR;
                    // With no source, only the placeholder text is shown and the outer listener is
                    // not called.
                    if (TextUtils.isEmpty(url) || uri == null || TextUtils.isEmpty(uri.toString())) {
                        if (mediaController != null) {
                            mediaController.showInitLayout();
                            mediaController.setInitText(living ? "直播尚未开始" : "未加载视频源");
                        }
                    } else {
                        if (mediaController != null) {
                            mediaController.hideControls();
                            if (living) {//直播错误
                                mediaController.showInitLayout();
                                mediaController.setInitText("老师正在赶来的路上~");
                            } else {
                                mediaController.showError(what, extra);
                            }
                        }
                        // 交给外部错误监听处理
                        if (errorListener != null) {
                            // The outer listener's return value is not used; this listener returns
                            // true in every case.
                            if (errorListener.onError(mediaPlayer, what, extra)) {
                                // we handled the error
                            }
                        }
                    }
                    return true;
                }
            };
    /**
     * 功能描述：{@link MediaPlayer.OnBufferingUpdateListener} 回调传播
     */
    private MediaPlayer.OnBufferingUpdateListener internalBufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            // Kept for getBufferPercentage, which returns 0 when there is no player.
            bufferPercentage = percent;
            if (bufferingUpdateListener != null) {
                bufferingUpdateListener.onBufferingUpdate(mp, percent);
            }
        }
    };
    /**
     * 功能描述：{@link MediaPlayer.OnInfoListener} 回调传播
     */
    private MediaPlayer.OnInfoListener internalInfoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            if (704 == what) {// 文件打开成功后初始化音轨
                long id = mediaPlayer.audioTrackInit();
                mediaPlayer.audioInitedOk(id);
            }
            switch (what) {
                case 700:
                    if (mediaController != null) {
                        // Code 700 shows the loading view after a 2000 ms delay.
                        mediaController.showLoadingDelayed(2000);
                    }
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    if (isPlaying()) {
                        // The player is paused directly, not through start(), so currentState
                        // stays STATE_PLAYING and no progress is saved.
                        mediaPlayer.pause();
                        pausedForBuffering = true;
                    }
                    if (mediaController != null) {
                        mediaController.showLoading();
                    }
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    // Restarts the player only when pausedForBuffering is set, clearing the flag
                    // first.
                    if (pausedForBuffering) {
                        pausedForBuffering = false;
                        mediaPlayer.start();
                    }
                    if (mediaController != null) {
                        mediaController.hideLoading();
                    }
                    break;
                case MediaPlayer.MEDIA_INFO_DOWNLOAD_RATE_CHANGED:
                    // extra is shown as the loading text only while the loading view is up.
                    if (mediaController != null && mediaController.isLoading()) {
                        mediaController.setLoadingText(extra);
                    }
                    break;
            }
            // Every info event also reaches the outer listener, and this listener always returns
            // true.
            if (infoListener != null) {
                infoListener.onInfo(mp, what, extra);
            }
            return true;
        }
    };
    /**
     * 功能描述：{@link MediaPlayer.OnSeekCompleteListener} 回调传播
     */
    private MediaPlayer.OnSeekCompleteListener internalSeekListener =
            new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    Log.d(TAG, "onSeekComplete");
                    // After any completed seek, a player meant to play is started through pause();
                    // with targetState PAUSED the seek leaves it paused.
                    if (targetState == STATE_PLAYING) {
                        pause();
                        if (mediaController != null) {
                            mediaController.showControlsWithTimeout();
                            mediaController.dismissTransientViews();
                        }
                    }
                    if (seekCompleteListener != null) {
                        seekCompleteListener.onSeekComplete(mp);
                    }
                }
            };

    //自定义Retry
    @Override
    public void retry() {
        // changeDefinitor false skips the same-URL check, so the current url is released and
        // reopened.
        setVideoPath(url, false);
    }
    // 屏幕方向改变监听
    @Override
    public void onOrientationChanged(int screenOrientation, OrientationSensor.Orientation orientation) {
        // Sensor changes are ignored while setAlwaysLandScape holds the view landscape or while
        // the controller is locked.
        if (alwaysLandScapeLocked) {
            return;
        }
        if (mediaController != null) {
            if (mediaController.isLocked()) {
                return;
            }
        }
        // Portrait orientations leave full screen and landscape ones enter it; reverse portrait
        // requests sensor portrait, not a fixed orientation.
        if (orientation == OrientationSensor.Orientation.PORTRAIT) {
            setFullscreenOrientation(false, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (orientation == OrientationSensor.Orientation.REVERSE_PORTRAIT) {
            setFullscreenOrientation(false, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else if (orientation == OrientationSensor.Orientation.LANDSCAPE) {
            setFullscreenOrientation(true, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (orientation == OrientationSensor.Orientation.REVERSE_LANDSCAPE) {
            setFullscreenOrientation(true, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        }
    }
    @Override
    public void setFullscreen(boolean fullscreen) {
        // Requests only fixed portrait or landscape, unlike the sensor path, which can request
        // reverse landscape.
        int orientation = fullscreen ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        try {
            setFullscreenOrientation(fullscreen, orientation);
        } catch (Exception e) {
            handleError(e, 997);
        }
    }
    public void setFullscreenOrientation(boolean fullscreen, int orientation) {
        try {
            // Without a parent layout nothing changes: 996 goes to handleError, setting
            // STATE_ERROR, and a toast is shown.
            if (parentLayout == null) {
                throw new IllegalArgumentException("视频播放器VitamioVideoView的父布局mParentLayout不允许为空");
            }
        } catch (Exception e) {
            handleError(e, 996);
            CustomToast.makeText(context, "mParentLayout为空", Toast.LENGTH_SHORT).show();
            return;
        }
        // The view's context must be an Activity here.
        Activity activity = (Activity) context;
        try {
            ViewGroup.LayoutParams p = parentLayout.getLayoutParams();
            if (fullscreen) {
                p.width = ViewGroup.LayoutParams.MATCH_PARENT;
                p.height = ViewGroup.LayoutParams.MATCH_PARENT;
                parentLayout.setLayoutParams(p);
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                activity.setRequestedOrientation(orientation);
            } else {
                p.width = ViewGroup.LayoutParams.MATCH_PARENT;
                // Leaving full screen restores the parent height saved by setParentLayout.
                p.height = parentLayoutHeight;
                parentLayout.setLayoutParams(p);
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                activity.setRequestedOrientation(orientation);
            }
        } catch (Exception e) {
            handleError(e, 997);
            return;
        }
        try {
            // Set before setVideoLayoutRatio, because applyLayout picks its branch from
            // alwaysLandScape.
            alwaysLandScape = fullscreen;
            if (mediaController != null) {
                Log.d(TAG, "onFullScreen");
                mediaController.setFullscreen2(fullscreen);
            }
            setVideoLayoutRatio(aspectRatioMode);
            if (scaleChangeListener != null) {
                scaleChangeListener.onScaleChanged(fullscreen);
            }
        } catch (Exception e) {
            handleError(e, 997);
        }
    }
    @Override
    public Bitmap getCurrentFrame() {
        try {
            // Returns null outside playback state or when the player call throws.
            if (mediaPlayer != null && isInPlaybackState()) {
                return mediaPlayer.getCurrentFrame();
            }
        } catch (Exception e) {
            handleError(e, 993);
        }
        return null;
    }
    @Override
    public void setPlayBackSpeed(float playbackSpeed) {
        try {
            // Clamped to the range 0.5 to 2; for example 3 becomes 2 and 0.3 becomes 0.5. The
            // value is stored even before preparation, and onPrepared applies it.
            if (playbackSpeed <= 0.5) {
                this.playbackSpeed = 0.5f;
            } else if (playbackSpeed >= 2) {
                this.playbackSpeed = 2;
            } else {
                this.playbackSpeed = playbackSpeed;
            }
            if (isInPlaybackState()) {
                mediaPlayer.setPlaybackSpeed(this.playbackSpeed);
            }
        } catch (Exception e) {
            handleError(e, 992);
        }
    }
    @Override
    public float getPlayBackSpeed() {
        return playbackSpeed;
    }
    @Override
    public void startDownload() {
        // Without a listener, only a not-implemented toast is shown.
        if (downloadListener != null) {
            downloadListener.onDownload(downloadAllowed);
        } else {
            CustomToast.makeText(context, "暂未实现功能", Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    public boolean isDownloadable() {
        // False for live sources and for videos that OfflineCacheHelper reports as cached under
        // the uri string.
        return !living && !OfflineCacheHelper.checkVideoCached(context, uri.toString(), false);
    }
    @Override
    public boolean setDefinition(int dfla) {
        boolean suc = false;
        // dfla indexes definitionUrls, with 0 ld, 1 sd and 2 hd; an index beyond the fetched list
        // shows a toast and returns false. definition changes only when setVideoPath reports a
        // switch.
        if (definitionUrls != null && definitionUrls.size() > dfla) {
            suc = setVideoPath(definitionUrls.get(dfla));
            if (suc) {
                this.definition = dfla;
            }
        } else {
            CustomToast.makeText(context, "无法切换清晰度", Toast.LENGTH_SHORT).show();
        }
        return suc;
    }
    @Override
    public int getDefinition() {
        return definition;
    }
    @Override
    public void setHardWareDecoder(boolean decoder) {
        if (Build.VERSION.SDK_INT > 23) {
            return;//仅在API 23及以下切换
        }
        // A change reopens the same url with changeDefinitor false, because the decoder is chosen
        // when openVideo builds the player.
        if (decoder != hardwareDecoder) {
            hardwareDecoder = decoder;
            CustomToast.makeText(context, "正在为您切换" + (hardwareDecoder ? "硬" : "软") + "解", Toast.LENGTH_SHORT).show();
            setVideoPath(url, false);
        }
    }
    @Override
    public boolean getHardWareDecoder() {
        return hardwareDecoder;
    }
    @Override
    public void setRatioModel(int ra) {
        // Codes: 0 FULLSCREEN, 1 ABSOLUTELY, 2 seventy-five percent, 3 half screen, 4 custom with
        // ratio 0; other codes are ignored, and getRatioModel maps back the same way.
        switch (ra) {
            case 0:
                setAspectRatio(AspectRatio.VIDEO_LAYOUT_FULLSCREEN);
                break;
            case 1:
                setAspectRatio(AspectRatio.VIDEO_LAYOUT_ABSOLUTELY);
                break;
            case 2:
                setAspectRatio(AspectRatio.VIDEO_LAYOUT_SEVENTYFIVE_PERCENT);
                break;
            case 3:
                setAspectRatio(AspectRatio.VIDEO_LAYOUT_HALF_SCREEN);
                break;
            case 4:
                setRatio(0);
                break;
        }
    }
    @Override
    public String[] getShareInfo() {
        if (shareListener != null) {
            return shareListener.getShareInfo2();
        }
        return null;
    }
    @Override
    public String getTitle() {
        return this.title;
    }
    @Override
    public int getRatioModel() {
        // Stays 1 for any mode the chain does not name.
        int rate = 1;
        if (aspectRatioMode == AspectRatio.VIDEO_LAYOUT_ABSOLUTELY) {
            rate = 1;
        } else if (aspectRatioMode == AspectRatio.VIDEO_LAYOUT_FULLSCREEN) {
            rate = 0;
        } else if (aspectRatioMode == AspectRatio.VIDEO_LAYOUT_SEVENTYFIVE_PERCENT) {
            rate = 2;
        } else if (aspectRatioMode == AspectRatio.VIDEO_LAYOUT_HALF_SCREEN) {
            rate = 3;
        } else if (aspectRatioMode == AspectRatio.VIDEO_LAYOUT_CUSTOM) {
            rate = 4;
        }
        return rate;
    }
    @Override
    public void onNetworkStateChanged(int type) {
        // Type 0 turns off download, shows the flow prompt and pauses; types other than 0 and 1
        // are ignored.
        if (type == 0) {
            downloadAllowed = false;
            // While noWifiAlert is false, a pendingSwitchCount of 1 left by an earlier
            // confirmation skips the prompt entirely.
            if (!MainAct.noWifiAlert) {
                if (MainAct.pendingSwitchCount == 1) {
                    return;
                }
            }
            if (mediaController != null) {
                mediaController.setFlowTextOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!MainAct.noWifiAlert) {
                            MainAct.pendingSwitchCount = 1;
                        }
                        waitingForUserConfirm = false;
                        // pause() here resumes playback after the user confirms.
                        pause();
                        mediaController.hideFlowLayout();
                    }
                });
                mediaController.showFlowLayout();
            }
            // Also blocks openVideo and pause() until the user confirms.
            waitingForUserConfirm = true;
            if (isInPlaybackState()) {
                // start() pauses a running player and saves its progress.
                start();
            }
            if (networkChangeListener != null) {
                networkChangeListener.onNetworkChanged(false);
            }
        } else if (type == 1) {
            downloadAllowed = true;
            if (mediaController != null) {
                // The prompt is hidden only in playback state, but the flag below is cleared in
                // either case.
                if (isInPlaybackState()) {
                    mediaController.hideFlowLayout();
                }
                mediaController.setFlowTextOnClickListener(null);
            }
            waitingForUserConfirm = false;
            if (networkChangeListener != null) {
                networkChangeListener.onNetworkChanged(true);
            }
        }
    }

    @Override
    public VideoHistory getTag() {
        // Overrides View.getTag with the current history, so a value stored with setTag is not
        // returned here.
        return this.history;
    }
    /**
     * 功能描述：开始播放（等待用户确认时显示流量提示）
     */
    @Override
    public void pause() {
        // While waiting for confirmation, targetState is left unchanged, so a prepared player will
        // not start on its own.
        if (waitingForUserConfirm) {
            if (mediaController != null) {
                mediaController.showFlowLayout();
                mediaController.setFlowTextOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!MainAct.noWifiAlert) {
                            MainAct.pendingSwitchCount = 1;
                        }
                        waitingForUserConfirm = false;
                        pause();
                        mediaController.hideFlowLayout();
                    }
                });
            }
            return;
        }
        // Outside playback state only targetState is set, which lets onPrepared start the player
        // once it is ready.
        if (isInPlaybackState()) {
            mediaPlayer.start();
            //  Media Controller UI设置播放中图标
            if (mediaController != null) {
                mediaController.setPlayingIcon(true);
                mediaController.dismissTransientViews();
            }
            pausedForBuffering = false;
            // Cleared so that a later lifecycle event 1 does not call this again.
            pausedByLifecycle = false;
            currentState = STATE_PLAYING;
        }
        targetState = STATE_PLAYING;
    }
    /**
     * 功能描述：暂停播放
     */
    @Override
    public void start() {
        // Only a playing player is paused and saved; targetState becomes PAUSED in every case, so
        // a later onPrepared or onSeekComplete will not start playback.
        if (isInPlaybackState() && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            //  暂停的时候保存当前进度
            saveProgress();
            // Media Controller UI设置暂停图标
            if (mediaController != null) {
                mediaController.setPlayingIcon(false);
            }
            currentState = STATE_PAUSED;
        }
        targetState = STATE_PAUSED;
    }
    /**
     * 功能描述：获取时长
     *
     * @return
     */
    @Override
    public long getDuration() {
        // The first positive duration is cached, while a 0 from the player is returned and queried
        // again next time; outside playback state the cache is reset to -1, which saveProgress
        // treats as unknown.
        if (isInPlaybackState()) {
            if (durationCache > 0) {
                return durationCache;
            }
            durationCache = mediaPlayer.getDuration();
            return durationCache;
        }
        durationCache = -1;
        return durationCache;
    }
    /**
     * 功能描述：获取当前播放时间点
     *
     * @return 时间点
     */
    @Override
    public long getCurrentPosition() {
        if (isInPlaybackState()) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }
    /**
     * 功能描述：跳转到对应时间点
     *
     * @param msec
     */
    @Override
    public void seekTo(long msec) {
        // 如果状态不合适，先记录位置，在onPrepared()中再跳转
        if (isInPlaybackState()) {
            mediaPlayer.seekTo(msec);
            // Cleared so that surfaceChanged does not repeat this seek.
            pendingSeek = 0;
        } else {
            pendingSeek = msec;
        }
    }
    @Override
    public boolean isPlaying() {
        return isInPlaybackState() && mediaPlayer.isPlaying();
    }
    /**
     * 功能描述：获取缓冲百分比
     *
     * @return
     */
    public int getBufferPercentage() {
        return mediaPlayer != null ? bufferPercentage : 0;
    }
    /**
     * 功能描述：判断是否处于播放状态
     *
     * @return
     */
    protected boolean isInPlaybackState() {
        // True when a player exists and the state is PREPARED, PLAYING, PAUSED,
        // PLAYBACK_COMPLETED, or one of the suspend and resume codes.
        return (mediaPlayer != null && currentState != STATE_ERROR
                && currentState != STATE_IDLE && currentState != STATE_PREPARING);
    }
    public void onLifeCycle(int eventType) {
        try {
            // Event 1 restarts only a pause this method made, and event 0 pauses unless the user
            // has already paused. Example: the user pauses, event 0 does nothing, and event 1
            // leaves the video paused. Exceptions set STATE_ERROR through handleError.
            if (pausedByLifecycle && eventType == 1) {//START
                pause();
                Log.d(TAG, "lifeCycleWithActivity start");
            } else if (!pausedByLifecycle && currentState != STATE_PAUSED && eventType == 0) {//PAUSE
                pausedByLifecycle = true;
                start();
                Log.d(TAG, "lifeCycleWithActivity pause");
            }
        } catch (Exception e) {
            handleError(e, 994);
        }
    }
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        preparedListener = l;
    }
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        completionListener = l;
    }
    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        errorListener = l;
    }
    public void setOnBufferingUpdateListener(
            MediaPlayer.OnBufferingUpdateListener l) {
        bufferingUpdateListener = l;
    }
    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener l) {
        seekCompleteListener = l;
    }
    public void setOnInfoListener(MediaPlayer.OnInfoListener l) {
        infoListener = l;
    }
    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }
    public void setLocal(boolean local) {
        // The store chosen here is the one loadHistory and saveProgress use from then on.
        this.local = local;
        loadPreferences(context);
        if (mediaController != null) {
            mediaController.setLocal(this.local);
        }
    }
    public String getUrl() {
        return url;
    }
    public Uri getUri() {
        return uri;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public boolean isAlwaysLandScape() {
        return alwaysLandScape;
    }
    /**
     * Also true after setAlwaysLandScape(true).
     */
    public boolean isFullscreen() {
        return isAlwaysLandScape();
    }
    public void onActivityStateChanged(int eventType) {
        onLifeCycle(eventType);
    }
    public int getVideoWidth() {
        return videoWidth;
    }
    public int getVideoHeight() {
        return videoHeight;
    }
    public AspectRatio getmAspectRatio() {
        return aspectRatioMode;
    }
    public void setAspectRatio(AspectRatio ar) {
        // Stores the mode before applying it, so later layout passes reuse it.
        this.aspectRatioMode = ar;
        setVideoLayoutRatio(ar);
    }
    public float getRatio() {
        return customRatio;
    }
    public void setRatio(float ratio) {
        // Clamped into 0 to 1 and stored before setVideoLayoutRatio, because applyLayout reads
        // customRatio rather than its argument for CUSTOM.
        if (ratio <= 0) {
            ratio = 0;
        } else if (ratio > 1) {
            ratio = 1;
        }
        this.customRatio = ratio;
        setVideoLayoutRatio(ratio);
    }
    public void setOnScaleChangeListener(ScaleChangeListener cListener) {
        this.scaleChangeListener = cListener;
    }
    public void setVideoChroma(int color) {
        videoChroma = color;
    }
    public void setParentLayout(View layout) {
        this.parentLayout = layout;
        // Its height must be nonzero before layouts can be applied, and that height is restored
        // when leaving full screen.
        if (parentLayout != null) {
            parentLayout.setBackgroundColor(getResources().getColor(android.R.color.black));
            //保存父layout中height位置
            parentLayoutHeight = layout.getLayoutParams().height;
        }
    }
    public void setLiving(boolean living) {
        // Also changes what saveProgress, fetchDefinitions and the error and completion texts do.
        this.living = living;
        if (this.mediaController != null) {
            this.mediaController.setLiving(this.living);
        }
    }
    public boolean isLiving() {
        return this.living;
    }
    public void setAlwaysLandScape(boolean alwaysLandScape) {
        this.alwaysLandScape = alwaysLandScape;
        // Also locks out sensor orientation changes; this call neither requests an orientation nor
        // lays the view out again.
        this.alwaysLandScapeLocked = alwaysLandScape;
        if (mediaController != null) {
            mediaController.setAlwaysLandScape(alwaysLandScape);
            mediaController.setFullscreen2(this.alwaysLandScape);
        }
    }
    /**
     * 功能描述：回调接口
     *
     * @param networkChangeListener
     */
    public void setNetWorkChangeListener(NetworkChangeListener networkChangeListener) {
        this.networkChangeListener = networkChangeListener;
    }
    public void setDownLoadListener(DownloadListener listener) {
        this.downloadListener = listener;
    }
    public void setShareListener(ShareListener shareListener) {
        this.shareListener = shareListener;
    }
    /*
    * 视频显示比例
    * */
    public enum AspectRatio {
        /**
         * setRatioModel and getRatioModel map codes 0 to 4 explicitly, in the same order as these
         * constants.
         */
        VIDEO_LAYOUT_FULLSCREEN,
        VIDEO_LAYOUT_ABSOLUTELY,
        VIDEO_LAYOUT_SEVENTYFIVE_PERCENT,
        VIDEO_LAYOUT_HALF_SCREEN,
        VIDEO_LAYOUT_CUSTOM,
    }
}
