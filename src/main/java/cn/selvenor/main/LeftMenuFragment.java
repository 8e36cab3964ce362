/*
 * Builds the side menu that lists the courses of the current exam category and keeps the home
 * fragment's current course in step with it. onActivityCreated restores the exam, the cached
 * course list and the current course from a per-user preference file, or fetches the list with
 * loadCategoryCourses. The cached path and the response handler both end in refreshCourseList,
 * which rebuilds menuItems behind CourseAdapter. Tapping a course row, restoring one, or picking
 * one from a server reply sets the course on both HomeFragment and App, updates the empty-tip
 * flags, calls selectCourse and saves it under "curCourse". Logout and sign-in go out as network
 * requests, and their results come back through the base class callbacks and the handlers.
 */
package cn.selvenor.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import util.CourseListParser;
import util.HttpUtil;
import util.LogUtil2;
import util.RequestParams2;
import util.SessionUtil;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.account.LoginAct;
import cn.selvenor.course.SwitchClassAct;
import cn.selvenor.domain.Course;
import cn.selvenor.domain.Exam;
import cn.selvenor.pc.OptionFragment;
import cn.selvenor.pc.PackageListAct;
import cn.selvenor.pc.SignAct;
import cn.selvenor.question.BaseQuestionFragment;
import cn.selvenor.view.TwoButtonDialog.OnDialogButtonClickListener;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 侧边栏Fragment
 */
