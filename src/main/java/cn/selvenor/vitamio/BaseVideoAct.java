package cn.selvenor.vitamio;

import cn.selvenor.main.BaseActivity;

/**
 * 视频播放页面的基类：every player screen hands out its VitamioVideoView.
 */
public abstract class BaseVideoAct extends BaseActivity {

    public abstract VitamioVideoView getVideoView();
}
