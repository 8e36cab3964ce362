/*
 * Polling task that reports the user as online in the current course and forces the screen closed
 * when the account is in use elsewhere. Each onTick posts sessionid, courseid, type and uid with
 * the listener built by getListener.
 */
package util;

import android.app.Activity;
import android.view.View;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.domain.Course;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.view.BaseDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineStatusRequest extends PollingTask {

    private String type;
    private Course course;

	public OnlineStatusRequest(BaseActivity activity, String type) {
		super(activity);
		this.type = type;
	}

	@Override
	protected Response.Listener<String> getListener() {
		// Builds a new listener on every call and stores it in the inherited listener field.
		this.listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String result) {
				try {
					JSONObject object=NBSJSONObjectInstrumentation.init(result);
					int errorCode=object.optInt("errcode");
					// Only errcode 40057 is handled: a dialog says the account is logged in
					// elsewhere, and its button sets RESULT_OK and finishes the activity.
					if (errorCode==40057){
						activity.showDialog("您的账号在其他地方登录学习，您将被迫退出", new BaseDialog.OnDialogButtonClickListener() {
                            @Override
                            public void onButtonClick(int position, View v) {
                                activity.setResult(Activity.RESULT_OK);
                                activity.finish();
                            }
                        });
					}
                } catch (JSONException e) {
                    e.printStackTrace();
                    activity.showToast(R.string.unknown_json);
                }
			}
		};
		return this.listener;
	}

    public void setCourse(Course course){
        this.course=course;
    }

	@Override
	protected void onTick(){
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sessionid", App.getAccount(activity).getSessionid());
        // The first course found is kept, so a later change to the app's course is seen only
        // through setCourse.
        if (course==null)
            course=App.getInstance().course;
        // With no course or id 0 the tick sends nothing.
        if (course==null||course.getCourseId()==0){
            return;
        }
        params.put("courseid", String.valueOf(course.getCourseId()));
        params.put("type", type);
        params.put("uid", App.getAccount(activity).getUid());
        HttpUtil.postString("https://api.service.example/App/setonline.ashx", params, getListener(), new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only printed.
                error.printStackTrace();
            }
        });
	}

}
