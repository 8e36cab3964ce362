/*
 * Overlays playback controls on a video view and keeps them in step with two callbacks:
 * MediaPlayerControl supplies play state, position, duration and buffer level, and ExtraPlayer
 * supplies title, definition, speed, download, share and retry. A set of flags (showing, dragging,
 * locked, fullscreen, living, local, loading) decides which child views are visible. One Handler
 * runs the three timed jobs: hiding the bars after three seconds, refreshing progress once a
 * second while the bars show, and showing the loading layer after a delay. setMediaPlayer and
 * setExtraPlayer must be called before the buttons can reach a player.
 */
package cn.selvenor.vitamio;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.selvenor.R;
import cn.selvenor.domain.VideoHistory;
import cn.selvenor.view.xlist.SharePopup;

import java.util.Locale;

/**
 * 播放器控制层：laid over VitamioVideoView. Shows the play bar (play/pause, time, seek, fullscreen),
 * the top bar (title, definition, speed, download, share), the lock in fullscreen, and the
 * loading, init, mobile-data (flow) and toast layers the player asks for. A tap toggles the bars.
 */
public class VitamioMediaController extends FrameLayout {

    /**
     * 播放控制. NOTE the player's naming: pause() starts playback and start() pauses it.
     */
    public interface MediaPlayerControl {
        void start();

        void pause();

        long getDuration();

        long getCurrentPosition();

        void seekTo(long pos);

        boolean isPlaying();

        int getBufferPercentage();
    }

    /**
     * 播放器的其他功能
     */
    public interface ExtraPlayer {
        void retry();

        void setFullscreen(boolean fullscreen);

        Bitmap getCurrentFrame();

        void setPlayBackSpeed(float speed);

        float getPlayBackSpeed();

        void startDownload();

        boolean isDownloadable();

        boolean setDefinition(int definition);

        int getDefinition();

        void setHardWareDecoder(boolean hardware);

        boolean getHardWareDecoder();

        void setRatioModel(int ratioModel);

        int getRatioModel();

        String[] getShareInfo();

        String getTitle();

        VideoHistory getTag();
    }

    /**
     * Handler message codes. Every sender here removes a code before posting it, so at most one
     * message of each kind is queued.
     */
    private static final int MSG_HIDE = 1;
    private static final int MSG_PROGRESS = 2;
    private static final int MSG_SHOW_LOADING = 3;
    /**
     * Milliseconds without interaction before the bars hide; every showControlsWithTimeout
     * restarts the count.
     */
    private static final int DEFAULT_TIMEOUT = 3000;
    /**
     * Labels indexed by the ExtraPlayer definition value; the array length also sets the tap cycle
     * 0, 1, 2, 0.
     */
    private static final String[] DEFINITION_NAMES = {"普清", "标清", "高清"};
    /**
     * Tap order of playback speeds: 1.0, 1.25, 1.5, 2.0, 0.5, then back to 1.0.
     */
    private static final float[] SPEEDS = {1.0f, 1.25f, 1.5f, 2.0f, 0.5f};

    private MediaPlayerControl player;
    private ExtraPlayer extraPlayer;
    private boolean living;
    private boolean local;
    private boolean fullscreen;
    private boolean alwaysLandScape;
    /**
     * While true, showing the controls keeps both bars hidden and leaves only the lock view;
     * leaving fullscreen clears it.
     */
    private boolean locked;
    /**
     * True from showControlsWithTimeout until hideControls; a tap toggles on it, and the progress
     * loop keeps running only while it is set.
     */
    private boolean showing;
    private boolean loading;
    /**
     * Set while the seek bar thumb is held, so progress ticks do not move the thumb under the
     * finger.
     */
    private boolean dragging;

