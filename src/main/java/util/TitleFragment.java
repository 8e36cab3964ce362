/*
 * Fetches a course's unit or knowledge-point lists and starts a practice session by loading a
 * paper from the server and opening a question screen. Callers use loadUnits or
 * loadKnowledgePoints and get parsed items back through PaperLoadCallback. startUnitPractice
 * records the chosen unit, then asks for the last paper. The user then either resumes that paper
 * after a confirmation dialog or gets a fresh one from loadInitPaper. Every request uses
 * buildParams, which reads currentUnit and learnType. MainAct.initialized picks between two
 * endpoint sets and between QuestionActNew and QuestionAct, and the parsed paper is kept on the
 * App singleton.
 */
package util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;

import cn.selvenor.App;
import cn.selvenor.ExamTypeHelper;
import cn.selvenor.R;
import cn.selvenor.domain.Knowledge;
import cn.selvenor.domain.TestPaper;
import cn.selvenor.domain.TestPaperNew;
import cn.selvenor.domain.Unit;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.main.MainAct;
import cn.selvenor.question.QuestionAct;
import cn.selvenor.questionnew.QuestionActNew;
import cn.selvenor.view.BaseDialog;
import cn.selvenor.view.LoadingDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TitleFragment {
	private final String tag = TitleFragment.class.getSimpleName();
	/**
	 * Created lazily by showLoading and reused. Paper requests use this dialog, while list
	 * requests and loadLastPaper use the activity's own indicator through showLoading(false).
	 */
	private LoadingDialog loadingDialog;
	/**
	 * Set only by startUnitPractice. Until then buildParams passes null to
	 * ExamTypeHelper.getUnitIdFor, which is what the list requests send.
	 */
	private Unit currentUnit;
	/**
	 * Overwritten by each load call, so both list listeners deliver to whichever callback was set
	 * last.
	 */
	private PaperLoadCallback callback;
	private BaseActivity activity;
	private Context context;
	private String learnType;

	public TitleFragment(Context context, String learnType) {
		// The context must be a BaseActivity, or this cast throws ClassCastException at
		// construction.
		this.activity = (BaseActivity) context;
		this.context = context;
		this.learnType = learnType;
	}

	private void showLoading(String message, boolean canCancel) {
		// No dialog is shown while the activity is finishing.
		if (!((Activity) context).isFinishing()) {
			if (loadingDialog == null) {
				loadingDialog = LoadingDialog.createDialog(context);
			}
			// An empty message leaves whatever text the reused dialog already holds.
			if (!TextUtils.isEmpty(message)) {
				loadingDialog.setMessage(message);
			}
			if (loadingDialog != null) {
				loadingDialog.show();
				loadingDialog.setCancelable(canCancel);
			}
		}
	}

	private void hideLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	/**
	 * The list holds Unit objects after loadUnits and Knowledge objects after loadKnowledgePoints.
	 */
	public interface PaperLoadCallback { //数据加载完成后的回调
		void onDataLoaded(List<Object> datas);
	}

	//获取单元下的章节。威客加载单元不同(参照传入的参数)
	public void loadUnits(PaperLoadCallback callback) {
		this.callback = callback;
		activity.showLoading(false);
		String url;
		HashMap<String, String> params = buildParams();
		// learnType "18" uses its own endpoint and response format, which the first branch of
		// unitListListener parses.
		if (TextUtils.equals(learnType, "18")) {
			url = "https://api.quizhost.example/App/" + "getcrosstalkunit.ashx";
		} else {
			url = "https://api.quizhost.example/App/" + "getunit_v2.ashx";
		}
		// Failures go to an ErrorHandler with no message, which closes the indicators without a
		// toast.
		HttpUtil.postString(url, params, unitListListener, new ErrorHandler());
	}

	//获取知识点的列表
	public void loadKnowledgePoints(PaperLoadCallback callback) {
		this.callback = callback;
		activity.showLoading(false);
		String url;
		// This uses a different host from the unit endpoints but the same parameters from
		// buildParams.
		url = "https://localapi.quizhost.example/app/showknowpoint/getsonnodelist.ashx";
		HttpUtil.postString(url, buildParams(), knowledgeListener, new ErrorHandler());
	}


	/**
	 * 开始答题，答题前先加载上次答题，在加载上次答题监听中进行
	 */
	public void startUnitPractice(int position, Unit unit, Unit totalUnit) {
		activity.showLoading(false);
		// Both fields are set because buildParams reads currentUnit for the unitid of the paper
		// requests that follow.
		App.getInstance().unit = unit;
		currentUnit = unit;
		// A unit with zero questions stops here and dismisses the indicator opened just above.
		if (currentUnit.getQuecount() == 0) {
			LogUtil2.logInfo(tag, "题目列表为空");
			activity.dismissLoading();
			activity.showToast("您查找的题目列表为空");
		} else {
			// For "15" the total unit replaces the chosen one, so the requests carry totalUnit's
			// id. When position is above 0, loadLastPaper runs only after a dialog button is
			// pressed, and the return keeps it from also running immediately.
			if (TextUtils.equals(learnType, "15")) {
				App.getInstance().unit = totalUnit;
				currentUnit = totalUnit;
				if (position > 0) {        //只有第0位可以免费试用哟
					activity.showDialog("亲，只有一章可以免费试用哟", new BaseDialog.OnDialogButtonClickListener() {
						@Override
						public void onButtonClick(int which, View button) {
							loadLastPaper();
						}
					});
					return;
				}
			}
			// For learnType "1" no paper is requested; only the indicator is closed.
			if (!"1".equals(learnType)) {
				loadLastPaper();
			} else {
				activity.dismissLoading();
			}
		}
	}

	/**
	 * 加载上次练习答卷
	 */
	private void loadLastPaper() {
		HashMap<String, String> params = buildParams();
		// This handler carries a message, so a failed request shows it as a toast.
		HttpUtil.postString("https://api.quizhost.example/App/" + "getlastpaper.ashx", params, lastPaperListener, new ErrorHandler("当前章节暂无试题"));
	}

	/**
	 * 构建http请求参数集合
	 */
	private HashMap<String, String> buildParams() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("sessionid", App.getAccount(activity).getSessionid());
		map.put("uid", App.getAccount(activity).getUid());
		map.put("courseid", String.valueOf(App.getInstance().course.getCourseId()));
		// The unit id depends on both learnType and currentUnit, so it changes when "15" swaps in
		// totalUnit.
		map.put("unitid", ExamTypeHelper.getUnitIdFor(learnType, currentUnit));
		map.put("type", learnType);
		map.put("videosource", "aly");
		return map;
	}

	/**
	 * 请求初始化问题
	 */
	private void loadInitPaper() {
		HashMap<String, String> params = buildParams();
		String url = null;
		// The local dialog is used here and hidden by paperListener, since lastPaperListener
		// already dismissed the activity indicator.
		showLoading("正在为您私人定制题库", false);

		// paperListener reads the same flag to pick its parser, so the flag must not change
		// between request and response.
		if (MainAct.initialized) {
			if (TextUtils.equals(learnType, "7")) {
				// Only the newer endpoint, and only for learnType "7", gets questionnumber "0".
				params.put("questionnumber", "0");
			}
			url = "https://api.quizhost.example/App/" + "loadpaper/loadnewpaper.ashx";
			HttpUtil.postString(url, params, paperListener, new ErrorHandler());
		} else {
			url = "https://localapi.quizhost.example/App/" + "loadpaper/loadinit_v3.2.ashx";
			HttpUtil.postString(url, params, paperListener, new ErrorHandler());
		}
	}

	/**
	 * 按要求请求特定的问题
	 */
	private void loadPaperById(String paperId) {
		HashMap<String, String> params = buildParams();
		String url = null;
		// The paper id is added to the shared params; both branches deliver to
		// recordPaperListener.
		params.put("paperid", paperId);
		showLoading("正在为您私人定制题库", false);
		if (MainAct.initialized) {
			url = "https://api.quizhost.example/App/" + "loadpaper/loadrecordpaper.ashx";
			HttpUtil.postString(url, params, recordPaperListener, new ErrorHandler());
		} else {
			url = "https://api.quizhost.example/App/" + "loadinitbylid_v2.ashx";
			HttpUtil.postString(url, params, recordPaperListener, new ErrorHandler());
		}

	}

	/**
	 * Closes both the activity indicator and the local dialog, because the failed request may have
	 * opened either one. The no-argument constructor passes null, so no toast is shown.
	 */
	class ErrorHandler implements Response.ErrorListener {
		private String message;

		public ErrorHandler(String message) {
			this.message = message;
		}

		public ErrorHandler() {
			this(null);
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			activity.dismissLoading();
			hideLoading();
			if (!TextUtils.isEmpty(message)) {
				activity.showToast(message);
			}
			error.printStackTrace();
		}
	}

	/**
	 * 获取所有下一层单元列表成功
	 */
	private Response.Listener<String> unitListListener = new Response.Listener<String>() {
		@Override
		public void onResponse(final String jsonStr) {
			activity.dismissLoading();
			try {
				// Only this response is URL-decoded as UTF-8 before JSON parsing; a decoding
				// failure lands in the catch below.
				final String decoded = URLDecoder.decode(jsonStr, "utf-8");
				final JSONObject json = new JSONObject(decoded);
				final List<Object> pointList = new ArrayList<Object>();
				// A missing "list" yields an empty list for the callback. A missing key in any
				// item throws and drops the whole response.
				if (TextUtils.equals(learnType, "18")) { //威客自己处理
					if (json.has("list")) {
						JSONArray array = json.getJSONArray("list");
						JSONObject childObject;
						Unit unit;
						for (int i = 0; i < array.length(); i++) {
							childObject = array.getJSONObject(i);
							unit = new Unit();
							unit.setUnitIdStr(childObject.getString("crosstalk_id"));
							unit.setTitle(childObject.getString("crosstalk_title"));
							unit.setContent(childObject.getString("crosstalk_content"));
							unit.setTime(childObject.getString("crosstalk_timelength"));
							unit.setWatchState(childObject.getString("crosstalk_watchstate"));
							pointList.add(unit);
						}
					}
				} else {
					// optJSONArray means a missing "val" delivers an empty list rather than
					// throwing.
					JSONArray jsonArray = json.optJSONArray("val");
					JSONObject jsonObject = null;
					if (jsonArray != null) {
						int length = jsonArray.length();
						pointList.clear();
						for (int i = 0; i < length; i++) {
							jsonObject = jsonArray.optJSONObject(i);
							// For learnType "14", items are added without the quecount check.
							if (TextUtils.equals("14", learnType)) {
								if (jsonObject.optString("title") != null) {
									pointList.add(new Gson().fromJson(jsonObject.toString(), Unit.class));
								}
							} else {
								int questionCount;
								try {
									// A missing or non-integer quecount becomes -1, so the item is
									// kept and only an explicit 0 is dropped. For example, 0 is
									// dropped, 5 is kept and a missing count (-1) is kept.
									questionCount = jsonObject.getInt("quecount");
								} catch (JSONException e) {
									questionCount = -1;
									e.printStackTrace();
								}
								if (questionCount != 0) {
									pointList.add(new Gson().fromJson(jsonObject.toString(), Unit.class));
								}
							}
						}
					}
				}
				if (callback != null) {
					callback.onDataLoaded(pointList);
				}
			} catch (Exception e) {
				activity.dismissLoading();
				activity.showToast(R.string.unknown_json);
				e.printStackTrace();
			}
		}
	};

	/**
	 * 获取知识点列表成功
	 */
	private Response.Listener<String> knowledgeListener = new Response.Listener<String>() {
		@Override
		public void onResponse(final String jsonStr) {
			activity.dismissLoading();
			try {
				final JSONObject json = new JSONObject(jsonStr);
				final int errcode = json.optInt("errcode");
				// optInt returns 0 when errcode is absent, so that counts as success. A non-zero
				// errcode silently does nothing, with no callback and no toast.
				if (errcode == 0) {
					final List<Object> pointList = new ArrayList<Object>();
					JSONObject jsonObjectKnowledge = null;
					pointList.clear();
					// getJSONArray throws when "list" is missing, which ends in the catch and its
					// toast.
					JSONArray dataArray = json.getJSONArray("list");
					for (int i = 0; i < dataArray.length(); i++) {
						jsonObjectKnowledge = dataArray.optJSONObject(i);
						if (dataArray.optJSONObject(i).optString("NodeId") != null) {
							pointList.add(new Gson().fromJson(jsonObjectKnowledge.toString(), Knowledge.class));
						}
					}
					if (callback != null) {
						callback.onDataLoaded(pointList);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				activity.showToast(R.string.unknown_json);
			}
		}
	};

	/**
	 * 请求获取上次练习成功
	 */
	private Response.Listener<String> lastPaperListener = new Response.Listener<String>() {
		@Override
		public void onResponse(final String jsonStr) {
			// This indicator is closed before branching; the next request opens the local dialog
			// instead.
			activity.dismissLoading();
			try {
				final JSONObject json = new JSONObject(jsonStr);
				final int errcode = json.optInt("errcode");
				final String errmsg = json.optString("errmsg");
				if (errcode == 0) {
					final String paperId = json.optString("paperid");
					if (paperId.equals("0")) {  //0：表示没有上次的学习记录
						loadInitPaper();
					} else {
						// When StringUtil.isDoubleClick returns true, no dialog appears and no
						// paper is loaded.
						if (!StringUtil.isDoubleClick()) {
							Resources resource = activity.getResources();
							activity.showTwoButtonDialog(resource.getString(R.string.app_alert),
									"是否导入最近一次的学习记录？",
									resource.getString(R.string.app_confirm),
									new BaseDialog.OnDialogButtonClickListener() {
										@Override
										public void onButtonClick(int which, View button) {
											// Confirming resumes the recorded paper by id;
											// cancelling loads a fresh paper through
											// loadInitPaper.
											loadPaperById(paperId);
										}
									},
									resource.getString(R.string.app_cancel),
									new BaseDialog.OnDialogButtonClickListener() {
										@Override
										public void onButtonClick(int which, View button) {
											loadInitPaper();
										}
									});
						}
					}
				} else {
					// A non-zero errcode shows the server's errmsg.
					activity.showToast(errmsg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				activity.showToast(R.string.unknown_json);
			}
		}
	};

	/**
	 * 请求获取题目列表成功
	 */
	private Response.Listener<String> paperListener = new Response.Listener<String>() {
		@Override
		public void onResponse(final String jsonStr) {
			hideLoading();
			try {
				final JSONObject jsonRoot = new JSONObject(jsonStr);
				//新题库框架的逻辑
				if (MainAct.initialized) {
					// The parsed paper is stored on App before the activity starts. A null or
					// empty paper shows a toast instead.
					App.getInstance().testPaperNew = TestPaperNew.parse(jsonRoot);
					if (App.getInstance().testPaperNew != null && App.getInstance().testPaperNew.getQuestionList().size() > 0) {
						Intent intent = new Intent(activity, QuestionActNew.class);
						intent.putExtra("isAnalysisMode", false);
						intent.putExtra("learnType", learnType);
						activity.startActivity(intent);
					} else {
						activity.showToast("当前章节暂无试题");
					}
				} else { //旧题库框架的逻辑
					App.getInstance().testPaper = TestPaper.parse(jsonRoot);
					if (App.getInstance().testPaper != null && App.getInstance().testPaper.getQuestionList().size() > 0) {
						// Only the older path sets enabled and starts with request code 1, so its
						// result returns to the host activity's onActivityResult.
						App.getInstance().enabled = true;
						Intent intent = new Intent(activity, QuestionAct.class);
						intent.putExtra("learnType", learnType);
						activity.startActivityForResult(intent, 1);
					} else {
						activity.showToast("当前章节暂无试题");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				activity.showToast(R.string.unknown_json);
			}
		}
	};

	/**
	 * 请求获取上次练习成功
	 */
	private Response.Listener<String> recordPaperListener = new Response.Listener<String>() {
		@Override
		public void onResponse(final String jsonStr) {
			hideLoading();
			try {
				final JSONObject json = new JSONObject(jsonStr);
				final int errcode = json.optInt("errcode");
				// Errcode 40051 triggers isFeatureEnabled with the session id, and parsing still
				// continues afterwards.
				if (40051 == errcode) {
					activity.isFeatureEnabled(App.getAccount(activity).getSessionid());
				}
				//新题库框架的逻辑
				if (MainAct.initialized) {
					App.getInstance().testPaperNew = TestPaperNew.parse(json);
					if (App.getInstance().testPaperNew != null && App.getInstance().testPaperNew.getQuestionList().size() > 0) {
						Intent intent = new Intent(activity, QuestionActNew.class);
						intent.putExtra("isAnalysisMode", false);
						intent.putExtra("learnType", learnType);
						activity.startActivity(intent);
					} else {
						activity.showToast("当前章节暂无试题");
					}
				} else {     //旧题库框架的逻辑
					App.getInstance().testPaper = TestPaper.parse(json);
					if (App.getInstance().testPaper != null && App.getInstance().testPaper.getQuestionList().size() > 0) {
						Intent intent = new Intent(activity, QuestionAct.class);
						intent.putExtra("learnType", learnType);
						activity.startActivityForResult(intent, 1);
					} else {
						activity.showToast("当前章节暂无试题");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				activity.showToast(R.string.unknown_json);
			}
		}
	};

	/**
	 * Passes each of the five listeners' hash codes to HttpUtil.cancelRequests. Neither loading
	 * indicator is dismissed here.
	 */
	public void cancelRequests() {
		if (unitListListener != null)
			HttpUtil.cancelRequests(Integer.valueOf(unitListListener.hashCode()));
		if (knowledgeListener != null)
			HttpUtil.cancelRequests(Integer.valueOf(knowledgeListener.hashCode()));
		if (lastPaperListener != null)
			HttpUtil.cancelRequests(Integer.valueOf(lastPaperListener.hashCode()));
		if (paperListener != null)
			HttpUtil.cancelRequests(Integer.valueOf(paperListener.hashCode()));
		if (recordPaperListener != null)
			HttpUtil.cancelRequests(Integer.valueOf(recordPaperListener.hashCode()));
	}
}
