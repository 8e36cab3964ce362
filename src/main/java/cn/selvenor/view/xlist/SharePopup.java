/*
 * A bottom popup for sharing a web page or a local image to WeChat, as a friend chat or the
 * timeline, and to QQ, as a friend or QZone. showAtAnchor shows it at the bottom and dims the
 * activity window to half alpha, and the dismiss listener restores full alpha. The four share
 * targets have no click listeners until bindShareButtons supplies the content. Both share methods
 * treat an empty title together with an empty description as an image share, and then read
 * webPageUrl as a local file path.
 */
package cn.selvenor.view.xlist;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import cn.selvenor.R;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.view.CustomToast;

import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class SharePopup extends PopupWindow {

    private View rootView;
    private Activity activity;

    private LinearLayout wxFriendButton;   // 微信好友
    private LinearLayout wxCircleButton;   // 微信朋友圈
    private LinearLayout qzoneButton;      // QQ空间
    private LinearLayout qqFriendButton;   // QQ好友

    /**
     * context must be an Activity. The cast below throws otherwise, and the activity's window is
     * what gets dimmed and restored.
     */
    public SharePopup(Context context) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        rootView = inflater.inflate(R.layout.popupwindow_share, null);

        this.activity = (Activity) context;

        // 设置View
        this.setContentView(rootView);
        // 设置宽度
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // 设置高度
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置可获取焦点
        this.setFocusable(true);
        // 设置外部可触摸
        this.setOutsideTouchable(true);
        // 触屏消失
        rootView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // A release above the top edge of the share panel dismisses the popup. For
                // example, with the panel top at 600, a release at y 300 closes it. Returning true
                // consumes every touch on the root view.
                int height = rootView.findViewById(
                        R.id.share_popupwindow_linearlayout).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    }
                }

                return true;
            }
        });
        // 0000000 is an octal literal equal to 0, which is a fully transparent color. Giving the
        // popup a non-null background lets the outside-touchable setting close it.
        this.setBackgroundDrawable(new ColorDrawable(0000000));

        Button cancelButton = (Button) rootView.findViewById(R.id.share_cancel);
        // 分享窗的取消键
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                // The isShowing check skips dismiss() when the popup is already closed.
                if (isShowing()) {
                    dismiss();
                }
                NBSEventTraceEngine.onClickEventExit();
            }
        });
        // 设置菜单显示动画
        this.setAnimationStyle(R.style.share_popupwindow_anim);

        wxFriendButton = (LinearLayout) rootView.findViewById(R.id.share_WXFriend);
        wxCircleButton = (LinearLayout) rootView.findViewById(R.id.share_WXFriendCircle);
        qzoneButton = (LinearLayout) rootView.findViewById(R.id.share_QZONE);
        qqFriendButton = (LinearLayout) rootView.findViewById(R.id.share_QQFriend);

        // The dismiss listener runs however the popup closes, whether by cancel, outside touch or
        // the root-view touch. That keeps the dimming from showAtAnchor from outlasting the popup.
        this.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = SharePopup.this.activity.getWindow().getAttributes();
                lp.alpha = 1f;
                SharePopup.this.activity.getWindow().setAttributes(lp);
            }
        });
    }

    /**
     * The anchor view is only used to reach the window. Gravity.BOTTOM with zero offsets places
     * the popup at the bottom edge. Any exception, for example when no view has that id, is
     * printed and swallowed, and the dimming below is then skipped because it comes after the show
     * call.
     */
    public void showAtAnchor(int anchorViewId) {
        try {
            View anchor = activity.findViewById(anchorViewId);
            showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.alpha = 0.5f;
            activity.getWindow().setAttributes(lp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 微信分享(分享网页或图片)
     *
     * @param type        0：分享到微信好友，1：分享到微信朋友圈
     * @param webPageUrl  网页地址或图片在手机的路径
     * @param title       显示消息的标题
     * @param description 显示消息的描述
     */
    public void shareWebpage(int type, String webPageUrl, String title, String description) {
        // In the image branch the message has no title or description to set, because both are
        // empty. The page branch uses the app logo as its thumbnail.
        WXMediaMessage msg = null;
        //标题和描述都为空，是分享图片
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(description)) {
            msg = new WXMediaMessage();
            setImageFromPath(msg, webPageUrl);
            // setImageFromPath leaves mediaObject null when the file could not be read or decoded,
            // and in that case nothing is sent.
            if (msg.mediaObject == null) {
                return;
            }
        } else {
            WXWebpageObject webPage = new WXWebpageObject();
            webPage.webpageUrl = webPageUrl;
            msg = new WXMediaMessage(webPage);
            // The thumbnail is set on the message before the bitmap is recycled.
            Bitmap thumb = NBSBitmapFactoryInstrumentation.decodeResource(activity.getResources(), R.drawable.logo);
            msg.setThumbImage(thumb);
            thumb.recycle();
        }
        msg.title = title;
        msg.description = description;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds serves as the request's transaction string.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // Only type 0 goes to a chat session. Every other value, such as 1, goes to the timeline.
        req.scene = type == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        // The request goes through the static BaseActivity.wxApi, which must already be set up.
        BaseActivity.wxApi.sendReq(req);
    }

    /**
     * 设置微信分享的图片
     *
     * @param msg  要设置图片的消息
     * @param path 图片在手机的路径
     */
    private void setImageFromPath(WXMediaMessage msg, String path) {
        // A missing file prints its stack trace and leaves bmp null. decodeStream also returns
        // null for data that is not an image.
        Bitmap bmp = null;
        try {
            bmp = NBSBitmapFactoryInstrumentation.decodeStream(new FileInputStream(path));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // Returning here leaves msg.mediaObject null, which is the signal shareWebpage checks.
        if (bmp == null) {
            return;
        }
        WXImageObject imgObj = new WXImageObject(bmp);
        msg.mediaObject = imgObj;

        // The thumbnail is always 150 by 150 whatever the source's aspect ratio, so a 1080 by 1920
        // image is squeezed.
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true);
        msg.setThumbImage(thumbBmp);
        bmp.recycle();
    }

    /**
     * 分享到QQ好友 和 QQ空间（可传图片 文字 图文）
     *
     * @param isQZone     是否分享到QQ空间
     * @param webPageUrl 网页地址或图片在手机的路径
     * @param title       标题
     * @param description 概述
     */
    public void shareToQQ(boolean isQZone, String webPageUrl, String title, String description) {
        // The title and summary are always put in the bundle, and the remaining keys depend on the
        // branch below.
        Bundle params = new Bundle();
        params.putString("title", title);
        params.putString("summary", description);
        params.putString("appName", "ExampleAppYOUR_QQ_APP_ID");
        //标题和描述都为空，是分享图片
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(description)) {
            // The image branch sends req_type 5 with imageLocalUrl, and the other branch sends
            // req_type 1 with targetUrl.
            params.putInt("req_type", 5);
            params.putString("imageLocalUrl", webPageUrl);
        } else {
            params.putInt("req_type", 1);
            params.putString("targetUrl", webPageUrl);
        }

        // cflag is only set for QZone, and a QQ friend share leaves it absent.
        if (isQZone) {
            params.putInt("cflag", 1);
        }
        // The share goes through the static BaseActivity.tencent. The outcome is reported to a new
        // ShareListener bound to this activity.
        BaseActivity.tencent.shareToQQ(activity, params, new ShareListener(activity));
    }

    /**
     * Each of the three outcomes, success, error and cancel, shows one short toast on the stored
     * context.
     */
    public class ShareListener implements IUiListener {
        private Context context;

        public ShareListener(Context context) {
            this.context = context;
        }

        @Override
        public void onComplete(Object response) {
            CustomToast.makeText(context, "分享成功", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(UiError uiError) {
            CustomToast.makeText(context, "分享失败", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel() {
            CustomToast.makeText(context, "取消分享", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 绑定按钮点击事件
     */
    public void bindShareButtons(final String webPageUrl, final String title, final String description) {
        // The content is captured per call, so calling this again replaces all four listeners with
        // the new values. WeChat friend maps to type 0 and timeline to type 1, and QQ friend maps
        // to false and QZone to true.
        wxFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                shareWebpage(0, webPageUrl, title, description);
                NBSEventTraceEngine.onClickEventExit();
            }
        });
        wxCircleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                shareWebpage(1, webPageUrl, title, description);
                NBSEventTraceEngine.onClickEventExit();
            }
        });
        qqFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                shareToQQ(false, webPageUrl, title, description);
                NBSEventTraceEngine.onClickEventExit();
            }
        });
        qzoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                shareToQQ(true, webPageUrl, title, description);
                NBSEventTraceEngine.onClickEventExit();
            }
        });
    }
}