    private LinearLayout initLayout, loadingLayout, toastLayout, flowLayout, topBar, bottomBar;
    private TextView initText, loadingText, toastText, flowText, titleView, definitionView, speedView,
            shareView, lockView, currentTimeView, totalTimeView, fullscreenView;
    private ImageView toastIcon, downloadView, playView;
    private SeekBar seekBar;

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so all three
     * messages run on the thread that built the view.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE:
                    hideControls();
                    break;
                case MSG_PROGRESS:
                    updateProgress();
                    // Reposting only while the bars show and no drag is in progress lets the
                    // once-a-second loop end by itself.
                    if (showing && !dragging) {
                        sendEmptyMessageDelayed(MSG_PROGRESS, 1000);
                    }
                    break;
                case MSG_SHOW_LOADING:
                    showLoading();
                    break;
                default:
                    break;
            }
        }
    };

    public VitamioMediaController(Context context) {
        super(context);
        init(context);
    }

    public VitamioMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // attachToRoot true makes the inflated views children of this FrameLayout, which is why
        // findViewById on this view finds them.
        LayoutInflater.from(context).inflate(R.layout.vitamio_media_controller, this, true);
        initLayout = (LinearLayout) findViewById(R.id.vmc_init_layout);
        initText = (TextView) findViewById(R.id.vmc_init_text);
        loadingLayout = (LinearLayout) findViewById(R.id.vmc_loading_layout);
        loadingText = (TextView) findViewById(R.id.vmc_loading_text);
        toastLayout = (LinearLayout) findViewById(R.id.vmc_toast_layout);
        toastIcon = (ImageView) findViewById(R.id.vmc_toast_icon);
        toastText = (TextView) findViewById(R.id.vmc_toast_text);
        flowLayout = (LinearLayout) findViewById(R.id.vmc_flow_layout);
        flowText = (TextView) findViewById(R.id.vmc_flow_text);
        topBar = (LinearLayout) findViewById(R.id.vmc_top_bar);
        titleView = (TextView) findViewById(R.id.vmc_title);
        definitionView = (TextView) findViewById(R.id.vmc_definition);
        speedView = (TextView) findViewById(R.id.vmc_speed);
        downloadView = (ImageView) findViewById(R.id.vmc_download);
        shareView = (TextView) findViewById(R.id.vmc_share);
        lockView = (TextView) findViewById(R.id.vmc_lock);
        bottomBar = (LinearLayout) findViewById(R.id.vmc_bottom_bar);
        playView = (ImageView) findViewById(R.id.vmc_play);
        currentTimeView = (TextView) findViewById(R.id.vmc_current_time);
        seekBar = (SeekBar) findViewById(R.id.vmc_seekbar);
        totalTimeView = (TextView) findViewById(R.id.vmc_total_time);
        fullscreenView = (TextView) findViewById(R.id.vmc_fullscreen);

        // Bars eat their own taps so they do not toggle the controls.
        topBar.setOnClickListener(null);
        bottomBar.setOnClickListener(null);

        playView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null) {
                    // pause() plays and start() pauses (the player's naming).
                    if (player.isPlaying()) {
                        player.start();
                    } else {
                        player.pause();
                    }
                    // isPlaying is read again after the toggle, so the icon shows the state the
                    // player actually reached.
                    setPlayingIcon(player.isPlaying());
                }
                // Every tap on the button restarts the hide timer.
                showControlsWithTimeout();
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && player != null) {
                    // Progress is in thousandths of the duration, matching updateProgress.
                    // Example: duration 200000 ms at progress 250 gives 50000 ms, shown as 00:50.
                    // Only the text moves during a drag; the seek waits for release.
                    currentTimeView.setText(formatTime(player.getDuration() * progress / 1000));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                dragging = true;
                // Both timers stop during the drag, so the bars stay up and no tick overwrites the
                // thumb.
                handler.removeMessages(MSG_HIDE);
                handler.removeMessages(MSG_PROGRESS);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                dragging = false;
                // With a zero or unknown duration, such as a live stream, releasing the thumb does
                // not seek.
                if (player != null && player.getDuration() > 0) {
                    // The product is taken in long before dividing: 3600000 ms at progress 999
                    // seeks to 3596400 ms.
                    player.seekTo(player.getDuration() * bar.getProgress() / 1000);
                }
                // Restarts the hide timer and the progress loop that onStartTrackingTouch stopped.
                showControlsWithTimeout();
            }
        });
        fullscreenView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (extraPlayer != null) {
                    // Only a request: the label and the lock change when the player answers
                    // through setFullscreen2.
                    extraPlayer.setFullscreen(!fullscreen);
                }
            }
        });
        lockView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                locked = !locked;
                lockView.setText(locked ? R.string.vitamio_unlock : R.string.vitamio_lock);
                // With locked now true this hides both bars at once; with it false they reappear.
                showControlsWithTimeout();
            }
        });
        definitionView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (extraPlayer != null) {
                    // Cycles 0, 1, 2, 0. The label is then read back from getDefinition, so it
                    // shows whatever value the player holds after the call.
                    extraPlayer.setDefinition((extraPlayer.getDefinition() + 1) % DEFINITION_NAMES.length);
                    updateExtraViews();
                }
                showControlsWithTimeout();
            }
        });
        speedView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (extraPlayer != null) {
                    float speed = extraPlayer.getPlayBackSpeed();
                    int next = 0;
                    // Matches the current speed within 0.01 to absorb float rounding and picks the
                    // next entry. Example: 1.5 is index 2, so 2.0 follows; 0.5 is last, so 1.0
                    // follows; a speed not in the table, say 0.75, leaves next at 0 and resets to
                    // 1.0.
                    for (int i = 0; i < SPEEDS.length; i++) {
                        if (Math.abs(SPEEDS[i] - speed) < 0.01f) {
                            next = (i + 1) % SPEEDS.length;
                            break;
                        }
                    }
                    extraPlayer.setPlayBackSpeed(SPEEDS[next]);
                    updateExtraViews();
                }
                showControlsWithTimeout();
            }
        });
        downloadView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // isDownloadable turns exceptions from the player into false, so a tap before a
                // video is set starts nothing.
                if (extraPlayer != null && isDownloadable()) {
                    extraPlayer.startDownload();
                }
                // Runs even when no download started, so the icon follows the current
                // downloadability.
                updateExtraViews();
                showControlsWithTimeout();
            }
        });
        shareView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] info = extraPlayer == null ? null : extraPlayer.getShareInfo();
                // Needs at least three entries, an Activity context and an id on this view, which
                // the popup receives as its anchor; otherwise the tap does nothing.
                if (info != null && info.length >= 3 && getContext() instanceof Activity && getId() != View.NO_ID) {
                    SharePopup popup = new SharePopup(getContext());
                    popup.bindShareButtons(info[0], info[1], info[2]);
                    popup.showAtAnchor(getId());
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Acts on ACTION_UP only. Returning true for every event, ACTION_DOWN included, keeps the
        // gesture here so the UP arrives; when disabled the touch is still consumed but ignored.
        if (event.getAction() == MotionEvent.ACTION_UP && isEnabled()) {
            if (showing) {
                hideControls();
            } else {
                showControlsWithTimeout();
            }
        }
        return true;
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        // No view refresh happens here; the next show or progress tick reads the new player.
        this.player = player;
    }

    public void setExtraPlayer(ExtraPlayer extraPlayer) {
        this.extraPlayer = extraPlayer;
        // Unlike setMediaPlayer, these setters refresh the labels and visibilities at once.
        updateExtraViews();
    }

    public void setLiving(boolean living) {
        this.living = living;
        updateExtraViews();
    }

    public void setLocal(boolean local) {
        this.local = local;
        updateExtraViews();
    }

    public void setAlwaysLandScape(boolean alwaysLandScape) {
        this.alwaysLandScape = alwaysLandScape;
        fullscreenView.setVisibility(alwaysLandScape ? View.GONE : View.VISIBLE);
    }

    /**
     * Records the fullscreen state set by the player; the lock is offered only in fullscreen.
     */
    public void setFullscreen2(boolean fullscreen) {
        // Called by the player once its mode has changed; the fullscreen button only asks
        // ExtraPlayer to switch.
        this.fullscreen = fullscreen;
        fullscreenView.setText(fullscreen ? R.string.vitamio_exit_fullscreen : R.string.vitamio_fullscreen);
        // Leaving fullscreen unlocks and resets the lock label, so the next tap shows the bars
        // again.
        if (!fullscreen) {
            locked = false;
            lockView.setText(R.string.vitamio_lock);
            lockView.setVisibility(View.GONE);
        } else if (showing) {
            lockView.setVisibility(View.VISIBLE);
        }
    }

    public boolean isLocked() {
        return locked;
    }

    public void setPlayingIcon(boolean playing) {
        playView.setImageResource(playing ? R.drawable.video_status_play : R.drawable.video_status);
    }

    public void showControlsWithTimeout() {
        // A disabled controller never shows; onTouchEvent checks the same flag.
        if (!isEnabled()) {
            return;
        }
        showing = true;
        // When locked, the bars stay hidden, yet the timers below still run, so the lock view also
        // hides after the timeout.
        if (locked) {
            topBar.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
        } else {
            updateExtraViews();
            topBar.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
        }
        lockView.setVisibility(fullscreen ? View.VISIBLE : View.GONE);
        if (player != null) {
            setPlayingIcon(player.isPlaying());
        }
        // Remove-then-send updates the time now and restarts the one-second loop without queuing a
        // second copy.
        handler.removeMessages(MSG_PROGRESS);
        handler.sendEmptyMessage(MSG_PROGRESS);
        handler.removeMessages(MSG_HIDE);
        handler.sendEmptyMessageDelayed(MSG_HIDE, DEFAULT_TIMEOUT);
    }

    public void hideControls() {
        // Both timers are removed, so nothing hides again or ticks after the bars are gone.
        showing = false;
        handler.removeMessages(MSG_HIDE);
        handler.removeMessages(MSG_PROGRESS);
        topBar.setVisibility(View.GONE);
        bottomBar.setVisibility(View.GONE);
        lockView.setVisibility(View.GONE);
    }

    /**
     * Removes the toast/error layer.
     */
    public void dismissTransientViews() {
        toastLayout.setVisibility(View.GONE);
        // Drops the listener a previous showToast or showError set, and the clickable flag with
        // it.
        toastLayout.setOnClickListener(null);
        toastLayout.setClickable(false);
    }

    public void showInitLayout() {
        initLayout.setVisibility(View.VISIBLE);
    }

    public void hideInitLayout() {
        initLayout.setVisibility(View.GONE);
    }

    public void setInitText(String text) {
        initText.setText(text);
    }

    public void showLoading() {
        // A pending delayed show is dropped because the layer is now visible.
        handler.removeMessages(MSG_SHOW_LOADING);
        loading = true;
        loadingLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the loading layer after delay ms unless hideLoading comes first.
     */
    public void showLoadingDelayed(int delay) {
        // Repeated calls restart the delay rather than stack: with delay 1000, calls at 0 ms and
        // 500 ms show the layer at 1500 ms.
        handler.removeMessages(MSG_SHOW_LOADING);
        handler.sendEmptyMessageDelayed(MSG_SHOW_LOADING, delay);
    }

    public void hideLoading() {
        // Cancelling first keeps a layer scheduled by showLoadingDelayed from appearing after
        // loading has ended.
        handler.removeMessages(MSG_SHOW_LOADING);
        loading = false;
        loadingLayout.setVisibility(View.GONE);
        // Cleared so the next show starts blank until setLoadingText supplies a rate.
        loadingText.setText("");
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * @param rate download rate in kB/s
     */
    public void setLoadingText(int rate) {
        // Example: rate 128 ends the text with 128kB/s.
        loadingText.setText("正在缓冲 " + rate + "kB/s");
    }

    public void showToast(int drawableRes, String text) {
        showToast(drawableRes, text, null);
    }

    public void showToast(int drawableRes, String text, OnClickListener listener) {
        toastIcon.setImageResource(drawableRes);
        toastText.setText(text);
        toastLayout.setOnClickListener(listener);
        // Without a listener the layer is not clickable, so a tap passes through to this view and
        // toggles the bars.
        toastLayout.setClickable(listener != null);
        toastLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Error layer; a tap reopens the video.
     */
    public void showError(int what, int extra) {
        // The loading layer is hidden first so the error is not shown beneath it.
        hideLoading();
        // The two codes appear as given: what 1 and extra 2 read (1,2) in the message.
        showToast(R.drawable.vitamio_media_replay, "视频加载失败(" + what + "," + extra + ")\n点击重试", new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The error layer goes away before retry, so an error raised by the retry can show
                // its own toast.
                dismissTransientViews();
                if (extraPlayer != null) {
                    extraPlayer.retry();
                }
            }
        });
    }

    public void showFlowLayout() {
        flowLayout.setVisibility(View.VISIBLE);
    }

    public void hideFlowLayout() {
        flowLayout.setVisibility(View.GONE);
    }

    public void setFlowTextOnClickListener(OnClickListener listener) {
        flowText.setOnClickListener(listener);
        // Same rule as the toast: clickable only while a listener is set.
        flowText.setClickable(listener != null);
    }

    /**
     * Used both to guard the download tap and to pick the download icon.
     */
    private boolean isDownloadable() {
        try {
            return extraPlayer != null && extraPlayer.isDownloadable();
        } catch (Exception e) {
            // Asked before a video was set.
            return false;
        }
    }

    private void updateExtraViews() {
        if (extraPlayer != null) {
            String title = extraPlayer.getTitle();
            titleView.setText(title == null ? "" : title);
            int definition = extraPlayer.getDefinition();
            // A definition outside 0 to 2, such as -1 or 3, leaves the label empty instead of
            // indexing past the array.
            definitionView.setText(definition >= 0 && definition < DEFINITION_NAMES.length ? DEFINITION_NAMES[definition] : "");
            // Locale.US keeps a dot as the decimal mark: 1.25 shows 1.25X and 1.0 shows 1.00X.
            speedView.setText(String.format(Locale.US, "%.2fX", extraPlayer.getPlayBackSpeed()));
        }
        // Live streams have no position, definitions, speed or download; local files no
        // definitions, download or share.
        int vodOnly = living ? View.GONE : View.VISIBLE;
        seekBar.setVisibility(vodOnly);
        currentTimeView.setVisibility(vodOnly);
        totalTimeView.setVisibility(vodOnly);
        speedView.setVisibility(vodOnly);
        definitionView.setVisibility(living || local ? View.GONE : View.VISIBLE);
        downloadView.setVisibility(living || local ? View.GONE : View.VISIBLE);
        // The icon is chosen even while the view is hidden, so it is already right if living or
        // local is later cleared.
        downloadView.setImageResource(isDownloadable() ? R.drawable.act_video_download : R.drawable.act_video_cant_download);
        shareView.setVisibility(local ? View.GONE : View.VISIBLE);
    }

    private void updateProgress() {
        // Without a player there is nothing to read; during a drag the thumb belongs to the user.
        if (player == null || dragging) {
            return;
        }
        long position = player.getCurrentPosition();
        long duration = player.getDuration();
        if (duration > 0) {
            // Thousandths of the duration: position 45000 ms of 180000 ms gives 250. The int cast
            // holds because the result stays at or below 1000 while position does not exceed
            // duration.
            seekBar.setProgress((int) (1000L * position / duration));
            totalTimeView.setText(formatTime(duration));
        } else {
            // A zero or unknown duration, as in a live stream, shows an empty bar and 00:00 and
            // avoids dividing by zero.
            seekBar.setProgress(0);
            totalTimeView.setText(formatTime(0));
        }
        // Buffer percent 0 to 100 is scaled to thousandths: 37 becomes 370.
        seekBar.setSecondaryProgress(player.getBufferPercentage() * 10);
        currentTimeView.setText(formatTime(position));
    }

    private static String formatTime(long ms) {
        // Negative times clamp to zero and milliseconds truncate to whole seconds.
        long total = Math.max(0, ms) / 1000;
        long h = total / 3600;
        long m = (total % 3600) / 60;
        long s = total % 60;
        // Hours appear only when nonzero and are not padded: 3725000 ms gives 1:02:05, while 65000
        // ms gives 01:05.
        if (h > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%02d:%02d", m, s);
    }
}
