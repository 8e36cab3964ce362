/*
 * Records one watched video, with its URLs per definition, title, remark, playback progress and
 * watch time. The getters fall back when a value is empty, so each definition URL drops to the
 * next lower one and finally to the plain URL. Static helpers read or strip the -ld, -sd and -hd
 * tags in a URL. getDownloadUrl picks a URL by the index in MainAct.downloadDefinition, and
 * entries serialize to JSON, sort by watch time and live in one of two SharedPreferences files.
 */
package cn.selvenor.domain;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.selvenor.main.MainAct;

import com.google.gson.Gson;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 视频观看历史信息
 */
public class VideoHistory implements Serializable, Comparable<VideoHistory> {
    private static final long serialVersionUID = 9013356046495041374L;
    private String url;               //视频URL地址
    private String ldUrl;               //流清晰度标示
    private String sdUrl;               //流清晰度标示
    private String hdUrl;               //流清晰度标示
    private String title;             //视频的题目
    private String remark;            //视频的描述
    private long progress;            //播放进度（-1:表示播放完毕。0:表示未开始播放。大于0时:表示进度）
    private Date watchTime;           //观看的时间
    private static final String LOCAL_SHAREPREFERENCE_NAME = "LOCAL_VIDEO_PREFERENCES";  //sharedPreferences的文件名
    private static final String SHAREPREFERENCE_NAME = "VIDEO_PREFERENCES";  //sharedPreferences的文件名


    public String getUrl() {
        // Never returns null: a null or empty url gives an empty string, which ends the definition
        // fallback chain.
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        if (TextUtils.isEmpty(title)) {
            return "未知视频标题";
        }
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getLdUrl() {
        // Example: with only url and sdUrl set, getHdUrl and getSdUrl return sdUrl and getLdUrl
        // returns url.
        return TextUtils.isEmpty(ldUrl) ? getUrl() : ldUrl;
    }

    public void setLdUrl(String ldUrl) {
        this.ldUrl = ldUrl;
    }

    public String getSdUrl() {
        return TextUtils.isEmpty(sdUrl) ? getLdUrl() : sdUrl;
    }

    public void setSdUrl(String sdUrl) {
        this.sdUrl = sdUrl;
    }

    public String getHdUrl() {
        return TextUtils.isEmpty(hdUrl) ? getSdUrl() : hdUrl;
    }

    public void setHdUrl(String hdUrl) {
        this.hdUrl = hdUrl;
    }

    public Date getWatchTime() {
        if (watchTime == null) {
            return new Date();
        }
        return watchTime;
    }

    public void setWatchTime(Date watchTime) {
        this.watchTime = watchTime;
    }

    public long getProgress() {
        return progress;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    /**
     * 获取格式化的观看时间的方法
     */
    public String getFormatProgress() {
        if (progress == -1) {
            return new String("已看完");
        } else if (progress == 0) {
            return new String("未观看");
        } else {
            // progress is in milliseconds. Example: 3725000 gives 3725 seconds, so hour 1, min 2,
            // sec 5; hours appear only when nonzero, and minutes only when hours or minutes are
            // nonzero.
            int miao = (int) (progress / 1000);
            int sec = miao % 60;
            int min = miao / 60 % 60;
            int hour = miao / 3600;
            if (hour > 0) {
                return new String("已观看" + hour + "时" + min + "分" + sec + "秒");
            } else if (min > 0) {
                return new String("已观看" + min + "分" + sec + "秒");
            } else {
                return new String("已观看" + sec + "秒");
            }
        }
    }

    /**
     * 判断观看历史是否是今天的方法
     */
    public boolean isToday() {
        boolean isSameDay = false;
        // Reads the field, not getWatchTime, so an unset time gives false; both dates format in
        // the default time zone.
        if (null != watchTime) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String watchDateStr = sdf.format(watchTime).toString();
            String todayDateStr = sdf.format(new Date()).toString();
            isSameDay = watchDateStr.equals(todayDateStr);
        }
        return isSameDay;
    }

    public static String deleteDefitionFlag(String originalUrl) {
        if (TextUtils.isEmpty(originalUrl)) {
            return "";
        }
        String result = "";
        // Only the first tag found, checked in the order -ld, -hd, -sd, is removed, with every
        // occurrence of it. Example: "v-hd.mp4" gives "v.mp4". With no tag, or an empty result,
        // the original URL is returned.
        if (originalUrl.contains("-ld")) {
            result = originalUrl.replace("-ld", "");
        } else if (originalUrl.contains("-hd")) {
            result = originalUrl.replace("-hd", "");
        } else if (originalUrl.contains("-sd")) {
            result = originalUrl.replace("-sd", "");
        }

        if (TextUtils.isEmpty(result)) {
            return originalUrl;
        }
        return result;
    }

    public static int getDefinitionFlag(String url) {

        // The index matches getDownloadUrl's cases (0 LD, 1 SD, 2 HD), and an untagged URL gives
        // 0; url must not be null.
        int downloadCheckedItem = 0;
        if (url.contains("-ld")) {
            downloadCheckedItem = 0;
        } else if (url.contains("-sd")) {
            downloadCheckedItem = 1;
        } else if (url.contains("-hd")) {
            downloadCheckedItem = 2;
        }

        return downloadCheckedItem;
    }

    public static String getDefinitionString(String url) {
        String definiton = "普清";

        if (url.contains("-ld")) {
            definiton = "普清";
        } else if (url.contains("-sd")) {
            definiton = "标清";
        } else if (url.contains("-hd")) {
            definiton = "高清";
        }
        return definiton;
    }

    /**
     * 转化为json形式的字符串方法
     */
    public String toJson() {
        Gson gs = new Gson();
        // Gson writes the raw fields, without the getter fallbacks, and leaves out the static
        // constants.
        String jsonStr = NBSGsonInstrumentation.toJson(gs, this);
        return jsonStr;
    }

    /**
     * 获取该VideoHistory对象保存在的sharedPreferences的方法
     *
     * @param isLocalPlayerHistroy true:播放地址是本地的
     */
    public static SharedPreferences getSharedPreferences(Context context, boolean isLocalPlayerHistroy) {
        // Local and other play histories use separate files, both in MODE_PRIVATE.
        if (isLocalPlayerHistroy)
            return context.getSharedPreferences(LOCAL_SHAREPREFERENCE_NAME, context.MODE_PRIVATE);
        else
            return context.getSharedPreferences(SHAREPREFERENCE_NAME, context.MODE_PRIVATE);
    }

    public String getDownloadUrl() {
        String url = "";
        switch (MainAct.downloadDefinition) {
            case 0:
                url = getLdUrl();
                break;
            case 1:
                url = getSdUrl();
                break;
            case 2:
                url = getHdUrl();
                break;
            default:
                // Unlike the getters, the default case returns the raw url field, which may be
                // null or empty.
                url = this.url;
                break;
        }
        return url;
    }

    @Override
    public int compareTo(@NonNull VideoHistory videoHistory) {
        // Sorts earlier watch times first, and both sides are read through getWatchTime.
        int flag = 0;
        if (videoHistory.getWatchTime() == null) {
            flag = 1;
        } else {
            Date watchTime2 = videoHistory.getWatchTime();
            if (getWatchTime() == null) {
                flag = -1;
            } else {
                Date watchTime1 = getWatchTime();
                flag = watchTime1.compareTo(watchTime2);
            }
        }
        return flag;
    }
}
