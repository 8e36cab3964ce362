/*
 * Plays a live or replayed course video beside a group chat room. onCreate reads the course from
 * the intent, starts the chat-token login and queues playback through the handler as message 0.
 * Once the IM login succeeds, message 1 joins the group, loads history and starts a viewer-count
 * refresh that repeats every 60 seconds and posts message 2 to update the label. Incoming messages
 * arrive through onNewMessages and outgoing ones through sendText, and both feed the shared
 * ChatMessageAdapter. The replay flag, set once in parseIntent, decides whether replayCourse or
 * liveCourse supplies the chat room ID, channel number, address and title.
 */
package cn.selvenor.question;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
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

import adapter.ChatMessageAdapter;

import emoji.EmojiSpan;
import emoji.EmojiTable;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.domain.Course;
import cn.selvenor.domain.LiveCourse;
import cn.selvenor.domain.ReplayCourse;
import cn.selvenor.emojiUtil.EmojiGrid;
import cn.selvenor.emojiUtil.EmojiPanel;
import cn.selvenor.emojiUtil.EmojiconEditText;
import cn.selvenor.emojiUtil.EmojiconTextView;
import cn.selvenor.emojiUtil.EmojiconsFragment;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.main.TextEditAct;
import cn.selvenor.offline.DownloadManager;
import cn.selvenor.view.BaseDialog;
import cn.selvenor.view.CustomToast;
import cn.selvenor.view.xlist.SharePopup;
import cn.selvenor.vitamio.BaseVideoAct;
import cn.selvenor.vitamio.VitamioMediaController;
import cn.selvenor.vitamio.VitamioVideoView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tencent.TIMCallBack;
import com.tencent.TIMConversation;
import com.tencent.TIMConversationType;
import com.tencent.TIMFriendshipManager;
import com.tencent.TIMGroupManager;
import com.tencent.TIMManager;
import com.tencent.TIMMessage;
import com.tencent.TIMMessageListener;
import com.tencent.TIMTextElem;
import com.tencent.TIMUser;
import com.tencent.TIMValueCallBack;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the video view, download, emoji and IM listener interfaces so those components call
 * back into this activity. initVideoView registers the video view listeners on this instance,
 * initChatViews registers the download callback, and joinChatRoom registers the message listener.
 */
