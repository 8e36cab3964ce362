/*
 * Lists courses as Vip entries, either the current course's offerings for purchase or the user's
 * own memberships. init reads "isBuy", binds an empty list to a CourseNameAdapter, then requests
 * data with code 0 (buy mode, by course id) or code 1 (my courses, by selected exam category).
 * onJsonResponse refills the shared vipList in place and posts message 2, so the adapter refreshes
 * on the main thread. Tapping a row opens EightExamBuyVip in buy mode or EightExamVipContent
 * otherwise, passing the Vip as "vip".
 */
package cn.selvenor.pc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.domain.Vip;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.main.LeftMenuFragment;
import cn.selvenor.main.TitleBackFragment;
import cn.selvenor.view.BaseDialog;

import com.google.gson.Gson;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EightExamVip extends BaseActivity {
	private ListView courseListView;
	private ArrayList<Vip> vipList;
	private CourseNameAdapter adapter;
	private boolean isBuy;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		setContentView(R.layout.act_eight_exam_vip);
		
		init();
	}

	private void init() {
		// isBuy must be read before setupList, which uses it for the title, and before any tap
		// reaches the click listener.
		isBuy = getIntent().getBooleanExtra("isBuy", false);
		setupList();
		if(isBuy){
			loadBoughtCourses();
		}else{
			loadMyCourses();
		}
	}
	
	// 我的课程界面
	private void loadMyCourses(){
		// With no selected exam or an empty exam id, no request is made; the list stays empty and
		// the empty view shows.
		if(LeftMenuFragment.exam==null || LeftMenuFragment.exam.getId().isEmpty()){
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("sessionid", App.getAccount(context).getSessionid());
		params.put("uid", App.getAccount(context).getUid());
		params.put("categoryid", LeftMenuFragment.exam.getId());
		requestData("http://api3.course-service.example:8080/member/getmycoursemember", params, 1);
	}

	// 购买课程界面
	// 第一步
	private void loadBoughtCourses() {
		Map<String, String> params = new HashMap<String, String>();
		
		// With no current course, a dialog finishes the activity on any button, and no request is
		// sent.
		if (App.getInstance().course == null) {
			showDialog("当前课程为空，请去主页选择课程", new BaseDialog.OnDialogButtonClickListener() {
				@Override
				public void onButtonClick(int buttonId, View dialogView) {
					finish();
				}
			});
			return;
		}
		// Appending "" turns the course id into the String the parameter map needs.
		params.put("courseid", App.getInstance().course.getCourseId()+"");
		requestData("https://api.course-portal.example/App/getcourselistbycourseid.ashx", params, 0);
	}

	private void setupList() {
		// 显示标题
		((TitleBackFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title)).setTitle(isBuy ? "购买课程" : "我的课程");

		courseListView = (ListView) findViewById(R.id.act_eight_exam_vip_listview);
		// The adapter keeps this same list instance; onJsonResponse clears and refills it rather
		// than replacing it, so notifyDataSetChanged sees the new rows.
		vipList = new ArrayList<Vip>();
		
		adapter = new CourseNameAdapter(context, R.layout.item_select_unit, vipList);
		courseListView.setAdapter(adapter);
		courseListView.setEmptyView(findViewById(R.id.act_eight_exam_vip_listview_none));
		courseListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				NBSEventTraceEngine.onItemClickEnter(view, position, this);
				// The row item is the Vip stored in vipList, and it is passed as a Serializable
				// extra.
				Vip vip = (Vip) parent.getItemAtPosition(position);
				if (isBuy) {
					startActivity(new Intent(context, EightExamBuyVip.class).putExtra("vip", vip));
				} else {
					startActivity(new Intent(context, EightExamVipContent.class).putExtra("vip", vip));
				}
				NBSEventTraceEngine.onItemClickExit();
			}
		});
	}

	@Override
	protected void onJsonResponse(JSONObject result, int requestCode) {
		switch (requestCode) {
		case 0:
			// Buy-mode entries carry only a course id and title; EightExamBuyVip fills in their
			// member ids and prices later.
			JSONArray courselist = result.optJSONArray("courselist");
			vipList.clear();
			if(courselist!=null && courselist.length()!=0){
				for (int i = 0; i < courselist.length(); i++) {
					JSONObject obj = courselist.optJSONObject(i);
					Vip vip = new Vip();
					vip.setCourseid(obj.optString("id"));
					vip.setCoursename(obj.optString("title"));
					vipList.add(vip);
				}
			}
			handler16.sendEmptyMessage(2);
			break;
			
		case 1:
			// Each entry is turned into JSON text and mapped to a Vip with Gson, so the response's
			// field names must match Vip's fields.
			JSONArray list = result.optJSONArray("list");
			vipList.clear();
			if(list!=null && list.length()!=0){
				for (int i = 0; i < list.length(); i++) {
					Gson gson = new Gson();
					
					JSONObject obj = list.optJSONObject(i);
					String json = "";
					if(!(obj instanceof JSONObject)){
						json = obj.toString();
					}else{
						json = NBSJSONObjectInstrumentation.toString(obj);
					}
					Vip vip = (Vip) (!(gson instanceof Gson) ? gson.fromJson(json, Vip.class) : NBSGsonInstrumentation.fromJson(gson, json, Vip.class));
					
					vipList.add(vip);
				}
			}
			// The parsed list is also handed to the account through setVipCourse.
			App.getAccount(context).setVipCourse(vipList);
			handler16.sendEmptyMessage(2);
			break;
		}
	}

	private Handler handler16 = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				if(adapter!=null)
				adapter.notifyDataSetChanged();
			}
		}
	};
	
}
