/*
 * Shows the course options passed in by the caller, either for upgrading a course or for adding
 * study hours, and loads the account balance when the screen opens. Tapping a row posts a one-item
 * order for that course. On success the payment screen opens for a result. When it returns
 * RESULT_OK, that result is passed back to this screen's caller and this screen closes. All
 * requests read the session id and uid from the shared account object returned by
 * App.getAccount(context).
 */
package cn.selvenor.pc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import util.HttpUtil;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.domain.UpdateCourse;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.main.TitleBackFragment;
import cn.selvenor.view.CustomToast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChooseCourseTypeAct extends BaseActivity
{
	/**
	 * Comes from the "list" serializable extra, and the list adapter is built over this same list.
	 */
	private ArrayList<UpdateCourse> courses;
	private ListView listView;
	private CourseUpdateAdapter adapter;
	private final int requestCode = 1;

	@Override
	public void onCreate(Bundle paramBundle)
	{
		super.onCreate(paramBundle);
		setContentView(R.layout.act_course_type);
		initViews();
		// The balance reply comes back later through onJsonResponse with id 4.
		loadBalance();
	}

	private void initViews()
	{
		TitleBackFragment withTitle = (TitleBackFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title_act_course_type);
		if (withTitle != null)
		{
			// A missing "type" extra defaults to 0, which gives the upgrade title; any other value
			// gives the add-hours title.
			int type = getIntent().getIntExtra("type", 0);
			withTitle.setTitleText(type == 0 ? "升级课程" : "增加学时");
			withTitle.getRightView().setVisibility(View.GONE);
		}
		@SuppressWarnings("unchecked")
		ArrayList<UpdateCourse> list = (ArrayList<UpdateCourse>) getIntent().getExtras().getSerializable("list");
		this.courses = list;
		listView = (ListView) findViewById(R.id.listView_act_course_type);
		adapter = new CourseUpdateAdapter(this, courses);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> paramAdapterView, View paramView, int position, long paramLong)
			{
				NBSEventTraceEngine.onItemClickEnter(paramView, position, this);
				CustomToast.makeText(context, "正在生成订单", 0).show();
				UpdateCourse course = (UpdateCourse) paramAdapterView.getItemAtPosition(position);
				submitOrder(course);
				NBSEventTraceEngine.onItemClickExit();
			}
		});
	}

	private void submitOrder(final UpdateCourse course)
	{
		// The order always holds exactly one course, so "totalprice" equals that course's price.
		// If a put fails, the stack trace is printed and the request is still sent with the fields
		// added so far.
		JSONObject params = new JSONObject();
		try
		{
			params.put("sessionid", App.getAccount(context).getSessionid());
			params.put("uid", App.getAccount(context).getUid());
			params.put("totalprice", course.getPrice());
			JSONArray list = new JSONArray();
			JSONObject obj = new JSONObject();
			obj.put("courseid", course.getCourseid());
			obj.put("coursename", course.getCoursename());
			obj.put("typeid", course.getTypeid());
			obj.put("price", course.getPrice());
			list.put(obj);
			params.put("list", list);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		HttpUtil.postJson("https://localapi2.example/api/buyadded_v2.ashx", params, new Response.Listener<JSONObject>()
		{

			@Override
			public void onResponse(JSONObject result)
			{
				// optInt returns 0 when "errcode" is absent, so a reply without it takes the
				// success branch.
				int errCode = result.optInt("errcode");
				String errMsg = result.optString("errmsg");
				if (errCode == 0)
				{
					Intent intent = new Intent(ChooseCourseTypeAct.this, AddTimePayAct.class);
					intent.putExtra("orderguid", result.optString("orderguid"));
					intent.putExtra("orderid", result.optString("orderid"));
					// The server sends the price as a string, and it is converted here so the
					// payment screen receives a Double extra.
					intent.putExtra("orderprice", Double.valueOf(result.optString("orderprice")));
					intent.putExtra("course", course);
					// onActivityResult ignores the request code and reacts only to the result
					// code.
					startActivityForResult(intent, 0);
				}
				else
				{
					showToast(errMsg);
				}
			}
		}, new Response.ErrorListener()
		{

			@Override
			public void onErrorResponse(VolleyError arg0)
			{
				// 请求失败时提示用户
				showToast("网络错误，请稍后重试");
			}
		});
	}

	private void loadBalance()
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sessionid", App.getAccount(context).getSessionid()));
		params.add(new BasicNameValuePair("uid", App.getAccount(context).getUid()));
		// Id 4 routes the reply to the matching case in onJsonResponse.
		requestWithParams("https://api2.example/Api/mybalance.ashx", params, 4);
	}

	@Override
	protected void onJsonResponse(JSONObject rsp, int id)
	{
		switch (id)
		{
		case 4:
			App.getAccount(context).setBalance(rsp.optDouble("balance"));
			if (rsp.has("bkgold"))
			{
				// Only the whole part of bkgold is kept: "12.50" splits on the dot into "12" and
				// is stored as 12. A value with no dot is parsed whole.
				App.getAccount(context).setBkgold(Integer.parseInt((rsp.optString("bkgold").split("\\."))[0]));
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A RESULT_OK from the payment screen is passed on to this screen's caller, and this
		// screen closes.
		if (resultCode == RESULT_OK)
		{
			setResult(RESULT_OK);
			finish();
		}
	}
}
