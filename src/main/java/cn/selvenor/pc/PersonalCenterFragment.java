/*
 * Drives the personal-center screen inside MainAct: it wires the menu entries to activities, shows
 * a red point while any stored push message is unread, and refreshes the account's member info and
 * balance. The two loads go out through requestWithId with ids 7 and 8. onJsonResponse routes each
 * reply by that id into the shared App account object. Responses and errors are dropped once the
 * fragment is no longer added. handler20 lets other threads ask for a category course load (what
 * 0) or an alert (what 1000).
 */
package cn.selvenor.pc;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import util.HttpUtil;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.account.AccountInfoAct;
import cn.selvenor.alipush.MessageDao;
import cn.selvenor.alipush.MessageEntity;
import cn.selvenor.main.MainAct;
import cn.selvenor.main.StudyHistoryAct;
import cn.selvenor.question.BaseQuestionFragment;
import cn.selvenor.question.PerformanceReportAct;
import cn.selvenor.question.SelectUnitAct;
import cn.selvenor.view.RedPointTextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalCenterFragment extends BaseQuestionFragment implements
		View.OnClickListener {
	private View rootView;

	private MainAct mainActivity;
	private MessageDao messageDao;
	private RedPointTextView noticeView;
	private String categoryId;
	@SuppressLint("HandlerLeak")
	private Handler handler20 = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0: {
				// Uses the categoryId field as it stands at the moment the message is handled, not
				// when it was sent.
				loadCoursesByCategory(categoryId);
				break;
			}
			case 1000: {
				showAlert(String.valueOf(msg.obj));
				break;
			}
			}

			super.handleMessage(msg);
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment assumes MainAct is its host, and the cast throws otherwise. Later handlers
		// read MainAct's homeFragment and slidingMenu through this reference.
		mainActivity = (MainAct) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_personal_center, null);

		// This back entry has its own listener that calls logout directly, instead of going
		// through the shared onClick switch.
		rootView.findViewById(R.id.bkw_login_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						NBSEventTraceEngine.onClickEventEnter(v, this);
						logout();
						NBSEventTraceEngine.onClickEventExit();
					}
				});
		rootView.findViewById(R.id.lyt_account).setOnClickListener(this);
		rootView.findViewById(R.id.fragment_personal_notice).setOnClickListener(
				this);
		rootView.findViewById(R.id.error_collect_note_personal_center)
				.setOnClickListener(this);
		rootView.findViewById(R.id.studyhistory_personal_center)
				.setOnClickListener(this);
		rootView.findViewById(R.id.performance_personal_center)
				.setOnClickListener(this);
		rootView.findViewById(R.id.settings_personal_center).setOnClickListener(
				this);
		rootView.findViewById(R.id.personal_center_buy_vip).setOnClickListener(
				this);
		rootView.findViewById(R.id.personal_center_my_vip).setOnClickListener(
				this);
		rootView.findViewById(R.id.settings_function_introduce)
				.setOnClickListener(this);
		rootView.findViewById(R.id.btn_logout).setOnClickListener(
				this);
		rootView.findViewById(R.id.living_personal_center).setOnClickListener(
				this);

		// Both requests start each time the view is created, so coming back to the fragment
		// refreshes the account data. Their results arrive in onJsonResponse under ids 7 and 8.
		loadMemberInfo();
		loadBalance();
		return rootView;
	}

	// 退出
	private void logout() {
		// Leaves this screen by switching MainAct to tab 1, calling the sliding menu's a(), and
		// clearing the static menuPending flag.
		mainActivity.switchTab(1);
		mainActivity.slidingMenu.a();
		MainAct.menuPending = false;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The read state is recomputed on every resume, so the red point reflects messages read on
		// other screens. The DAO and the view are created lazily once and then kept.
		try {
			if (messageDao == null) {
				messageDao = new MessageDao(this.getContext());
			}
			if (noticeView == null) {
				noticeView = (RedPointTextView) rootView
						.findViewById(R.id.fragment_personal_notice);
			}
			if (messageDao.getAll() != null
					&& messageDao.getAll().size() != 0) {
				// The loop shows the point at the first unread message. It hides the point only on
				// reaching the last message when that message is read. The net result is shown if
				// any message is unread, hidden if all are read. Example: read flags [true, false,
				// true] stop at index 1 with the point shown.
				for (int i = 0; i < messageDao.getAll().size(); i++) {
					if (!((MessageEntity) messageDao.getAll().get(i)).isRead()) {
						noticeView.setShow(true);
						break;
					} else if (i == messageDao.getAll().size() - 1
							&& ((MessageEntity) messageDao.getAll().get(i)).isRead()) {
						noticeView.setShow(false);
					}
				}
			} else {
				noticeView.setShow(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onClick(View v) {
		// Each enter call must be matched by onClickEventExit, which is why the early returns
		// below call it before returning.
		NBSEventTraceEngine.onClickEventEnter(v, this);
		switch (v.getId()) {
		// 头像及用户名字
		case R.id.lyt_account:
			startActivity(new Intent(context, AccountInfoAct.class));
			break;
		// 消息通知
		case R.id.fragment_personal_notice:
			startActivity(new Intent(this.context, MessageActivity.class));
			break;
		// 错题笔记
		case R.id.error_collect_note_personal_center:
			// Error notes, study history and the performance report all need a course selected on
			// the home fragment. Without one an alert is shown and nothing is started.
			if (mainActivity.homeFragment.course == null) {
				showAlert("您还未选择课程");
				NBSEventTraceEngine.onClickEventExit();
				return;
			}
			startActivity(new Intent(context, SelectUnitAct.class).putExtra(
					"title", "错题").putExtra("LearnType", "7")
					.putExtra("fromPage", "PersonCenter"));
			break;
		// 学习历史
		case R.id.studyhistory_personal_center:
			if (mainActivity.homeFragment.course == null) {
				showAlert("您还未选择课程");
				NBSEventTraceEngine.onClickEventExit();
				return;
			}
			startActivity(new Intent(context, StudyHistoryAct.class));
			break;

		// 成绩报告
		case R.id.performance_personal_center:
			if (mainActivity.homeFragment.course == null) {
				showAlert("您还未选择课程");
				NBSEventTraceEngine.onClickEventExit();
				return;
			}
			// Name and id are turned into strings with String.valueOf, so the report always
			// receives text extras whatever types the getters return.
			startActivity(new Intent(context, PerformanceReportAct.class)
					.putExtra(
							"courseName",
							String.valueOf(mainActivity.homeFragment.course
									.getCourseName())).putExtra(
							"courseid",
							String.valueOf(mainActivity.homeFragment.course
									.getCourseId())));

			break;
		// 购买vip
		case R.id.personal_center_buy_vip:
			// Started through MainAct with request code 9, so the result goes to the activity.
			// Code 9 is also the code onActivityResult below answers by reloading MainAct's
			// courses.
			this.mainActivity.startActivityForResult(new Intent(context,
					EightExamVip.class).putExtra("isBuy", true), 9);
			break;
		// 我的vip
		case R.id.personal_center_my_vip:
			this.mainActivity.startActivity(new Intent(context,
					EightExamVip.class).putExtra("isBuy", false));
			break;
		// 功能介绍
		case R.id.settings_function_introduce:
			this.mainActivity.startActivity(new Intent(context,
					EightExamFunction.class));
			break;
		// 设置
		case R.id.settings_personal_center:
			startActivity(new Intent(context, PersonalSettings.class));
			break;
		// 打开应用宝下载页
		case R.id.living_personal_center: {
			Uri uri = Uri.parse("http://a.app.qq.com/o/simple.jsp?pkgname="
					+ "cn.bkw");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			this.startActivity(intent);
			break;
		}
		// 退出
		case R.id.btn_logout:
			// Logout here simulates a click on the sliding menu's safe-exit label, so the exit
			// runs through that label's own handler.
			mainActivity.slidingMenu.findViewById(R.id.lbl_safe_exit)
					.performClick();
			break;
		}
		NBSEventTraceEngine.onClickEventExit();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// -1 is Activity.RESULT_OK. Cancelled results, and results without a data Intent, are
		// ignored. Request code 0 logs out, and code 9, the VIP purchase, reloads MainAct's
		// courses.
		if (-1 == resultCode && data != null) {
			switch (requestCode) {
			case 0:
				logout();
				break;
			case 9:
				if (resultCode == -1) {
					this.mainActivity.loadMyCourses();
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// 加载用户数据
	private void loadMemberInfo() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sessionid", App.getAccount(context).getSessionid());
		params.put("uid", App.getAccount(context).getUid());
		requestWithId("https://api2.service.example/Api/mcinfo.ashx", params, 7);
	}

	// 查询余额
	private void loadBalance() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sessionid", App.getAccount(context).getSessionid());
		params.put("uid", App.getAccount(context).getUid());
		requestWithId("https://api2.service.example/Api/mybalance.ashx", params,
				8);
	}

	@Override
	protected void onJsonResponse(JSONObject json, int requestId)
			throws Exception {
		// Replies can arrive after the fragment has been detached, when its context is no longer
		// usable. They are dropped before the base class sees them.
		if (!isAdded()) {
			return;
		}
		super.onJsonResponse(json, requestId);
		switch (requestId) {
		case 7:
			// optDouble yields NaN when balance is absent or not numeric.
			App.getAccount(context).setBalance(json.optDouble("balance"));
			App.getAccount(context).setExamination(
					json.optString("examination"));
			// coursecount must be a plain integer string. A missing value becomes "" and makes
			// parseInt throw, as does a non-numeric one. The remaining setters are then skipped
			// and the exception leaves this method.
			App.getAccount(context).setCoursecount(
					Integer.parseInt((json.optString("coursecount"))));
			App.getAccount(context).setNoticecount(
					json.optString("noticecount"));
			App.getAccount(context)
					.setOrdercount(json.optString("ordercount"));
			App.getAccount(context).setRebatecount(
					json.optString("rebatecount"));
			break;
		case 8:
			App.getAccount(context).setBkgold(
					Integer.parseInt(json.optString("bkgold", "0").split("\\.")[0]));
			break;
		}
	}

	@Override
	protected void onNetworkError(int requestId) {
		if (!isAdded()) {
			return;
		}
		super.onNetworkError(requestId);
	}

	@Override
	protected void onBizError(int requestId) {
		if (!isAdded()) {
			return;
		}
		super.onBizError(requestId);
	}

	private void loadCoursesByCategory(String CategoryId) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("categoryid", CategoryId);
		HttpUtil.postString("https://api.service.example/App/getcoursebycategory_v3.ashx",
				params, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						handleCourseList(response);
					}

					public void handleCourseList(String courseList) {
						if (!isAdded()) {
							return;
						}
						try {
							// The body is URL-decoded as UTF-8 before it is parsed as JSON.
							courseList = URLDecoder.decode(courseList, "utf-8");
							JSONObject jsonObject = new JSONObject(courseList);
							int errorCode = jsonObject.optInt("errcode");// 错误码
							// Only errcode 0 leads anywhere. Any other code ends without a
							// message, and parse failures are only printed.
							if (errorCode == 0) {
								JSONArray jsonArray = jsonObject
										.optJSONArray("courselist");
								String coursetype = jsonObject
										.optString("coursetype");
								if (jsonArray != null && jsonArray.length() > 0) {
									// The whole decoded response goes to PackageListAct as a JSON
									// string in the exam extra, not just the extracted course
									// array.
									startActivity(new Intent(context,
											PackageListAct.class).putExtra(
											"exam", jsonObject.toString()));
								} else {
									showAlert("暂无课程");
								}

							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError e) {
						e.printStackTrace();
					}
				});
	}

}
