/*
 * Builds study-activity log records and posts each one as a single JSON string, ignoring the
 * response. Every public log method starts from buildParams with an action and module, adds its
 * own fields and passes the map to send. send merges base log parameters, the account's session
 * and user ids, an optional course id and this instance's pageId, and then adds the action fields
 * last. Because later puts overwrite earlier keys, action fields win over any base key of the same
 * name. The instance also owns a Timer that startPeriodic and stopPeriodic drive.
 */
package util;

import android.content.Context;

import cn.selvenor.App;

import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 记录用户学习日志
 */
public class LogCollector {

    private Context context;
    //页面id, 一次访问唯一, 向服务器报告情况共用一个pageid
    private String pageId;
    private Timer timer;

    public LogCollector(Context context) {
        this.context = context;
        pageId = UUID.randomUUID().toString();
        timer = new Timer();
    }

    /**
     * 发送点播日志
     * @param module 所在模块
     */
    public void logWatchVod(String videoid, String module) {
        //点播
        HashMap<String,String> params = buildParams("watchvod", module);
        params.put("channelnumber", videoid);
        send(params);
    }

    /**
     * 发送直播日志
     * @param channelnum 频道编号
     */
    public void logWatchLive(String channelnum, String module) {
        HashMap<String, String> params = buildParams("watchlive", module);
        params.put("channelnumber", channelnum);
        send(params);
    }

    /**
     * 发送练习日志
     * @param params 练习参数
     * @param module 所在模块
     */
    public void logPractice(HashMap<String,String> params, String module) {
        HashMap<String,String> params2 = buildParams("shuati", module);
        // Caller entries are added after action and module, so a params map holding either key
        // replaces them.
        params2.putAll(params);
        send(params2);
    }

    /**
     * 发送考点讲解日志, 模块固定为17
     * @param channelnum 频道编号
     */
    public void logKaodian(HashMap<String,String> params, String channelnum) {
        HashMap<String,String> params2 = buildParams("kaodianjingjie", "17");
        params2.putAll(params);
        // Put last, so channelnum overrides any channelnumber already in params.
        params2.put("channelnumber", channelnum);
        send(params2);
    }

    /**
     * 构建操作参数
     * @param action 操作类型
     * @param module 所在模块
     */
    private HashMap<String,String> buildParams(String action, String module) {
        HashMap<String,String> params = new HashMap<>();
        params.put("action", action);
        params.put("module", module);
        return params;
    }

    /**
	 * 构建用户参数
	 */
	private HashMap<String,String> buildUserParams(){
		HashMap<String,String> params=new HashMap<String,String>();
        params.put("sessionid", App.getAccount(context).getSessionid());
		params.put("userid",App.getAccount(context).getUid());
        // Without a selected course the record carries no courseid key at all.
        if (App.getInstance().course!=null)
		    params.put("courseid", String.valueOf(App.getInstance().course.getCourseId()));
		return params;
	}

    /**
     * post请求发送日志,忽略错误
     * @param params 日志对应参数
     */
    private void send(HashMap<String,String> params) {
        HashMap<String,String> allParams = RequestParams2.buildLogParams(context);
        //添加用户参数
        allParams.putAll(buildUserParams());
        allParams.put("pageid", pageId);
        //日志是post请求, 添加所有参数到body中
        allParams.putAll(params);
        JSONObject object=new JSONObject(allParams);
        HashMap<String,String> postParams=new HashMap<>();
        // The whole merged map travels as a single form field named content.
        postParams.put("content", NBSJSONObjectInstrumentation.toString(object));
        // Null listeners mean both success and failure are dropped.
        HttpUtil.postString("http://studylog.service.example:8082/CollectLog", postParams, null, null);
    }

    /**
     * 定时执行任务, 间隔10秒
     */
    public void startPeriodic(TimerTask task) {
        // stopPeriodic cancels and nulls the timer, and a cancelled Timer cannot schedule again,
        // so a fresh one is made here.
        if (timer == null)
            timer = new Timer();
        // Runs the task at once, then every 10,000 ms; passing a TimerTask that was already
        // scheduled makes Timer.schedule throw IllegalStateException.
        timer.schedule(task, 0, 10000);
    }

    /**
     * 停止定时任务
     */
    public void stopPeriodic() {
        if (timer!=null){
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

}
