/*
 * Queues a course video for offline download. The flow runs cacheVideo, then cacheVideoInCourse,
 * then confirmCacheVideo, then DownloadManager.addTask. A video already in the download list,
 * keyed by its encoded URL, is rejected with a hint. Triggers not started by the user first show a
 * network notice. Every path that goes on to queue a video passes through a final confirmation
 * dialog. isVideoCached does the same lookup without showing a hint.
 */
package util;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import cn.selvenor.App;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.main.MainAct;
import cn.selvenor.offline.DownloadManager;
import cn.selvenor.pc.ModifyVideoSettingAct;
import cn.selvenor.view.BaseDialog;
import cn.selvenor.view.CustomToast;

import org.xutils.ex.DbException;

public class OfflineCacheHelper {
    public static void cacheVideo(final BaseActivity activity, boolean isTriggeredByUser, final String videoUrl, final String title, final String videoType, final boolean hasAudio) {
        // Uses the course currently held by App; to label the task with another course, call
        // cacheVideoInCourse directly.
        String courseName = App.getInstance().course.getCourseName();
        cacheVideoInCourse(activity, isTriggeredByUser, videoUrl, title, courseName, videoType, hasAudio);
    }

    public static void cacheVideoInCourse(final BaseActivity activity, final boolean isTriggeredByUser, final String videoUrl, final String title, final String courseName, final String videoType, final boolean hasAudio) {
        // The encoded URL is the key in the download list, both for the duplicate check and for
        // the task that gets added.
        final String fileName = StringUtil.encodeUrlFileName(videoUrl);
        if (!checkVideoCached(activity, fileName, true)) {
            try {
                // When MainAct.noWifiDownload is false, the only action leads to the video
                // settings screen and nothing is queued. When it is true, the user accepts a
                // mobile-data warning and then still sees the usual confirmation.
                if (!isTriggeredByUser) {
                    if (!MainAct.noWifiDownload) {
                        activity.showTwoButtonDialog("提示", "当前仅在wifi下缓存，如使用流量缓存请至“设置”更改", "去设置", new BaseDialog.OnDialogButtonClickListener() {
                            @Override
                            public void onButtonClick(int buttonId, View dialogView) {
                                activity.startActivity(new Intent(activity, ModifyVideoSettingAct.class));
                            }
                        }, "取消", null);
                    } else {
                        activity.showTwoButtonDialog("提示", "当前处于移动数据网络，确定继续？", "确定", new BaseDialog.OnDialogButtonClickListener() {
                            @Override
                            public void onButtonClick(int buttonId, View dialogView) {
                                confirmCacheVideo(activity, fileName, title, courseName, videoType, hasAudio);
                            }
                        }, "取消", null);
                    }
                } else {
                    confirmCacheVideo(activity, fileName, title, courseName, videoType, hasAudio);
                }

            } catch (Exception e) {
                e.printStackTrace();
                CustomToast.makeText(activity, "下载出错", 0).show();
            }
        }
    }

    /**
     * The task label joins the course name with the study type name; for example, course "Math"
     * with type name X gives "Math(X)". A database error while adding the task is reported with a
     * toast.
     */
    private static void confirmCacheVideo(final BaseActivity activity, final String fileName, final String title, final String courseName, final String videoType, final boolean hasAudio) {
        activity.showTwoButtonDialog("提示", "确定缓存该视频课程么？", "确定", new BaseDialog.OnDialogButtonClickListener() {
            @Override
            public void onButtonClick(int buttonId, View dialogView) {
                try {
                    DownloadManager.getInstance().addTask(fileName, title, courseName + "(" + StringUtil.getStudyTypeName(videoType) + ")", Boolean.valueOf(hasAudio));
                } catch (DbException e1) {
                    e1.printStackTrace();
                    CustomToast.makeText(activity, "下载出错", 0).show();
                }
            }
        }, "取消", null);
    }

    public static boolean isVideoCached(Context context, String videoUrl) {
        String fileName = StringUtil.encodeUrlFileName(videoUrl);
        return checkVideoCached(context, fileName, false);
    }

    /**
     * The list is queried twice. The hint toast appears only when showHintMsg is true and the name
     * is already listed.
     */
    public static boolean checkVideoCached(Context context, String fileName, boolean showHintMsg) {
        if (DownloadManager.getInstance().containsUrl(fileName) && showHintMsg) {
            CustomToast.makeText(context, "该视频已在缓存列表中，无法缓存", 0).show();
        }
        return DownloadManager.getInstance().containsUrl(fileName);
    }
}