public class LeftMenuFragment extends BaseQuestionFragment implements
        OnSharedPreferenceChangeListener, View.OnClickListener {

    /**
     * Static, so the adapter's header row can read it. It is set from the saved "default_exam"
     * JSON or from the SwitchClassAct result; while it is null the header shows a fixed title.
     */
    public static Exam exam;
    private CourseAdapter courseAdapter;
    private ListView courseListView;
    /**
     * Backing list of courseAdapter. refreshCourseList clears and refills this same instance, so
     * it must never be replaced by a new list.
     */
    private List<Course> menuItems = new ArrayList<Course>();
    /**
     * Per-user preference file "user_<uid>", holding "default_exam", "courseList" and "curCourse".
     * It stays null until onActivityCreated, which is why onDestroy checks it.
     */
    private SharedPreferences userPrefs;
    /**
     * Stores the exam title under the key "exameTitle".
     */
    private SharedPreferences examPrefs;
    private MainAct mainAct;
    private String categoryId;
    /**
     * Snapshot of the account's owned courses, taken on each refreshCourseList call.
     */
    List<Course> availableCourses;
    /**
     * Set to true once logout succeeds and LoginAct has been started.
     */
    public static boolean loginRequested = false;
    /**
     * Courses of the current category, filled from the cached JSON or from the server reply. Each
     * server reply clears it first, so an error reply leaves only the header row in the menu.
     */
    private List<Course> categoryCourses = new ArrayList<Course>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must be a MainAct; otherwise this cast throws.
        mainAct = (MainAct) getActivity();
    }

    @Override
    public void onDestroy() {
        if (userPrefs != null) {
            // Pairs with the registration in onActivityCreated, so no preference changes reach
            // this fragment after it is destroyed.
            userPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup vg,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.main_left_fragment, vg, false);
        // inNight value 2 selects the night-mode background. The adapter checks the same value for
        // its text colour.
        if (BaseActivity.inNight == 2) {
            v.setBackgroundColor(getResources().getColor(R.color.left_bg_night));
        }
        courseListView = (ListView) v.findViewById(R.id.course_list);
        // Row taps drive course selection. Each branch updates HomeFragment, App, the flags and
        // the stored "curCourse" in the same order.
        courseListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Course c = (Course) parent.getItemAtPosition(position);
                // Only type 0 rows are courses. The header row (type 2) and type 1 rows ignore
                // taps.
                if (c.getType() != 0) {
                    return;
                }
                // isPurchased also sets HomeFragment.hasShownTip as a side effect, according to
                // whether the tapped course is in the expired list.
                if (isPurchased(c)) {
                    // Looks up the account's own Course with the same id, so the stored and
                    // assigned object is the account's copy rather than the menu item, which
                    // carries only categoryid, id and title.
                    for (int i = 0; i < App.getAccount(mainAct).getAvailableCourses().size(); i++) {
                        Course temp = App.getAccount(mainAct).getAvailableCourses().get(i);
                        if (c.getCourseId() == temp.getCourseId()) {
                            // The chained assignment keeps HomeFragment and the App singleton
                            // pointing at one object.
                            mainAct.homeFragment.course = App.getInstance().course = temp;
                            mainAct.homeFragment.titleView.setText(temp.getCourseName());
                            courseAdapter.notifyDataSetChanged();
                            // Owned courses clear suppressEmptyTip and homeFlag; the unowned
                            // branch below sets both to true.
                            mainAct.homeFragment.suppressEmptyTip = false;
                            mainAct.homeFlag = false;
                            selectCourse(temp);
                            mainAct.homeFragment.menuAdapter.notifyDataSetChanged();
                            mainAct.slidingMenu.b();
                            // Saved so that onActivityCreated restores this course next time.
                            // commit writes synchronously.
                            userPrefs.edit()
                                    .putString(
                                            "curCourse",
                                            new Gson().toJson(temp, Course.class))
                                    .commit();
                            // Stops after the first account course with a matching id.
                            break;
                        }
                    }
                } else {
                    // For a course the user does not own, the category row object itself becomes
                    // the current course.
                    mainAct.homeFragment.course = App.getInstance().course = c;
                    mainAct.homeFragment.titleView.setText(c.getCourseName());
                    courseAdapter.notifyDataSetChanged();
                    HomeFragment.suppressEmptyTip = true;
                    mainAct.homeFlag = true;
                    selectCourse(c);
                    mainAct.homeFragment.menuAdapter.notifyDataSetChanged();
                    mainAct.slidingMenu.b();
                    userPrefs.edit()
                            .putString(
                                    "curCourse",
                                    new Gson().toJson(c, Course.class))
                            .commit();
                }
            }

        });
        courseAdapter = new CourseAdapter(mainAct, 0, menuItems);
        courseListView.setAdapter(courseAdapter);
        v.findViewById(R.id.lbl_person_center).setOnClickListener(this);
        v.findViewById(R.id.lbl_safe_exit).setOnClickListener(this);
        v.findViewById(R.id.lbl_sign_act).setOnClickListener(this);
        mainAct.loadMyCourses();
        return v;
    }

    @Override
    public void onHandlerMessage(Message msg) {
        super.onHandlerMessage(msg);
        // Cases 1 and 1000 show msg.obj as an alert and, having no break, continue into default.
        // Every message therefore ends by finishing all activities and clearing the session.
        switch (msg.what) {
            case 1:
            case 1000:
                showAlert(String.valueOf(msg.obj));
            default:
                App.finishAllActivities();
                SessionUtil.clearSession();
                break;
        }
    }

    /**
     * Handler for this fragment's own messages. What 0 fetches the package list for categoryId and
     * what 1000 shows a server error text. Any other what, including the 1 posted by
     * onNetworkError, onBizError and onJsonResponse, reaches default and does nothing.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler11 = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case 0:
                showPackageList(categoryId);
                break;
            case 1000:// WEB服务器错误
                showAlert(String.valueOf(msg.obj));
                break;
            default:
                break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Returns true when the course id matches any owned course. Ids are compared as primitives. It
     * first records in HomeFragment.hasShownTip whether the course is expired. Example: course id
     * 5 sits in the unavailable list but not in the available one, so hasShownTip becomes true and
     * the method returns false, and signIn then shows the expired message.
     */
    public boolean isPurchased(Course c) {
        if (isExpiredCourse(c)) {
            HomeFragment.hasShownTip = true;
        } else {
            HomeFragment.hasShownTip = false;
        }
        for (Course existing : App.getAccount(mainAct).getAvailableCourses()) {
            if (c.getCourseId() == existing.getCourseId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否是过期的课程
     * 
     * @param c
     * @return
     */
    public boolean isExpiredCourse(Course c) {
        // A null course, or null entries in the unavailable list, count as not expired.
        if (c != null) {
            for (Course existing : App.getAccount(mainAct)
                    .getUnAvailableCourses()) {
                if (existing != null) {
                    if (c.getCourseId() == existing.getCourseId()) {
                        return true;
                    }
                }
            }
        }
        return false;

    }

    /**
     * Runs after onCreateView, so courseAdapter exists by the time refreshCourseList is called
     * below.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A separate preference file per uid keeps each account's saved exam and course apart.
        String newName = "user_"
                + App.getAccount(mainAct).getUid();
        examPrefs = mainAct.getSharedPreferences("exameTitle",mainAct.MODE_PRIVATE);
        userPrefs = mainAct.getSharedPreferences(newName, Context.MODE_PRIVATE);
        // Lets onSharedPreferenceChanged react when "mycourse" is written to this file.
        userPrefs.registerOnSharedPreferenceChangeListener(this);
        String defaultExam = userPrefs.getString("default_exam", null);
        LogUtil2.logInfo("default_examdefault_exam", defaultExam);
        // Right after registration the stored exam and course list are wiped and the built-in
        // default exam is used. The flag is reset so this happens only once.
        if (LogInActivity.registerFlag) {
            userPrefs.edit().putString("default_exam", "").commit();
            userPrefs.edit().putString("courseList", "").commit();
            examPrefs.edit().putString("exameTitle", "一建亿题库").commit();
            LogInActivity.registerFlag = false;
            defaultExam = "{'id':'1016','smallclass':[],'title':'一建亿题库'}";
        } else {
            // With no saved exam, the same default is used and the cached list is cleared, so the
            // list is fetched from the server below.
            if(TextUtils.isEmpty(defaultExam)){
                defaultExam = "{'id':'1016','smallclass':[],'title':'一建亿题库'}";
                userPrefs.edit().putString("courseList", "").commit();
            	examPrefs.edit().putString("exameTitle", "一建亿题库").commit();
            }
        }
        if (!TextUtils.isEmpty(defaultExam)) {
            // The default exam JSON is parsed into the static exam that the header row displays.
            exam = new Gson().fromJson(defaultExam, Exam.class);
            // 从缓存读取课程列表，如果没有再请求
            String courseListJson = userPrefs.getString(
                    "courseList", null);
            // A cached list is parsed element by element into Course objects holding categoryid,
            // id and title, then written back. An empty array skips both parsing and dismissing
            // the loading view.
            if (!TextUtils.isEmpty(courseListJson)) {
                JSONArray courseListArray = null;
                try {
                    courseListArray = new JSONArray(courseListJson);
                    if (courseListArray.length() > 0) {
                        for (int i = 0; i < courseListArray.length(); i++) {
                            Course category = new Course();
                            JSONObject dataJsonObj = courseListArray
                                    .optJSONObject(i);
                            category.setCategoryid((dataJsonObj
                                    .optString("categoryid")));
                            category.setCourseId((dataJsonObj.optInt("id")));
                            category.setCourseName((dataJsonObj
                                    .optString("title")));
                            categoryCourses.add(category);
                        }
                        userPrefs
                                .edit()
                                .putString("courseList",
                                        courseListArray.toString()).commit();
                        mainAct.dismissLoading();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                refreshCourseList();
            } else {
                // With no cache, the list is fetched, and refreshCourseList runs when the reply
                // arrives.
                loadCategoryCourses(exam.getId());
            }
        } else {
            refreshCourseList();
        }
        String curCourseJson = null;
        curCourseJson = userPrefs.getString("curCourse",
                null);
        try {

            // Restores the saved current course. A course chosen in OptionFragment takes
            // precedence over the saved one.
            if (!TextUtils.isEmpty(curCourseJson)) {
                Course curCourse = new Gson().fromJson(curCourseJson,
                        Course.class);
                if (OptionFragment.selectedCourse != null) {
                    curCourse = OptionFragment.selectedCourse;
                }
                mainAct.homeFragment.course = App.getInstance().course = curCourse;
                HomeFragment homeFragment = mainAct.homeFragment;
                if (homeFragment.titleView != null && curCourse != null) {
                    homeFragment.titleView.setText(curCourse.getCourseName());
                }
                // The flags follow ownership here, so a restored unowned course gets
                // suppressEmptyTip and homeFlag set to true.
                if (isPurchased(curCourse)) {
                    HomeFragment.suppressEmptyTip = false;
                    mainAct.homeFlag = false;
                } else {
                    HomeFragment.suppressEmptyTip = true;
                    mainAct.homeFlag = true;
                }
                selectCourse(curCourse);
                mainAct.homeFragment.menuAdapter.notifyDataSetChanged();
                // 当出现关于页选择时重新加载标题
                if (OptionFragment.selectedCourse != null) {
                    courseAdapter.notifyDataSetChanged();
                    userPrefs
                            .edit()
                            .putString(
                                    "curCourse",
                                    new Gson().toJson(curCourse, Course.class))
                            .commit();
                }
            } else if (OptionFragment.selectedCourse != null) {
                // 尚未保存当前课程时，使用关于页中选择的课程
                Course curCourse = OptionFragment.selectedCourse;
                // With nothing saved, the OptionFragment course is applied and treated as owned
                // for the flags.
                mainAct.homeFragment.course = App.getInstance().course = curCourse;
                mainAct.homeFragment.titleView.setText(curCourse
                        .getCourseName());
                HomeFragment.suppressEmptyTip = false;
                mainAct.homeFlag = false;
                selectCourse(curCourse);
                mainAct.homeFragment.menuAdapter.notifyDataSetChanged();
                // 在关于中选择后需要更改菜单栏
                courseAdapter.notifyDataSetChanged();
                userPrefs
                        .edit()
                        .putString("curCourse",
                                new Gson().toJson(curCourse, Course.class))
                        .commit();
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the SwitchClassAct started from the header's switch image. Its result
        // is used only when the returned exam has a non-empty title; it is saved as "default_exam"
        // and its courses are reloaded.
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
            case 0:
                exam = (Exam) data.getSerializableExtra("exam");
                if (exam != null && !TextUtils.isEmpty(exam.getTitle())) {
                    userPrefs
                            .edit()
                            .putString("default_exam",
                                    new Gson().toJson(exam)).commit();
                    loadCategoryCourses(exam.getId());
                }
                break;
            default:
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The image_switch view sits inside the adapter's header row, which sets this fragment as
        // its click listener.
        switch (v.getId()) {
        case R.id.image_switch://弹出选择考试类别的页面
            Intent intent = new Intent(mainAct, SwitchClassAct.class);
            startActivityForResult(intent, 0);
            break;
        case R.id.lbl_person_center:
            // 点击个人中心页面
        	mainAct.slidingMenu.b();
            mainAct.switchTab(3);
            // Flags MainAct that the personal-center tab was opened from this menu.
            MainAct.menuPending = true;
            break;
        case R.id.lbl_safe_exit:
            // 退出账号
        	mainAct.showTwoButtonDialog(
            		getString(R.string.app_alert),
            		"确认退出？",
            		getString(R.string.app_confirm),
            		new OnDialogButtonClickListener() {
						@Override
						public void onButtonClick(int which, View view) {
							// On confirm, both auto-login flags are cleared, then the logout
							// request goes out as task 3. Its success is handled in onJsonResponse
							// and its failure in onNetworkError and onBizError.
							SharedPreferences autologin = PreferenceManager.getDefaultSharedPreferences(context); 
				            autologin.edit().putBoolean("login_state", false).commit();
				            autologin.edit().putBoolean("weixinlogin", false).commit();
				            Map<String, String> params = new HashMap<String, String>();
				    		params.put("sessionid", App.getAccount(context).getSessionid());
				    		// The session id and the signed parameter map are merged into one
				    		// request body.
				    		params.putAll(RequestParams2.buildSignedMap());
				    		requestData("https://api.exam-app.example/App/loginout.ashx", params, 3);
						}
					}, 
					getString(R.string.app_cancel), null);
            break;
        case R.id.lbl_sign_act:
        	// Falls through into default, which only breaks.
        	signIn();
        default:
            break;
        }
    }
    
    /**
     * Checks in order: no course selected, then not owned, then signs in. hasShownTip is read
     * right after isPurchased has set it in the same condition, so it tells an expired course from
     * one never bought.
     */
    private void signIn(){
        if(App.getInstance().course == null){
            showAlert("请选择课程！");
        }else if(!isPurchased(App.getInstance().course)){
            if(HomeFragment.hasShownTip){
                showAlert("您的课程已过期，无法签到");
            }else{
                showAlert("您尚未购买课程");
            }
        }else{
            submitSignIn();
        }
    }
    
    /**
     * Posts sessionid, uid and courseid. Errcode 0 opens SignAct; any other code shows the server
     * errmsg with a button that opens PackageListAct. Parse failures and Volley errors both show a
     * retry alert, and each path dismisses the loading view first.
     */
    private void submitSignIn() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("sessionid", App.getAccount(context).getSessionid());
		params.put("uid", App.getAccount(context).getUid());
		params.put("courseid", String.valueOf(App.getInstance().course.getCourseId()));
		showLoading(false);
		HttpUtil.postString("http://api3.sign-app.example:8080/signin/usersignin",  params, new Response.Listener<String>() {

			@Override
			public void onResponse(String arg0) {
				dismissLoading();
				try {
					JSONObject obj = new JSONObject(arg0);
					int err = obj.optInt("errcode");
					String errMsg = obj.optString("errmsg");
					if(err == 0){
						startActivity(new Intent(context, SignAct.class));
					}else{
						mainAct.showTwoButtonDialog("提示", errMsg, "立即购买", new OnDialogButtonClickListener() {
							@Override
							public void onButtonClick(int which, View view) {
								startActivity(new Intent(context, PackageListAct.class));
							}
						}, "残忍拒绝", null);
					}
				} catch (Exception e) {
					e.printStackTrace();
					showAlert("签到失败，请稍后重试");
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError arg0) {
				dismissLoading();
				arg0.printStackTrace();
				showAlert("签到失败，请稍后重试");
			}
		});
    }

    @Override
    protected void onNetworkError(int taskId) {
        super.onNetworkError(taskId);
        // Task 3 is the logout request sent from the exit dialog.
        switch (taskId) {
        case 3:
            handler11.obtainMessage(1).sendToTarget();
            break;
        default:
            break;
        }
    }

    @Override
    protected void onBizError(int taskId) {
        super.onBizError(taskId);
        // A business error on logout takes the same route as a network error.
        switch (taskId) {
        case 3:
            handler11.obtainMessage(1).sendToTarget();
            break;
        default:
            break;
        }
    }

    /**
     * 根据考试类别id,请求其相应的小类课程列表
     * 
     * @param categoryId 考试类别id
     */
    private void loadCategoryCourses(final String categoryId) {
        // Requires mainAct and userPrefs to be set. Loading is shown here and dismissed on every
        // response and error path.
        Map<String, String> params = new HashMap<String, String>();
        params.put("categoryid", categoryId);
        mainAct.showLoading(false);
        HttpUtil.postString("https://api.exam-app.example/App/getcoursebycategory_v3.ashx", params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String arg0) {
                        Course course = null;
                        categoryCourses.clear();
                        try {
                            // The body is URL-decoded as UTF-8 before JSON parsing.
                            String decodedJsonObject = URLDecoder.decode(arg0,
                                    "utf-8");
                            LogUtil2.logInfo(this.getClass().getSimpleName(),
                                    "URLDecoder:" + decodedJsonObject);
                            JSONObject jsonObj = new JSONObject(
                                    decodedJsonObject);

                            int err = jsonObj.optInt("errcode");
                            String errMsg = jsonObj.optString("errmsg");
                            // Errcode 0 with a courselist array rebuilds categoryCourses. A
                            // missing array posts errmsg, 40051 hands the session id to
                            // handleSessionExpired, and any other code posts a fixed message. All
                            // errors go to mainAct.handler as what 1000.
                            if (err == 0) {
                                JSONArray tmp = jsonObj
                                        .optJSONArray("courselist");

                                if (tmp != null) {
                                    for (int i = 0; i < tmp.length(); i++) {
                                        Course category = new Course();
                                        JSONObject dataJsonObj = tmp
                                                .optJSONObject(i);
                                        category.setCategoryid((dataJsonObj
                                                .optString("categoryid")));
                                        category.setCourseId((dataJsonObj
                                                .optInt("id")));
                                        category.setCourseName((dataJsonObj
                                                .optString("title")));
                                        categoryCourses.add(category);
                                    }

                                    // Picks the first owned course in server order. Example: [A
                                    // unowned, B owned, C owned] gives index 1, so B is chosen.
                                    int defaultCourseIndex = -1;
                                    for (int i = 0; i < categoryCourses.size(); i++) {
                                        if (isPurchased(categoryCourses.get(i))) {
                                            defaultCourseIndex = i;
                                            break;
                                        }
                                    }
                                    if (defaultCourseIndex != -1) {
                                        // 如果再关于页面选择过默认的课程 暂时没有判定是否已经第一次赋值
                                        if(OptionFragment.selectedCourse==null){
                                            for (int i = 0; i < App.getAccount(mainAct).getAvailableCourses().size(); i++) {
                                                if (categoryCourses.get(defaultCourseIndex).getCourseId() == App.getAccount(mainAct).getAvailableCourses().get(i).getCourseId()) {
                                                    course = App.getAccount(mainAct).getAvailableCourses().get(i);
                                                    break;
                                                }
                                            }
                                        }else{
                                            course = OptionFragment.selectedCourse;
                                            // The OptionFragment choice is cleared after use, so
                                            // it applies to one load only.
                                            OptionFragment.selectedCourse = null;
                                        }
                                        mainAct.homeFragment.titleView.setText(course.getCourseName());
                                        mainAct.homeFragment.course = App.getInstance().course = course;
                                        HomeFragment.suppressEmptyTip = false;
                                        mainAct.homeFlag = false;
                                        courseAdapter.notifyDataSetChanged();
                                        selectCourse(course);
                                        mainAct.homeFragment.menuAdapter.notifyDataSetChanged();
                                        // Both the current course and the raw list are saved, so
                                        // the next start can use the cache.
                                        userPrefs.edit().putString("curCourse",new Gson().toJson(course, Course.class)).commit();
                                        userPrefs.edit().putString("courseList",tmp.toString()).commit();
                                    } else {
                                        HomeFragment.suppressEmptyTip = false;
                                        mainAct.homeFlag = false;
                                        mainAct.homeFragment.titleView.setText("您尚未选择课程，请选择课程！");
                                        mainAct.homeFragment.course = null;
                                        // When no course is owned, the title asks the user to pick
                                        // one and the current course is cleared. A null value
                                        // passed to putString removes the key.
                                        userPrefs.edit().putString("curCourse",null).commit();
                                        userPrefs.edit().putString("courseList",tmp.toString()).commit();
                                        mainAct.slidingMenu.a();
                                    }
                                } else {
                                    mainAct.handler.obtainMessage(1000,errMsg).sendToTarget();
                                }
                            } else if (40051 == err) {
                                handleSessionExpired(App.getAccount(context).getSessionid());
                            } else {
                                mainAct.handler.obtainMessage(1000,"获取课程为空").sendToTarget();
                            }
                        } catch (Exception e) {
                            // Any exception, including a decoding or JSON failure, posts its
                            // message as what 1000.
                            e.printStackTrace();
                            mainAct.handler.obtainMessage(1000,e.getMessage()).sendToTarget();
                        }
                        // Runs after every parsed or failed reply, but not in the Volley error
                        // listener.
                        mainAct.dismissLoading();
                        // 刷新所有的课程列表
                        refreshCourseList();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError arg0) {
                        mainAct.handler.obtainMessage(1000,arg0.getMessage()).sendToTarget();
                        mainAct.dismissLoading();
                    }
                });
    }

    /**
     * 刷新课程列表
     */
    public void refreshCourseList() {
        // Rebuilds the menu as the header row (type 2), then the category courses the account
        // owns, then the rest in their original order. Example: categoryCourses [A, B, C] with
        // only B owned gives [header, B, A, C]. Entries already present are skipped using
        // List.contains.
        menuItems.clear();
        availableCourses = App.getAccount(mainAct).getAvailableCourses();
        // An account with no owned courses also changes the home title, but the category courses
        // are still listed.
        if (availableCourses.isEmpty()) {
            HomeFragment homeFragment = mainAct.homeFragment;
            if (homeFragment.titleView != null) {
                homeFragment.titleView.setText("您还没有购买课程");
            }
        }
        Course item = new Course();
        item.setType(2);
        menuItems.add(item);
        for (Course c : categoryCourses) {
            if (mainAct.isCourseOwned(c)) {
                menuItems.add(c);
            }
        }
        for (Course c : categoryCourses) {
            if (!menuItems.contains(c)) {
                menuItems.add(c);
            }
        }
        courseAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        LogUtil2.logInfo(getClass().getSimpleName(),
                "onSharedPreferenceChanged, key is " + key);
        // 当课程更改时key为mycourse 执行该请求里面的代码
        if ("mycourse".equals(key)) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("sessionid", App.getAccount(context).getSessionid());
            params.put("uid", App.getAccount(context).getUid());
            params.put("pagesize", "100");
            params.put("pagecurrent", "1");
            HttpUtil.postString("https://api2.exam-app.example/Api/mycourse.ashx", params,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String arg0) {
                            try {
                                // The reply is URL-decoded as UTF-8 before parsing, as in
                                // loadCategoryCourses.
                                arg0 = URLDecoder.decode(arg0, "utf-8");
                                JSONObject jsonObj = new JSONObject(arg0);

                                int err = jsonObj.optInt("errcode");
                                if (err == 0) {
                                    CourseListParser.parseAvailableCourses(
                                            mainAct, jsonObj);
                                    // 刷新课程列表
                                    refreshCourseList();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError arg0) {
                            arg0.printStackTrace();
                        }
                    });
        }
    }

    @Override
    protected void onJsonResponse(JSONObject jsonObj, int taskId)
            throws Exception {
        super.onJsonResponse(jsonObj, taskId);
        // Task 3 is a successful logout, which opens LoginAct. Task 1 posts what 1 to handler11.
        switch (taskId) {
        case 1:
            handler11.obtainMessage(1).sendToTarget();
            break;
        // 注销成功跳转到登录页面
        case 3:
            startActivity(new Intent(context, LoginAct.class));
            loginRequested = true;
            break;
        default:
            break;
        }
    }

    private void selectCourse(Course c) {
        // All course changes reach the home screen through this single call.
        mainAct.homeFragment.refreshCourse(c);
    }

    /**
     * Uses the same category endpoint as loadCategoryCourses, but passes the whole decoded reply
     * as the "exam" extra to PackageListAct when courselist is non-empty. A non-zero errcode shows
     * nothing.
     */
    private void showPackageList(final String categoryId) {
        Map<String, String> parms = new HashMap<String, String>();
        parms.put("categoryid", categoryId);
        HttpUtil.postString("https://api.exam-app.example/App/getcoursebycategory_v3.ashx", parms,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String arg0) {
                        JSONObject jsonObj = null;
                        try {
                            jsonObj = new JSONObject(URLDecoder.decode(arg0,
                                    "utf-8"));
                            int err = jsonObj.optInt("errcode");
                            if (err == 0) {
                                JSONArray jsonArray = jsonObj
                                        .optJSONArray("courselist");
                                if (jsonArray != null && jsonArray.length() > 0) {
                                    Intent intent = new Intent(context, PackageListAct.class);
                                    intent.putExtra("exam", jsonObj.toString());
                                    startActivity(intent);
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
                    public void onErrorResponse(VolleyError arg0) {
                        arg0.printStackTrace();
                    }
                });
    }

    /**
     * Backed by menuItems. The resource id 0 is unused, because getView inflates its own layout
     * for each row type.
     */
    public class CourseAdapter extends ArrayAdapter<Course> {

        public CourseAdapter(Context context, int resource,
                List<Course> itemCourses) {
            super(context, resource, itemCourses);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new view is inflated for every row and convertView is not reused. Type 0 is a
            // course row, type 1 a plain layout, and any other type the header with the exam title
            // and the switch image.
            View view = null;
            Course item = getItem(position);
            int type = item.getType();
            if (type == 0) {
                view = LayoutInflater.from(getContext()).inflate(
                        R.layout.item_main_menu, null);
                TextView course = (TextView) view
                        .findViewById(R.id.itemMenuTitle);
                ImageView item_image = (ImageView) view
                        .findViewById(R.id.itemImage);
                // The current course is checked first. If it is not owned, it gets the selected
                // icon with the default colour; if it is owned, the selected colour. Other owned
                // courses use the selected colour, or the night colour when inNight is 2, with the
                // default icon. Everything else stays default.
                if (mainAct.homeFragment.course != null
                        && item.getCourseId() == mainAct.homeFragment.course
                                .getCourseId()
                        && !mainAct.isCourseOwned(item)) {
                    course.setTextColor(getResources().getColor(
                    		R.color.menu_item_text_color_default));
                    item_image
                            .setImageResource(R.drawable.item_left_selected);
                } else if (mainAct.homeFragment.course != null
                        && item.getCourseId() == mainAct.homeFragment.course
                                .getCourseId()) {
                    course.setTextColor(getResources().getColor(
                    		R.color.menu_item_text_color_selected));
                    item_image
                            .setImageResource(R.drawable.item_left_selected);
                } else if (mainAct.isCourseOwned(item)) {
                    if (BaseActivity.inNight == 2) {
                        course.setTextColor(getResources().getColor(
                        		R.color.button_normal_night));
                    } else {
                        course.setTextColor(getResources().getColor(
                        		R.color.menu_item_text_color_selected));
                    }
                    item_image
                            .setImageResource(R.drawable.item_left_default);
                } else {
                    course.setTextColor(getResources().getColor(									
                    		R.color.menu_item_text_color_default));
                    item_image
                            .setImageResource(R.drawable.item_left_default);
                }
                course.setText(item.getCourseName());
            } else if (type == 1) {
                view = LayoutInflater.from(getContext()).inflate(
                        R.layout.item_main_menu_1, null);
            } else {
                view = LayoutInflater.from(getContext()).inflate(
                        R.layout.item_main_menu_2, null);
                TextView txtClass = (TextView) view
                        .findViewById(R.id.lbl_parent);
                ImageView imageSwitch = (ImageView) view
                        .findViewById(R.id.image_switch);
                // While exam is null, the header shows a fixed title.
                if (LeftMenuFragment.exam == null) {
                    txtClass.setText("一建亿题库");
                } else {
                    txtClass.setText(LeftMenuFragment.exam.getTitle());
                }
                // Routes header taps to LeftMenuFragment.onClick, which opens SwitchClassAct.
                imageSwitch.setOnClickListener(LeftMenuFragment.this);
            }
            return view;
        }
    }
}