public class ChatRoomAct extends BaseVideoAct implements
        EmojiconsFragment.OnEmojiconBackspaceClickedListener, EmojiGrid.OnEmojiconClickedListener,
        DownloadManager.AddCallback, VitamioVideoView.DownloadListener, VitamioVideoView.NetworkChangeListener, VitamioVideoView.ScaleChangeListener, VitamioVideoView.ShareListener,
        TIMMessageListener {

    /**
     * Reply bar that onScaleChanged hides in fullscreen. It stays null until initChatViews runs,
     * which is why onScaleChanged checks it for null.
     */
    private View replyLayout;

    /**
     * Assigned only in joinChatRoom, so handler message 2 checks for null before it writes the
     * viewer count.
     */
    private TextView onlineCountView;

    // 当前聊天室群组 ID
    private String chatRoomId;

    /**
     * Last viewer count parsed from the watch-count response. It is written on the response
     * callback and shown by handler message 2, e.g. 37 becomes "37人在学".
     */
    private long watchCount;
    // 频道号
    private String channelNumber;
    /**
     * Created in startPlayback only when there is a playable course. It runs watchTask
     * periodically, and onDestroy stops it.
     */
    private LogCollector watchPoller;

    // 分享弹出窗口
    private SharePopup sharePopup;
    /**
     * The download icon shows whether the replay video is already cached: the cant_download image
     * when it is cached or when the course is live.
     */
    private ImageView shareButton, downloadButton;

    /**
     * Looked up by layout ID in initChatViews. Emoji input and backspace are ignored while it is
     * null.
     */
    private EmojiconsFragment emojiFragment;

    // 空列表
    private EmojiconTextView emptyView;
    /**
     * Switches the input area between the soft keyboard and the emoji panel. onBackPressed asks it
     * first, so an open panel takes the back press.
     */
    private EmojiPanel emojiPopup;
    /**
     * Preferences file "RECENT_EMOJI". Its useSystemDefault flag sets the initial emoji rendering
     * of the adapter and the input field.
     */
    private SharedPreferences recentEmojiPrefs;
    /**
     * Holds the latest isFree value reported by onNetworkChanged and starts false. The download
     * button passes it as the second argument of cacheVideoInCourse.
     */
    private boolean useSystemDefault;

    private ListView messageList;
    private EmojiconEditText inputEdit;
    private ImageView sendButton;
    private ImageView emojiButton;
    /**
     * Created in joinChatRoom, so it is null until the IM login has succeeded. Most callers guard
     * against that.
     */
    private ChatMessageAdapter messageAdapter;

    /**
     * Never null after parseIntent: when the intent carries no course, a default one named "聊天室"
     * is created.
     */
    private Course course;
    private LiveCourse liveCourse;
    private ReplayCourse replayCourse;
    /**
     * Read from the "LearnType" extra. watchTask skips logging while it is empty, and onResume
     * starts studyTracker only when it equals "26".
     */
    private String learnType;

    /**
     * Built only when the activity was not opened from a public course, and also left null if
     * parseIntent returned early on an empty address.
     */
    private RemainderRequest studyTracker;
    /**
     * Built for every course with a playable address and left null otherwise. It is started in
     * onResume and stopped in onPause and onDestroy.
     */
    private OnlineStatusRequest lessonRecorder;

    /**
     * Cached by getChatConversation so every send and history load reuses the same group
     * conversation.
     */
    private TIMConversation conversation;

    // 是否回放
    private boolean replay;
    // 是否来自公开课
    private boolean fromPublicCourse;

    private VitamioVideoView videoView;
    private VitamioMediaController mediaController;
    private View videoLayout, bottomLayout;

    /**
     * Periodic body run by watchPoller. It logs a watch only when both the channel number and
     * learnType are non-empty, so a course without a channel number produces no calls.
     */
    private TimerTask watchTask = new TimerTask() {
        @Override
        public void run() {
            if (!TextUtils.isEmpty(channelNumber) && !TextUtils.isEmpty(learnType)) {
                watchPoller.logWatchLive(channelNumber, learnType);
            }
        }
    };

    /**
     * Handler created on the thread that builds the activity, so its cases run on the UI thread.
     * What 0 starts playback (sent by initVideoView), 1 joins the chat (sent after IM login), and
     * 2 refreshes the viewer label (sent by the watch-count response).
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    startPlayback();
                    break;
                case 1:
                    joinChatRoom();
                    break;
                case 2:
                    if (onlineCountView != null) {
                        onlineCountView.setText(watchCount + "人在学");
                    }
                    break;
            }
        }

    };
    /**
     * Selects the last list row. Callers remove any pending copy before posting it with a 150 ms
     * delay, so a burst of messages leads to one scroll after the list has laid out the new rows.
     */
    private Runnable scrollToBottom = new Runnable() {
        @Override
        public void run() {
            messageList.setSelection(messageList.getCount() - 1);
        }
    };
    /**
     * Calls refreshWatchCount, which reposts this runnable after 60 seconds. Together they form a
     * loop that only onDestroy cancels.
     */
    private Runnable refreshWatchRunnable = new Runnable() {
        @Override
        public void run() {
            refreshWatchCount();
        }
    };

    /**
     * Starts the player on the replay video code or the live address, records the channel number
     * for watchTask, and begins periodic watch logging. A replay without a video code, or a
     * missing course, starts neither playback nor logging.
     */
    private void startPlayback() {
        if (videoView != null) {
            if (replay) {
                if (replayCourse != null && !TextUtils.isEmpty(replayCourse.getVideocode())) {
                    Log.d("ChatRoomAct", replayCourse.getVideocode());
                    videoView.play(replayCourse.getVideocode(), replayCourse.getTitle());
                    channelNumber = replayCourse.getChannelnumber();
                    // A new poller is created per successful start, and watchTask then reads the
                    // channelNumber assigned just above.
                    watchPoller = new LogCollector(this);
                    watchPoller.startPeriodic(watchTask);
                }
            } else {
                if (liveCourse != null) {
                    videoView.play(liveCourse.getLiveAddress(), liveCourse.getTitle());
                    channelNumber = liveCourse.getChannelnumber();
                    watchPoller = new LogCollector(this);
                    watchPoller.startPeriodic(watchTask);
                }
            }
        }
    }

    /**
     * parseIntent must run first because initVideoView and handler message 0 read the replay flag
     * and course objects it sets. loginChatRoom only starts an asynchronous request, so the video
     * view is set up while the login is still pending.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_chat_room);

        parseIntent(getIntent());
        loginChatRoom();

        initVideoView();
    }

    /**
     * Binds the controller and listeners to the player before queuing playback, so the first play
     * call already reports back to this activity.
     */
    private void initVideoView() {
        videoLayout = findViewById(R.id.act_chat_room_video_layout);
        bottomLayout = findViewById(R.id.act_chat_room_bottom_layout);
        videoView = (VitamioVideoView) findViewById(R.id.act_chat_room_alivc_video_view);
        mediaController = (VitamioMediaController) findViewById(R.id.act_chat_room_alivc_controller);
        videoView.setMediaController(mediaController);

        videoView.setNetWorkChangeListener(this);
        videoView.setOnScaleChangeListener(this);
        videoView.setShareListener(this);
        videoView.setDownLoadListener(this);

        // Gives the player the layout it resizes when switching between fullscreen and inline.
        videoView.setParentLayout(videoLayout);

        // Only live sessions are marked as living, and replays keep the player's default mode.
        if (!replay) {
            videoView.setLiving(true);
        }

        // Playback is posted rather than called directly, so it runs after onCreate returns, on a
        // later pass of the main message loop.
        handler.sendEmptyMessage(0);
    }

    /**
     * Reads the replay flag, the course and either the replay or the live data object from the
     * intent. It then builds the trackers, unless the playback address is empty.
     */
    private void parseIntent(Intent intent) {
        replay = intent.getBooleanExtra("isReplay", false);
        course = (Course) intent.getSerializableExtra("course");
        // Guarantees a non-null course, so course.getCourseName() in the download paths cannot
        // fail on a missing extra.
        if (course == null) {
            course = new Course();
            course.setCourseName("聊天室");
        }
        if (replay) {
            replayCourse = (ReplayCourse) intent.getSerializableExtra("data");
            // With an empty video code, a dialog offers to finish the activity. The return skips
            // learnType and the trackers, so those stay null.
            if (TextUtils.isEmpty(replayCourse.getVideocode())) {
                showDialog("播放地址为空", new BaseDialog.OnDialogButtonClickListener() {
                    @Override
                    public void onButtonClick(int which, View view) {
                        finish();
                    }
                });
                return;
            }
        } else {
            liveCourse = (LiveCourse) intent.getSerializableExtra("data");
            // Same empty-address check for a live course, keyed on the live address instead of the
            // video code.
            if (TextUtils.isEmpty(liveCourse.getLiveAddress())) {
                showDialog("播放地址为空", new BaseDialog.OnDialogButtonClickListener() {
                    @Override
                    public void onButtonClick(int which, View view) {
                        finish();
                    }
                });
                return;
            }
        }

        learnType = intent.getStringExtra("LearnType");
        fromPublicCourse = intent.getBooleanExtra("fromPublicCourse", false);

        // Public-course viewers get no studyTracker, so the later start and stop calls are skipped
        // for them.
        if (!fromPublicCourse) {
            studyTracker = new RemainderRequest(this, learnType);
        }
        lessonRecorder = new OnlineStatusRequest(this, learnType);
    }

    /**
     * Runs on handler message 1 after the IM login. It creates the adapter before initChatViews so
     * the list is bound to a real adapter, then asks to join the group for this course.
     */
    private void joinChatRoom() {
        recentEmojiPrefs = context.getSharedPreferences("RECENT_EMOJI",
                Context.MODE_PRIVATE);
        messageAdapter = new ChatMessageAdapter(context);
        messageAdapter.setUseSystemDefault(recentEmojiPrefs.getBoolean("useSystemDefault", false));
        onlineCountView = (TextView) findViewById(R.id.act_chat_room_number);

        // Joins with an empty application message. On success, and on error code 10013, it records
        // the room ID, loads the latest history and starts the viewer-count loop.
        TIMGroupManager.getInstance().applyJoinGroup(
                replay ? replayCourse.getChatroomid() : liveCourse.getChatroomid(), "",
                new TIMCallBack() {
                    @Override
                    public void onError(int code, String s) {
                        LogUtil2.logWarn("ChatRoomAct", "applyJoinGroup onError code: " + code + " msg: " + s);
                        // 错误码 10013 与加入成功同样处理，其余情况尝试创建群组
                        if (code == 10013) {
                            chatRoomId = replay ? replayCourse.getChatroomid() : liveCourse.getChatroomid();
                            loadHistory(null);
                            refreshWatchCount();
                        } else {
                            // For any other join error it tries to create a "ChatRoom" group,
                            // named after the course title, with the chat room ID as the requested
                            // group ID. A created group only sets chatRoomId: no history is loaded
                            // and no viewer-count loop starts on that path.
                            TIMGroupManager.getInstance().createGroup("ChatRoom", new ArrayList<String>(),
                                    replay ? replayCourse.getTitle() : liveCourse.getTitle(),
                                    replay ? replayCourse.getChatroomid() : liveCourse.getChatroomid(), new TIMValueCallBack() {
                                        @Override
                                        public void onError(int code, String s) {
                                            LogUtil2.logWarn("ChatRoomAct", "createGroup onError code: " + code + " msg: " + s);
                                        }

                                        @Override
                                        public void onSuccess(Object o) {
                                            onGroupCreated((String) o);
                                        }

                                        public void onGroupCreated(String groupId) {
                                            chatRoomId = groupId;
                                            LogUtil2.logWarn("ChatRoomAct", "createGroup onSuccess");
                                        }
                                    });
                        }
                    }

                    @Override
                    public void onSuccess() {
                        LogUtil2.logWarn("ChatRoomAct", "applyJoinGroup onSuccess");
                        chatRoomId = replay ? replayCourse.getChatroomid() : liveCourse.getChatroomid();
                        loadHistory(null);
                        refreshWatchCount();
                    }
                });

        // The message listener is added whatever the join result, and onDestroy removes it.
        TIMManager.getInstance().addMessageListener(this);
        initChatViews();
    }

    /**
     * Fetches up to 20 group messages older than lastMessage, or the newest 20 when lastMessage is
     * null, and appends them to the adapter. notifyDataSetChanged fires the observer, which
     * selects the last row, and the setSelection that follows moves the selection to row
     * msgs.size(), e.g. row 20 after a full page.
     */
    public void loadHistory(TIMMessage lastMessage) {
        getChatConversation().getMessage(20, lastMessage, new TIMValueCallBack() {
            @Override
            public void onError(int code, String s) {
                LogUtil2.logWarn("ChatRoomAct", "get message failed. code: " + code
                        + " errmsg: " + s);
            }

            @Override
            public void onSuccess(Object o) {
                onMessagesLoaded((List<TIMMessage>) o);
            }

            public void onMessagesLoaded(List<TIMMessage> msgs) {
                if (messageAdapter != null) {
                    for (TIMMessage msg : msgs) {
                        messageAdapter.addMessage(msg, false);
                    }

                    // With nothing loaded, the adapter is left unnotified so the empty view stays
                    // visible.
                    if (messageAdapter.getCount() != 0) {
                        messageAdapter.notifyDataSetChanged();
                        messageList.setSelection(msgs.size());
                    }
                }
            }
        });
    }

    /**
     * Wires the message list, input field, emoji panel, share popup and download button. It runs
     * from joinChatRoom after messageAdapter exists, so the adapter and observer are set here in
     * one step.
     */
    private void initChatViews() {
        messageList = (ListView) findViewById(R.id.listView_act_chat_room);
        emptyView = (EmojiconTextView) findViewById(R.id.listView_act_chat_room_emtpy);
        // Appends one emoji from the table to the empty-list text. The emoji-capable text view
        // renders it.
        emptyView.setText("聊天室暂无消息" + EmojiTable.EMOJIS[5].getEmoji());
        messageList.setEmptyView(emptyView);
        messageList.setAdapter(messageAdapter);
        // Every adapter change selects the last row, so new or sent messages stay in view without
        // each caller scrolling.
        if (messageAdapter != null) {
            messageAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    LogUtil2.logWarn("ChatRoomAct", "registerDataSetObserver onChanged");
                    messageList.setSelection(messageList.getCount() - 1);
                }
            });
        }

        inputEdit = (EmojiconEditText) findViewById(R.id.etContent_act_chat_room);
        // The input field follows the same stored emoji style as the adapter, so the typed text
        // and the shown messages match.
        if (recentEmojiPrefs != null) {
            inputEdit.setUseSystemDefault(recentEmojiPrefs.getBoolean("useSystemDefault", false));
        }
        sendButton = (ImageView) findViewById(R.id.btnSend_act_chat_room);
        emojiButton = (ImageView) findViewById(R.id.btnEmoji_act_chat_room);

        replyLayout = findViewById(R.id.act_chat_room_reply_layout);

        // Binds the emoji area, the page container, the input field and the toggle button, so the
        // panel can size itself against the content and write into the field.
        emojiPopup = EmojiPanel.with(this)
                .bindEmojiView(findViewById(R.id.act_chat_room_footer_for_emojiicons))
                .bindContentView(findViewById(R.id.act_chat_room_container))
                .bindEditText(inputEdit)
                .bindEmojiButton(emojiButton);

        // The button shows a keyboard icon while the emoji panel is open and an emoji icon
        // otherwise, so it always offers the other input mode.
        emojiPopup.setOnToggleListener(new EmojiPanel.OnToggleListener() {
            @Override
            public void onClick(View view, boolean isSoftKeyboardPopup) {
                if (isSoftKeyboardPopup) {
                    emojiButton.setImageResource(R.drawable.act_chat_room_keyboard);
                } else {
                    emojiButton.setImageResource(R.drawable.act_chat_room_emoji);
                }
            }
        });

        // Replays refuse to send and show a toast. For live sessions the text is trimmed, blank
        // input is ignored, and the field is cleared only after sendText has taken the text.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (replay) {
                    CustomToast.makeText(ChatRoomAct.this, "回放课程不支持留言", Toast.LENGTH_SHORT)
                            .show();
                } else {
                    String text = inputEdit.getText().toString().trim();
                    if (!TextUtils.isEmpty(text)) {
                        sendText(text);
                        inputEdit.getText().clear();
                    }
                }
            }
        });

        Log.d("ChatRoomAct", "initView");
        emojiFragment = (EmojiconsFragment) getSupportFragmentManager().findFragmentById(
                R.id.act_chat_room_emoji_layout);
        // Pushes a changed emoji style to the adapter and the input field. The field's text is
        // re-set to its own string so it is rendered again under the new style, and the cursor is
        // moved back to the end.
        emojiFragment.setOnSystemDefaultChangedListener(new EmojiconsFragment.OnSystemDefaultChangedListener() {
            @Override
            public void onSystemDefaultChanged(View view, boolean useSystemDefault) {
                if (messageAdapter != null) {
                    messageAdapter.setUseSystemDefault(useSystemDefault);
                }
                if (inputEdit != null) {
                    inputEdit.setUseSystemDefault(useSystemDefault);
                    inputEdit.setText(inputEdit.getText() + "");
                    inputEdit.setSelection(inputEdit.getText().length());
                }
            }
        });

        Log.d("ChatRoomAct", "initPopup");
        sharePopup = new SharePopup(this);

        shareButton = (ImageView) findViewById(R.id.act_chat_room_share);
        downloadButton = (ImageView) findViewById(R.id.act_chat_room_download);

        // Registers this activity so onAddResult can update the download icon after a cache
        // request. onDestroy clears it.
        DownloadManager.getInstance().setAddCallback(this);
        // Sets the initial icon: a replay that is already cached, or any live course, shows the
        // cant_download image.
        if (replay) {
            if (replayCourse != null && OfflineCacheHelper.isVideoCached(context, replayCourse.getVideocode())) {
                downloadButton.setImageResource(R.drawable.act_chat_room_cant_download);
            } else {
                downloadButton.setImageResource(R.drawable.act_chat_room_download);
            }
        } else {
            downloadButton.setImageResource(R.drawable.act_chat_room_cant_download);
        }

        // For a replay that is not yet cached, starts caching the video. A live course only gets a
        // toast, and a cached replay only refreshes its icon.
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (replay) {
                    if (replayCourse != null && OfflineCacheHelper.isVideoCached(context, replayCourse.getVideocode())) {
                        downloadButton.setImageResource(R.drawable.act_chat_room_cant_download);
                    } else {
                        try {
                            String url = "";
                            // Prefers the download URL from the player's tag and falls back to the
                            // replay video code. With neither, an empty URL is handed to the cache
                            // helper.
                            if (videoView.getTag() != null) {
                                url = videoView.getTag().getDownloadUrl();
                            } else {
                                if (replayCourse != null && !TextUtils.isEmpty(replayCourse.getVideocode())) {
                                    url = replayCourse.getVideocode();
                                }
                            }
                            // Any exception from building or queuing the download is caught and
                            // reported with the "下载出错" toast.
                            OfflineCacheHelper.cacheVideoInCourse(ChatRoomAct.this, useSystemDefault, url, replayCourse.getTitle(), course.getCourseName(), learnType, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                            CustomToast.makeText(ChatRoomAct.this, "下载出错", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    downloadButton.setImageResource(R.drawable.act_chat_room_cant_download);
                    CustomToast.makeText(ChatRoomAct.this, "直播课无法缓存", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Builds the share link from the room ID plus the UTF-8 URL-encoded address and title,
        // with a title prefix that depends on replay. If encoding throws, the exception is only
        // logged and the share buttons are left unbound.
        try {
            sharePopup.bindShareButtons(
                    "http://www.learning.example/weixin/chatroom?roomid="
                            + (replay ? replayCourse.getChatroomid() : liveCourse.getChatroomid())
                            + "&url="
                            + URLEncoder.encode(replay ? replayCourse.getVideocode() : liveCourse.getLiveAddress(), "UTF-8")
                            + "&title="
                            + URLEncoder.encode(replay ? replayCourse.getTitle() : liveCourse.getTitle(), "UTF-8"),
                    replay ? "直播回放-" + replayCourse.getTitle() : "正在直播-" + liveCourse.getTitle(),
                    "针对零基础学员的直播课程，互动式教学，真人在线直播。");
        } catch (Exception e) {
            e.printStackTrace();
        }


        Log.d("ChatRoomAct", "imgShare");
        // The popup is anchored to the page's linear layout and is shown only if it was created.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("ChatRoomAct", "imgShare onClick");
                if (sharePopup != null) {
                    sharePopup.showAtAnchor(R.id.act_chat_room_linearlayout);
                }
            }
        });
    }

    /**
     * Resolves the group conversation once from the course's chat room ID and caches it. Later
     * calls reuse it even if chatRoomId was set from a newly created group.
     */
    private TIMConversation getChatConversation() {
        if (conversation == null) {
            conversation = TIMManager.getInstance().getConversation(
                    TIMConversationType.Group, replay ? replayCourse.getChatroomid() : liveCourse.getChatroomid());
        }
        return conversation;
    }

    /**
     * Wraps the text in a single text element and sends it to the group. addElement returns 0 on
     * success, and any other value only logs. The message is added to the adapter before the
     * server answers, so both callbacks just refresh the list.
     */
    private void sendText(String text) {
        TIMConversation conver = getChatConversation();
        TIMMessage message = new TIMMessage();
        TIMTextElem textElem = new TIMTextElem();
        textElem.setText(text);
        if (message.addElement(textElem) != 0) {
            LogUtil2.logWarn("ChatRoomAct", "addElement failure");
        } else {
            conver.sendMessage(message, new TIMValueCallBack() {
                @Override
                public void onError(int code, String s) {
                    LogUtil2.logWarn("ChatRoomAct", "sendMessage onError code: " + code + " msg: " + s);
                    if (messageAdapter != null) {
                        messageAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onSuccess(Object o) {
                    onMessageSent((TIMMessage) o);
                }

                public void onMessageSent(TIMMessage msg) {
                    LogUtil2.logWarn("ChatRoomAct", "sendMessage onSuccess : " + msg);
                    if (messageAdapter != null) {
                        messageAdapter.notifyDataSetChanged();
                    }
                }
            });

            if (messageAdapter != null) {
                messageAdapter.addSentMessage(message);
            }
            // Cancels any scroll still pending from an earlier send or receive, then schedules a
            // single one.
            messageList.removeCallbacks(scrollToBottom);
            messageList.postDelayed(scrollToBottom, 150L);
        }
    }

    /**
     * Ignored during replays. For live sessions, only group messages whose conversation ID matches
     * this room's are added, and messages from other conversations are logged with their type. The
     * adapter is refreshed once per batch, not once per message.
     */
    @Override
    public boolean onNewMessages(List<TIMMessage> list) {
        if (!replay) {
            for (TIMMessage timMessage : list) {
                if (TextUtils.equals(getChatConversation().getIdentifer(),
                        timMessage.getConversation().getIdentifer()) &&
                        timMessage.getConversation().getType() == TIMConversationType.Group) {
                    messageAdapter.addMessage(timMessage, false);
                } else {
                    LogUtil2.logWarn("ChatRoomAct",
                            "addMessageListener onNewMessages : " + timMessage.getConversation().getType().name());
                }
            }
            messageAdapter.notifyDataSetChanged();
            messageList.removeCallbacks(scrollToBottom);
            messageList.postDelayed(scrollToBottom, 150L);
        }
        return false;
    }


    @Override
    public void onResume() {
        super.onResume();

        // The studyTracker starts only for learnType "26", while lessonRecorder starts for every
        // course that has one.
        if (TextUtils.equals(learnType, "26") && studyTracker != null) {
            studyTracker.start();
        }
        if (lessonRecorder != null) {
            lessonRecorder.start();
        }

        if (videoView != null) {
            // Passes 1 to the player on resume, matching the 0 it gets in onPause.
            videoView.onActivityStateChanged(1);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (studyTracker != null) {
            studyTracker.stop();
        }
        if (lessonRecorder != null) {
            lessonRecorder.stop();
        }

        if (videoView != null) {
            videoView.onActivityStateChanged(0);
        }
    }

    /**
     * Removes the listeners, leaves the group, and stops both trackers, the watch poller and the
     * viewer-count loop. Without these steps the SDK and handler callbacks would keep reaching a
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        TIMManager.getInstance().removeMessageListener(this);
        DownloadManager.getInstance().setAddCallback(null);

        // Quits the group only when the course object for the current mode exists, so a null
        // course cannot throw here.
        if (replay ? replayCourse != null : liveCourse != null) {
            TIMGroupManager.getInstance().quitGroup(replay ? replayCourse.getChatroomid() : liveCourse.getChatroomid(), new TIMCallBack() {
                @Override
                public void onError(int i, String s) {
                    LogUtil2.logWarn("ChatRoomAct", "quitGroup onError code: " + i + " s: " + s);
                }

                @Override
                public void onSuccess() {
                    LogUtil2.logWarn("ChatRoomAct", "quitGroup onSuccess");
                }
            });
        }
        if (lessonRecorder != null) {
            lessonRecorder.stop();
        }
        if (studyTracker != null) {
            studyTracker.stop();
        }
        if (watchPoller != null) {
            watchPoller.stopPeriodic();
        }
        if (refreshWatchRunnable != null) {
            handler.removeCallbacks(refreshWatchRunnable);
        }
    }

    /**
     * Fullscreen hides the bottom and reply bars and closes the emoji panel. Leaving fullscreen
     * shows both bars again but leaves the panel closed.
     */
    @Override
    public void onScaleChanged(boolean isFullscreen) {
        if (isFullscreen) {
            if (bottomLayout != null) {
                bottomLayout.setVisibility(View.GONE);
            }
            if (replyLayout != null) {
                replyLayout.setVisibility(View.GONE);
            }

            if (emojiPopup != null) {
                emojiPopup.hideEmojiPanel();
            }

        } else {
            if (bottomLayout != null) {
                bottomLayout.setVisibility(View.VISIBLE);
            }
            if (replyLayout != null) {
                replyLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Forwards every result to the shared BaseActivity handler first. Request code 1 is the
     * nickname editor: OK saves the new nickname, and any other result closes the loading dialog
     * and finishes the activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (BaseActivity.tencent != null) {
            BaseActivity.tencent.onActivityResult(requestCode, resultCode, data);
        }

        // 编辑昵称页面返回
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                updateNickname(data.getStringExtra("content"));
            } else {
                dismissLoading();
                finish();
            }
        }
    }


    /**
     * Without a nickname, it opens the nickname editor and skips login; onActivityResult continues
     * from there. Otherwise it fetches a chat token with the session and uid, logs in to the IM
     * SDK, and posts handler message 1 on success.
     */
    private void loginChatRoom() {
        try {
            String nickname = App.getAccount(this).getNickname();
            if (TextUtils.isEmpty(nickname)) {
                startActivityForResult(new Intent(this, TextEditAct.class)
                        .putExtra("title", "编辑昵称")
                        .putExtra("hint", nickname), 1);
            } else {
                showLoading("正在初始化聊天室", true);
                HashMap<String, String> params = new HashMap<>();
                params.put("sessionid", App.getAccount(this).getSessionid());
                params.put("uid", App.getAccount(this).getUid());

                HttpUtil.postString("https://api2.school.example/Api/getchatroomtoken.ashx", params, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        onLoginResponse(response);
                    }

                    public void onLoginResponse(String response) {
                        try {
                            JSONObject result = new JSONObject(response);
                            // optInt returns 0 when errcode is missing, so a response without that
                            // field is treated as success.
                            int errcode = result.optInt("errcode");
                            if (errcode == 0) {
                                String token = result.optString("token");
                                // An empty token only closes the loading dialog: no login happens
                                // and no message is shown.
                                if (!TextUtils.isEmpty(token)) {
                                    // 账号类型与 SDK AppID 为占位值
                                    TIMUser timUser = new TIMUser();
                                    timUser.setAccountType("0");
                                    timUser.setAppIdAt3rd("0");
                                    timUser.setIdentifier(App.getAccount(context).getUid());

                                    // Enabled before login so the SDK stores group information for
                                    // the session that follows.
                                    TIMManager.getInstance().enableGroupInfoStorage(true);
                                    TIMManager.getInstance().login(Integer.valueOf("0"), timUser, token, new TIMCallBack() {
                                        @Override
                                        public void onError(int i, String s) {
                                            dismissLoading();
                                            showToast("聊天室初始化失败(" + i + ")\n" + s);
                                        }

                                        @Override
                                        public void onSuccess() {
                                            dismissLoading();

                                            // Publishes the account's nickname and avatar to the
                                            // IM profile, then joins the room through the handler
                                            // so the join runs on the UI thread.
                                            setNickName2(App.getAccount(context).getNickname());
                                            setFaceUrl2(App.getAccount(context).getIcon());
                                            handler.sendEmptyMessage(1);
                                        }
                                    });
                                } else {
                                    dismissLoading();
                                }
                            } else {
                                dismissLoading();
                                showToast(result.optString("errmsg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            dismissLoading();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        dismissLoading();
                        showToast("聊天室初始化失败");
                    }
                });

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the IM profile nickname. Both outcomes are only logged, so a failure does not block
     * joining the chat.
     */
    private void setNickName2(String name) {
        TIMFriendshipManager.getInstance().setNickName(name, new TIMCallBack() {
            @Override
            public void onError(int i, String s) {
                LogUtil2.logDebug("ChatRoomAct", "setNickName login failed. code: " + i + " errmsg: " + s);
            }

            @Override
            public void onSuccess() {
                LogUtil2.logDebug("ChatRoomAct", "setNickName onSuccess. code: ");
            }
        });
    }

    /**
     * Skips the call for a null or empty avatar URL. Otherwise the result is only logged.
     */
    private void setFaceUrl2(String faceUrl) {
        if (faceUrl != null && !faceUrl.isEmpty()) {
            TIMFriendshipManager.getInstance().setFaceUrl(faceUrl, new TIMCallBack() {
                @Override
                public void onError(int i, String s) {
                    LogUtil2.logDebug("ChatRoomAct", "setFaceUrl login failed. code: " + i + " errmsg: " + s);
                }

                @Override
                public void onSuccess() {
                    LogUtil2.logDebug("ChatRoomAct", "setFaceUrl onSuccess. code: ");
                }
            });
        }
    }

    /**
     * Posts the channel number and, on errcode 0, stores watchnum and posts handler message 2. The
     * next refresh is always scheduled 60 seconds later, so failed requests and parse errors are
     * retried on that cycle.
     */
    private void refreshWatchCount() {
        try {
            HashMap<String, String> params = new HashMap<>();
            Log.d("ChatRoomAct", replay ? replayCourse.getChannelnumber() : liveCourse.getChannelnumber());
            params.put("channelnumber", replay ? replayCourse.getChannelnumber() : liveCourse.getChannelnumber());

            HttpUtil.postString("http://api3.learning.example:8080/live/getwatchlivenum", params, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    onWatchCountResponse(response);
                }

                public void onWatchCountResponse(String response) {
                    Log.d("ChatRoomAct", response);
                    try {
                        JSONObject result = new JSONObject(response);
                        int errcode = result.optInt("errcode");
                        if (errcode == 0) {
                            // optLong returns 0 when watchnum is missing, so the label then shows
                            // a count of 0.
                            watchCount = result.optLong("watchnum");
                            handler.sendEmptyMessage(2);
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
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The repost sits outside the try, so even an exception while building the request keeps
        // the loop running.
        handler.postDelayed(refreshWatchRunnable, 60000L);
    }

    /**
     * Saves the edited nickname on the server. Success stores it in the account and finishes the
     * activity when the dialog is closed. Any error, or a network failure, shows a dialog whose
     * button reopens the editor with the same nickname, which brings the flow back to
     * onActivityResult.
     */
    private void updateNickname(final String nickname) {
        showLoading(false);
        HashMap<String, String> params = new HashMap<>();
        params.put("sessionid", App.getAccount(this).getSessionid());
        params.put("uid", App.getAccount(this).getUid());
        params.put("nickname", nickname);

        HttpUtil.postString("https://api2.school.example/Api/editnickname.ashx", params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                onNicknameResponse(response);
            }

            public void onNicknameResponse(String response) {
                String errmsg = null;
                try {
                    JSONObject result = new JSONObject(response);
                    // The default here is -1, so a missing errcode counts as failure and the error
                    // branch runs.
                    int errcode = result.optInt("errcode", -1);

                    if (errcode == 0) {
                        App.getAccount(context).setNickname(nickname);

                        dismissLoading();
                        showDialog("更改昵称成功", new BaseDialog.OnDialogButtonClickListener() {
                            @Override
                            public void onButtonClick(int which, View view) {
                                finish();
                            }
                        });
                        return;
                    } else {
                        errmsg = result.optString("errmsg");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // On a parse failure the generic string resource becomes the dialog text, so
                    // the retry dialog still appears.
                    errmsg = getString(R.string.unknown_json);
                }
                dismissLoading();
                if (errmsg != null) {
                    showDialog(errmsg, new BaseDialog.OnDialogButtonClickListener() {
                        @Override
                        public void onButtonClick(int which, View view) {
                            startActivityForResult(new Intent(ChatRoomAct.this, TextEditAct.class)
                                    .putExtra("title", "编辑昵称")
                                    .putExtra("hint", nickname), 1);
                        }
                    });
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                dismissLoading();
                showDialog("网络连接失败", new BaseDialog.OnDialogButtonClickListener() {
                    @Override
                    public void onButtonClick(int which, View view) {
                        startActivityForResult(new Intent(ChatRoomAct.this, TextEditAct.class)
                                .putExtra("title", "编辑昵称")
                                .putExtra("hint", nickname), 1);
                    }
                });
            }
        });
    }

    /**
     * A back press first leaves fullscreen, and then lets an open emoji panel consume it. Only
     * after both does it release the player and exit. When there is no emoji panel, the player is
     * not released here.
     */
    @Override
    public void onBackPressed() {
        if (videoView != null && videoView.isFullscreen()) {
            videoView.setFullscreen(false);
        } else {
            if (emojiPopup != null) {
                if (!emojiPopup.interceptBackPress()) {
                    videoView.release(true);
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Inserts the tapped emoji into the input field through the fragment. It does nothing before
     * initChatViews has set both.
     */
    @Override
    public void onEmojiconClicked(EmojiSpan emojicon) {
        if (inputEdit != null && emojiFragment != null) {
            emojiFragment.input(inputEdit, emojicon);
        }
    }

    /**
     * Deletes backward in the input field through the fragment, under the same null guard.
     */
    @Override
    public void onEmojiconBackspaceClicked(View v) {
        if (inputEdit != null && emojiFragment != null) {
            emojiFragment.backspace(inputEdit);
        }
    }

    /**
     * Stores the flag that the download button later passes to cacheVideoInCourse.
     */
    @Override
    public void onNetworkChanged(boolean isFree) {
        useSystemDefault = isFree;
    }

    /**
     * A successful add shows the cant_download icon and a failure restores the download icon, so a
     * failed request can be tried again.
     */
    @Override
    public void onAddResult(boolean isSucceed) {
        if (downloadButton != null) {
            downloadButton.setImageResource(isSucceed ? R.drawable.act_chat_room_cant_download : R.drawable.act_chat_room_download);
        }
    }

    /**
     * Download requested from the player's own control. It uses the player's tag URL and title
     * with learn type "25". Any exception, such as a missing tag, is only logged.
     */
    @Override
    public void onDownload(boolean isFree) {
        try {
            OfflineCacheHelper.cacheVideoInCourse((BaseActivity) context, isFree, videoView.getTag().getDownloadUrl(), videoView.getTitle(), course.getCourseName(), "25", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the share link, title and description built from the player's current URL and title,
     * not from the course object. It returns null when building them throws.
     */
    @Override
    public String[] getShareInfo2() {
        try {
            return new String[]{"http://www.learning.example/weixin/chatroom?roomid="
                    + (replay ? replayCourse.getChatroomid() : liveCourse.getChatroomid())
                    + "&url="
                    + URLEncoder.encode(videoView.getUrl(), "UTF-8")
                    + "&title="
                    + URLEncoder.encode(videoView.getTitle(), "UTF-8"),
                    (replay ? "直播回放-" : "正在直播-") + videoView.getTitle(),
                    "针对零基础学员的直播课程，互动式教学，真人在线直播。"};
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Exposes the player to the base video activity.
     */
    @Override
    public VitamioVideoView getVideoView() {
        return videoView;
    }

}
