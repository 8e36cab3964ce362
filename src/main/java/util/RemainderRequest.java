/*
 * Polling task that reports study seconds for the current course and stops study when the server
 * refuses. onTick reports 60 seconds, stop reports the seconds since the last report before
 * stopping, and sendRemainder resets lastStartTime on each send. Errcode -1 stops polling and
 * offers a purchase dialog; -2 stops and shows the server message, then backs out of the screen.
 */
package util;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.domain.Course;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.pc.PackageListAct;
import cn.selvenor.view.BaseDialog;
import cn.selvenor.view.DialogBuilder;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RemainderRequest extends PollingTask{

    private String type;
    private Course course;
    /**
     * When true, a course id of 0 or type 尊享班 no longer suppresses the report; a null course still
     * does.
     */
    private boolean forced;

    /**
     * 上次启动或发送请求的时间, 停止时用于计算时长
     */
    private long lastStartTime;

    /**
     * Created on first use and reused for later purchase prompts.
     */
    private DialogBuilder dialog;

    public RemainderRequest(BaseActivity activity, String type) {
        super(activity);
        this.type = type;
    }

    @Override
    protected Response.Listener<String> getListener() {
        listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                try {
                    JSONObject object = NBSJSONObjectInstrumentation.init(result);
                    int errCode = object.optInt("errcode");
                    String errMsg = object.optString("errmsg");
                    if (errCode == -1) {
                        // stop itself sends a final elapsed-time report when getTask() is
                        // non-null, before the dialog appears.
                        stop();
                        showPurchaseDialog(errMsg);
                    } else if (errCode == -2) {
                        stop();
                        activity.showDialog(errMsg, new BaseDialog.OnDialogButtonClickListener() {
                            @Override
                            public void onButtonClick(int position, View v) {
                                activity.setResult(Activity.RESULT_OK);
                                activity.onBackPressed();
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        return listener;
    }

    private void showPurchaseDialog(String message) {
        if (dialog == null) {
            dialog = DialogBuilder.create(activity);
        }
            dialog.setMessage(message, Gravity.CENTER)
                    .setNegativeButton("残忍拒绝", new BaseDialog.OnDialogButtonClickListener() {
                        @Override
                        public void onButtonClick(int position, View v) {
                            activity.setResult(Activity.RESULT_OK);
                            activity.onBackPressed();
                        }
                    })
                    .setPositiveButton("立即购买", new BaseDialog.OnDialogButtonClickListener() {
                        @Override
                        public void onButtonClick(int position, View v) {
                            activity.startActivity(new Intent(activity, PackageListAct.class));
                            activity.finish();
                        }
                    });
            dialog.show();
    }

	@Override
	public void start() {
		super.start();
		// Set after super.start so the first elapsed interval begins here.
		lastStartTime = System.currentTimeMillis();
	}

	@Override
	public void stop() {
		if (getTask() != null) {
			// Elapsed time is truncated to whole seconds, so 95,400 ms reports 95.
			sendRemainder((int) ((System.currentTimeMillis() - lastStartTime) / 1000L));
		}
		super.stop();
        // Any retryTask has its requests cancelled and is dropped after polling stops.
        if (retryTask != null) {
            retryTask.cancelRequests();
            retryTask = null;
        }
	}

	@Override
	protected void onTick() {
        // Reports a fixed 60 whatever time has really passed.
        sendRemainder(60);
	}

    public void setForced(boolean forced){
        this.forced=forced;
    }

    public void sendRemainder(int times){
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sessionid", App.getAccount(activity).getSessionid());
        params.put("uid", App.getAccount(activity).getUid());
        if (course==null)
            course=App.getInstance().course;
        // Returning here also leaves lastStartTime unchanged, so a later stop counts from the
        // previous report.
        if (course==null)
            return;
        if (!forced){
            if (course==null||course.getCourseId()==0||course.getCourseType().equals("尊享班")){
                return;
            }
        }
        params.put("courseid", String.valueOf(course.getCourseId()));
        params.putAll(RequestParams2.buildIpParams());

        params.put("times", String.valueOf(times));
        params.put("type", type);
        // Reset when the request is sent, not when it succeeds, so stop counts only time since
        // this report.
        lastStartTime = System.currentTimeMillis();
        HttpUtil.postString("https://api.service.example/App/setremainder.ashx", params, getListener(), new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            	// A failed report logs the message, shows a network-error toast and dismisses any
            	// loading indicator.
            	LogUtil2.logWarn(activity.className, error.getMessage());
            	activity.showToast(R.string.network_error);
        		activity.dismissLoading();
            }
        });
    }

    private CourseManager retryTask;

}
