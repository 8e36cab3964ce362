/*
 * Full-screen player screen that reads a video id, title and local flag from the launching intent
 * and wires a VitamioVideoView to its media controller and parent layout. Playback then starts
 * through a message to the activity's own handler. Lifecycle callbacks are forwarded to the view,
 * and pressing back releases the player before the activity closes.
 */
package cn.selvenor.question;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.selvenor.R;
import cn.selvenor.vitamio.BaseVideoAct;
import cn.selvenor.vitamio.VitamioMediaController;
import cn.selvenor.vitamio.VitamioVideoView;

public class QuestionVideoAct extends BaseVideoAct {

    private String videoId;

    private String videoTitle;

    private VitamioVideoView videoView;

    private VitamioMediaController mediaController;

    private boolean isLocal;

    /**
     * Handler created with the activity on the main thread, so message 0x00 runs playback on a
     * later pass of the main loop, after onCreate has returned.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case 0x00:

                    // A missing or empty "vid" extra leaves the player idle instead of starting it
                    // with no id.
                    if (!TextUtils.isEmpty(videoId)) {

                        videoView.playVideo(videoId, videoTitle);

                    }

                    break;

                default:

                    break;

            }

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_video_question);
        setFullScreen(true);

        videoId = getIntent().getStringExtra("vid");
        videoTitle = getIntent().getStringExtra("title");
        // When the intent omits "isLocal" the flag is false, and initViews passes it to the view.
        isLocal = getIntent().getBooleanExtra("isLocal", false);

        Log.d("QuestionVideoAct", String.valueOf(videoId));
        initViews();

    }

    private void initViews() {

        videoView = (VitamioVideoView) findViewById(R.id.act_video_alivc_video_view);

        mediaController = (VitamioMediaController) findViewById(R.id.act_video_alivc_video_controller);
        videoView.setMediaController(mediaController);
        videoView.setLocal(isLocal);
        videoView.setAlwaysLandScape(true);
        videoView.setParentLayout(findViewById(R.id.act_video_video_layout));

        // Must come after every setter above, because the queued message starts playback with
        // whatever configuration the view holds by then.
        handler.sendEmptyMessage(0x00);

    }

    @Override
    public VitamioVideoView getVideoView() {
        return videoView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The null checks cover callbacks that arrive before initViews has assigned the view.
        if (videoView != null) {
            videoView.onLifeCycle(1);
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        if (videoView != null) {
            videoView.onLifeCycle(0);
        }

    }

    @Override
    public void onBackPressed() {

        if (videoView != null) {
            // The player is released here, before the default back handling closes the activity.
            videoView.release(true);
        }

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

}
