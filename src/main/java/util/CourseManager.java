/*
 * Finds and opens the course package for the current course or exam category, and checks the
 * user's opened modules and agreement status. The course lookup is a chain of callbacks.
 * selectCourse resolves a category id, either from LeftMenuFragment.exam or through a category
 * request matched by exam title. loadCoursesByCategory then fetches that category's courses, and
 * courseListListener opens a package screen. loadCourseByCourseId enters the same chain through a
 * category-id lookup. The check runs checkCourse and then checkSupplement, passing one loading
 * dialog along and clearing the loading flag when the chain ends. Instance fields carry state
 * between these asynchronous steps.
 */
package util;

import android.content.Intent;
import android.text.TextUtils;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.course.SignAgreementAct;
import cn.selvenor.domain.Course;
import cn.selvenor.domain.Exam;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.main.HomeFragment;
import cn.selvenor.main.LeftMenuFragment;
import cn.selvenor.pc.ChoiceCourseTypeAct;
import cn.selvenor.pc.MyCourseActivity;
import cn.selvenor.pc.PackageListAct;
import cn.selvenor.view.LoadingDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseManager {
	
	/**
	 * Lets a caller receive the resolved category id, instead of this class loading and opening
	 * the course list.
	 */
	public interface CourseCallback {
		void onCourseSelected(String categoryId);
	}
	
	/**
	 * getSupplementType checks these keys in this order; the first one with a non-empty value
	 * decides the coursetype sent with the supplement check.
	 */
	private static final String agreementTypes[] = 
		{ "needxieyi_tiku", "needxieyi_crosstalk", "needxieyi_jingjiang", "needxieyi_live", "needxieyi_xiti" };

	private BaseActivity activity;
	private String categoryId;
	private String courseId;
	/**
	 * Posted as the coursetype filter for the category's courses; setCourseMode fills it, and "99"
	 * makes enterCourse open the user's own courses instead.
	 */
	private String courseType = "";
	/**
	 * Only loadCourseByCourseId sets this to 1, and nothing resets it; after that,
	 * courseListListener opens the course-type chooser instead of the package list.
	 */
	private int selectMode = 0;
	private CourseCallback courseCallback;
	
	/**
	 * Keeps at most the one entry whose id equals courseId and writes it back as "courselist". It
	 * then passes the whole reply as the "exam" extra. When nothing matches, the filtered array is
	 * empty but the screen still opens.
	 */
	private Response.Listener<String> courseListListener = new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			try {
				activity.dismissLoading();
				JSONObject json = new JSONObject(URLDecoder.decode(response, "utf-8"));
				if (json.optInt("errcode") == 0) {
					JSONArray courseListJson = json.optJSONArray("courselist");
					if (courseListJson != null && courseListJson.length() > 0) {
						JSONArray filterJson = new JSONArray();
						for (int i = 0; i < courseListJson.length(); i++) {
							JSONObject course = courseListJson.getJSONObject(i);
							if (TextUtils.equals(course.optString("id"), courseId)) {
								filterJson.put(course);
								break;
							}
						}
						json.put("courselist", filterJson);
						Intent intent = new Intent(activity, PackageListAct.class);
						if (selectMode == 1) {
							// 加载特定课程时进入选择课程包的课程类型界面
							intent.setClass(activity, ChoiceCourseTypeAct.class);
							intent.putExtra("title", activity.getString(R.string.upgrade_course_str));
							intent.putExtra("coursetype", courseType);
						}
						intent.putExtra("isNeedResult", true);
						intent.putExtra("exam", json.toString());
						// 32767 is the request code the host activity must match in
						// onActivityResult to receive the chosen package.
						activity.startActivityForResult(intent, 32767);
					} else {
						activity.showToast("暂无课程");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				activity.dismissLoading();
			}
		}
	};
	
	// 获取考试类别列表接口
	private Response.Listener<String> categoryListener = new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			try {
				JSONObject json = new JSONObject(URLDecoder.decode(response, "utf-8"));
				if (json.optInt("errcode") == 0) {
					JSONArray jsonArray = json.optJSONArray("bigclass");
					if (jsonArray != null && jsonArray.length() > 0) {
						for (int i = 0; i < jsonArray.length(); i++) {
							Exam exam = new Exam();
							JSONObject typeJsonObject = jsonArray.optJSONObject(i);
							exam.setId(typeJsonObject.optString("id"));
							exam.setTitle(typeJsonObject.optString("title"));
							JSONArray categoryArray = typeJsonObject.optJSONArray("smallclass");
							if (categoryArray != null && categoryArray.length() > 0) {
								for (int j = 0; j < categoryArray.length(); j++) {
									JSONObject category = categoryArray.optJSONObject(j);
									// The break only leaves the inner loop, so each matching title
									// in any bigclass overwrites categoryId and the last match
									// wins. With no match, categoryId keeps its earlier value,
									// which may be null.
									if (category.optString("title").equals(LeftMenuFragment.exam.getTitle())) {
										categoryId = category.optString("id");
										break;
									}
								}
							}
						}
						// Same branch as in selectCourse: without a callback the course list is
						// loaded, otherwise the caller gets the id.
						if (courseCallback == null) {
							loadCoursesByCategory(categoryId);
						} else {
							courseCallback.onCourseSelected(categoryId);
						}
					} else {
						activity.dismissLoading();
						activity.showToast("获取考试门类为空");
					}
				} else {
					activity.dismissLoading();
					activity.showToast(json.optString("errmsg"));
				}
			} catch (Exception e) {
				e.printStackTrace();
				activity.dismissLoading();
			}
		}
	};

	// 根据课程ID获取考试门类ID
	private Response.Listener<String> categoryIdListener = new Response.Listener<String>() {
		// Unlike the other listeners, this one parses the raw reply without URL-decoding it. A
		// missing errcode reads as -1 and so counts as failure.
		public void onResponse(String response) {
			try {
				JSONObject json = new JSONObject(response);
				int errcode = json.optInt("errcode", -1);
				if (errcode == 0) {
					if (json.has("categoryid")) {
						String categoryid = json.getString("categoryid");
						loadCoursesByCategory(categoryid);
					}
				} else {
					activity.dismissLoading();
				}
			} catch (JSONException e) {
				activity.dismissLoading();
				e.printStackTrace();
			}
		};
	};

	// 根据分类获取所属的课程列表
	private void loadCoursesByCategory(String categoryId) {
		HashMap<String, String> requestMap = new HashMap<String, String>();
		requestMap.put("categoryid", categoryId);
		// courseType is posted as it stands, so an empty string is sent until setCourseMode or
		// loadCourseByCourseId sets it.
		requestMap.put("coursetype", courseType);
		HttpUtil.postString("https://api.edu-platform.example/App/getcoursebycategory_v3.ashx", requestMap, courseListListener, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				activity.dismissLoading();
				error.printStackTrace();
			}
		});
	}
	
	public CourseManager(BaseActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Returns true when there is no stored supplement reply or its errcode is nonzero. Otherwise
	 * it opens the agreement screen with that reply under request code 32766 and returns false.
	 */
	public static boolean hasAccess(BaseActivity activity) {
		boolean ret = false;
		if (HomeFragment.userInfo == null || HomeFragment.userInfo.optInt("errcode") != 0) {
			ret = true;
		} else {
			Intent intent = new Intent(activity, SignAgreementAct.class);
			intent.putExtra("jsonObject", HomeFragment.userInfo.toString());
			intent.putExtra("isSingleBuy", true);
			activity.startActivityForResult(intent, 32766);
		}
		return ret;
	}
	
	public void enterCourse() {
		// "99" comes from setCourseMode(99) and skips the category lookup entirely.
		if (courseType.equals("99")) {
			Intent intent = new Intent(activity, MyCourseActivity.class);
			intent.putExtra("type", 1);
			activity.startActivity(intent);
		} else {
			activity.showLoading(false);
			Course course = App.getInstance().course;
			// With no current course the id is null; an item's optString("id") is never null, so
			// the filtered list ends up empty.
			selectCourse(course != null ? String.valueOf(course.getCourseId()) : null, null);
		}
	}
	
	public void selectCourse(String courseId, CourseCallback courseCallback) {
		this.courseId = courseId;
		this.courseCallback = courseCallback;
		// A non-empty exam id is used directly as the category id; only an empty one triggers the
		// category request.
		if (!TextUtils.isEmpty(LeftMenuFragment.exam.getId())) {
			categoryId = LeftMenuFragment.exam.getId();
			if (courseCallback == null) {
				loadCoursesByCategory(categoryId);
			} else {
				courseCallback.onCourseSelected(categoryId);
			}
		} else {
			HttpUtil.postString("https://api.edu-platform.example/App/getcategory.ashx", new HashMap<String, String>(), categoryListener, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					activity.dismissLoading();
					error.printStackTrace();
				}
			});
		}
	}

    /**
     * 加载特定课程
     */
    public void loadCourseByCourseId(String courseId, String courseType) {
        // courseType, courseId and selectMode are set before posting, so categoryIdListener and
        // courseListListener read them when the reply comes back.
        activity.showLoading(false);
        this.courseType = courseType;
        this.courseId = courseId;
        selectMode = 1;
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("courseid", courseId);
        String url = "https://api.edu-platform.example/App/getcourselistbycourseid.ashx";
        HttpUtil.postString(url, map, categoryIdListener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                activity.dismissLoading();
                error.printStackTrace();
            }
        });
    }
	
	private Response.Listener<String> checkCallback;
	private Response.Listener<String> supplementCallback;
	/** 是否正在检测课程 */
	private boolean loading = false;
	private CheckCourseListener checkCourseListener;
	private SupplementListener supplementListener;

	// 检测用户已开通课程、签协议
	public void checkCourse(Response.Listener<String> checkCallback, Response.Listener<String> supplementCallback) {
		// loading is raised first, and the step that ends the chain must clear it. That step is
		// one of: no course here, a network error in either request, no course in checkSupplement,
		// or the supplement reply.
		loading = true;
		this.checkCallback = checkCallback;
		this.supplementCallback = supplementCallback;
		Course course = App.getInstance().course;
		if (course == null) {
			loading = false;
			return;
		}
		// createDialog may return null, so every later use of the dialog checks for it.
		final LoadingDialog loadingDialog = LoadingDialog.createDialog(activity);
		HashMap<String, String> requestMap = new HashMap<String, String>();
		requestMap.put("sessionid", App.getAccount(activity).getSessionid());
		requestMap.put("uid", App.getAccount(activity).getUid());
		requestMap.put("courseid", String.valueOf(course.getCourseId()));
		requestMap.put("ip", NetworkUtils.getLocalIpAddress());
		requestMap.put("market", App.channel);
		// A new listener is made for each call and holds this call's dialog. It also becomes the
		// request tag, which lets cancelRequests both cancel the request and close the dialog.
		checkCourseListener = new CheckCourseListener(loadingDialog);
		if (loadingDialog != null) {
			loadingDialog.setCancelable(false);
			loadingDialog.show();
		}
		// 检测用户已开通的课程信息
		HttpUtil.postString("https://api.edu-platform.example/App/checkcourse_v7.ashx", requestMap, checkCourseListener, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				loading = false;
			}
		});
	}
	
	/**
	 * Each cancel passes the listener's hashCode, which matches the tag HttpUtil sets when posting
	 * with that listener.
	 */
	public void cancelRequests() {
		if (courseListListener != null) {
			HttpUtil.cancelRequests(courseListListener.hashCode());
		}
		loading = false;
		if (checkCourseListener != null) {
			checkCourseListener.dismissDialog();
			HttpUtil.cancelRequests(checkCourseListener.hashCode());
		}
		if (supplementListener != null) {
			HttpUtil.cancelRequests(supplementListener.hashCode());
		}
		if (categoryListener != null) {
			HttpUtil.cancelRequests(categoryListener.hashCode());
		}
		if (categoryIdListener != null) {
			HttpUtil.cancelRequests(categoryIdListener.hashCode());
		}
	}

	private class CheckCourseListener implements Response.Listener<String> {
		private LoadingDialog dialog;
		
		public CheckCourseListener(LoadingDialog dialog) {
			this.dialog = dialog;
		}
		
		public void dismissDialog() {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}
		
		@Override
		public void onResponse(String response) {
			handleCheckResponse(response);
		}
		
		public void handleCheckResponse(String response) {
			try {
				// A failed parse or nonzero errcode leaves the previous moduleConfig in place. The
				// supplement check still runs, and checkCallback still gets the raw reply.
				JSONObject json = new JSONObject(URLDecoder.decode(response, "utf-8"));
				if (json.optInt("errcode") == 0) {
					HomeFragment.moduleConfig = json;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The supplement request is sent before checkCallback runs, and its coursetype comes
			// from the moduleConfig just stored.
			checkSupplement(dialog);
			if (checkCallback != null) {
				checkCallback.onResponse(response);
			}
		}
	}

	// 检测协议条款
	private void checkSupplement(final LoadingDialog dialog) {
		Course course = App.getInstance().course;
		if (course == null) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			loading = false;
			return;
		}
		HashMap<String, String> requestMap = new HashMap<String, String>();
		requestMap.put("sessionid", App.getAccount(activity).getSessionid());
		requestMap.put("uid", App.getAccount(activity).getUid());
		requestMap.put("courseid", String.valueOf(course.getCourseId()));
		requestMap.put("coursetype", getSupplementType());
		supplementListener = new SupplementListener(dialog);
		if (dialog != null) {
			try {
				// The same dialog is shown again, and a failure to show it is only logged.
				dialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		HttpUtil.postString("https://api2.edu-platform.example/Api/checksupplement_v2.ashx", requestMap, supplementListener, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				loading = false;
			}
		});
	}

	/**
	 * Example: if needxieyi_tiku is present but empty and needxieyi_crosstalk is set, the
	 * crosstalk value is returned. With no config, or no non-empty key, the result is "".
	 */
	private String getSupplementType() {
		String type = "";
		JSONObject config = HomeFragment.moduleConfig;
		if (config != null) {
			for (String key : agreementTypes) {
				if (config.has(key)) {
					type = config.optString(key);
					if (!TextUtils.isEmpty(type)) {
						break;
					}
				}
			}
		}
		return type;
	}

	private class SupplementListener implements Response.Listener<String> {
		private LoadingDialog dialog;
		
		public SupplementListener(LoadingDialog dialog) {
			this.dialog = dialog;
		}
		
		@Override
		public void onResponse(String response) {
			handleSupplement(response);
		}
		
		public void handleSupplement(String response) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			try {
				JSONObject json = new JSONObject(URLDecoder.decode(response, "utf-8"));
				// Only errcode 0 with suppressEmptyTip false stores the reply as userInfo; every
				// other outcome, including a parse failure, clears it.
				if (json.optInt("errcode") == 0 && !HomeFragment.suppressEmptyTip) {
					HomeFragment.userInfo = json;
					// supplementCallback gets the raw reply only when hasAccess returns true; when
					// it returns false, hasAccess has opened the agreement screen instead.
					if (hasAccess(activity)) {
						if (supplementCallback != null) {
							supplementCallback.onResponse(response);
						}
					}
				} else {
					HomeFragment.userInfo = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				HomeFragment.userInfo = null;
			}
			// Cleared after every reply, whatever it held, which ends the check chain.
			loading = false;
		}
	}

	public boolean isLoading() {
		return loading;
	}
	
	// 根据模式设置课程类型后进入课程
	public void setCourseMode(int flag) {
		// Flags 1 and 3 share "2,6"; a flag not listed here leaves courseType unchanged before
		// entering.
		if (flag == 1 || flag == 3) {
			courseType = "2,6";
		} else if (flag == 2) {
			courseType = "1,2,6";
		} else if (flag == 4) {
			courseType = "6";
		} else if (flag == 5) {
			courseType = "7";
		} else if (flag == 99) {
			courseType = "99";
		}
		enterCourse();
	}
	
}
