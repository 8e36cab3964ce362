/*
 * Shows a drop-down list of five study areas and opens the screen for the tapped one only after a
 * membership check with the server. Each tap posts the account's session and uid, the channel and
 * the current course id; the asynchronous reply decides whether to ask the user to buy, to offer a
 * restudy request, or to start the matching activity and dismiss the popup. The branches that show
 * dialogs cast the context to MainAct, so the popup is built with that activity.
 */
package cn.selvenor.view;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import util.HttpUtil;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.domain.Course;
import cn.selvenor.main.MainAct;
import cn.selvenor.main.StudyHistoryAct;
import cn.selvenor.pc.EightExamVip;
import cn.selvenor.pc.MyCommentAct;
import cn.selvenor.question.PerformanceReportAct;
import cn.selvenor.question.SelectUnitAct;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CoursePopupWindow extends PopupWindow {
	private Context context;
	/**
	 * Read only by the analysis item, whose intent carries this course's name and id, so the owner
	 * sets it before that item can be tapped.
	 */
	public Course course;
	private String[] titles;
	private Handler messageHandler = new Handler() {
		public void handleMessage(final android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				break;
			}
		};
	};

	@SuppressWarnings("deprecation")
	public CoursePopupWindow(Context context) {
		super(context);
		this.context = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.pop_home, null);
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		ListView listView = (ListView) view.findViewById(R.id.home_list_view);
		// The order matters: the first two titles are also put into their intents by index, and
		// the tap handler matches these exact strings.
		titles = new String[] { "我的收藏", "我的笔记", "学习记录", "学情分析", "我的提问" };
		listView.setAdapter(new ArrayAdapter<String>(context,
				R.layout.pop_home_item, R.id.home_item_text, titles));
		this.setBackgroundDrawable(context.getResources().getDrawable(
				R.color.transparent));
		setFocusable(true);
		setOutsideTouchable(true);
		
		// 添加item的点击事件
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long row) {
				NBSEventTraceEngine.onItemClickEnter(view, position, this);
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("sessionid", App.getAccount(context).getSessionid());
				params.put("uid", App.getAccount(context).getUid());
				params.put("market", App.channel);
				params.put("courseid", App.getInstance().course.getCourseId()+"");
				// The request runs asynchronously, so the exit trace call below returns before any
				// reply arrives; everything after this happens in onResponse.
				HttpUtil.postString("http://api3.exam.example:8080/member/isbuymember",params, new com.android.volley.Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						try {
							JSONObject jsobj = NBSJSONObjectInstrumentation.init(response);
							// optInt yields 0 for a missing field, so a reply without errcode is
							// treated as success and the item opens.
							int errcode = jsobj.optInt("errcode");
							String errmsg = jsobj.optString("errmsg");
							int remainingtime = jsobj.optInt("remainingtime");
							// For example errcode 40001 with remainingtime 0 shows the buy prompt
							// and returns, leaving the popup open; with remainingtime 5 it falls
							// through and opens the item. Codes not listed here also open it.
							switch (errcode) {
							case 0:
								break;
							case 1:
							case 40001:
								if (remainingtime > 0) {
									// 剩余时间不为0天, 可以进入下一步
								}else {
									// 提示购买
									((MainAct) context).showTwoButtonDialog("提示", errmsg, "购买课程", new CustomDialog.OnDialogButtonClickListener() {
										
										@Override
										public void onButtonClick(int which, View view) {
											((MainAct) context).startActivity(new Intent(context, EightExamVip.class).putExtra("isBuy", true));
										}
									}, "取消", null);
									return;
								}
								break;
								
							case 40003:
								// 提示申请重学
								((MainAct) context).showConfirmDialog(99,errmsg, "申请重学",
										"取消");
								return;
								
							}
							
						} catch (JSONException e) {
							// A reply that is not JSON ends up here and still falls through to
							// open the tapped item.
							e.printStackTrace();
						}

						Intent intent = null;	
										
						switch ((String)parent.getItemAtPosition(position)) {
						case "我的收藏":
							intent = new Intent(context, SelectUnitAct.class);
							intent.putExtra("title", titles[0]);
							intent.putExtra("LearnType", "12");
							break;
						case "我的笔记":
							intent = new Intent(context, SelectUnitAct.class);
							intent.putExtra("title", titles[1]);
							intent.putExtra("LearnType", "13");
							break;
						case "学习记录":
							intent = new Intent(context, StudyHistoryAct.class);
							break;
						case "学情分析":
							intent = new Intent(context, PerformanceReportAct.class);
							intent.putExtra("courseName",String.valueOf(CoursePopupWindow.this.course.getCourseName()));
							intent.putExtra("courseid",String.valueOf(CoursePopupWindow.this.course.getCourseId()));
							break;
						case "我的提问":
							intent = new Intent(context, MyCommentAct.class);
							break;
						default:
							break;
						}
						// The default case is the only one that leaves no intent.
						if (intent != null) {
							context.startActivity(intent);
						}
						CoursePopupWindow.this.dismiss();
					}
				}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								// On a network failure nothing opens and the popup stays shown.
								error.printStackTrace();
							}
				});
				NBSEventTraceEngine.onItemClickExit();
			}
		});
	}
}
