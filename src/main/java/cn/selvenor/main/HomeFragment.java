/*
 * Shows the main activity's home screen. It has a title bar naming the current course and a grid
 * of study modules built from the shared static moduleConfig JSON, where each "m<id>" key holds a
 * status string for one module. Tapping a grid cell runs an access check, then a course-ownership
 * check for most module types, then dispatches on the cell's icon. The dispatch leads to a
 * membership check, a status-driven opener, or a paper download whose JSON answer comes back
 * through onJsonResponse. Course refreshes go through CourseManager requests held in three fields
 * that onStop and onDestroy cancel and clear. onCreate must run before onCreateView because the
 * view listeners and refreshCourse use mainAct.
 */
package cn.selvenor.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import util.CourseManager;
import util.HttpUtil;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.domain.Course;
import cn.selvenor.domain.TestPaper;
import cn.selvenor.domain.TestPaperNew;
import cn.selvenor.domain.Unit;
import cn.selvenor.pc.EightExamFunction;
import cn.selvenor.pc.EightExamVip;
import cn.selvenor.question.BaseQuestionFragment;
import cn.selvenor.question.KnowledgePointUnitAct;
import cn.selvenor.question.LiveHomeAct;
import cn.selvenor.question.PublicCourseLive;
import cn.selvenor.question.QuestionAct;
import cn.selvenor.question.SelectUnitAct;
import cn.selvenor.question.ViewVideoAct1;
import cn.selvenor.questionnew.QuestionActNew;
import cn.selvenor.view.CoursePopupWindow;
import cn.selvenor.view.CustomDialog.OnDialogButtonClickListener;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the click listener for the two title-bar buttons, handled in onClick at the end.
 */
public class HomeFragment extends BaseQuestionFragment implements View.OnClickListener {

    /**
     * Static, so every instance shares them; moduleConfig maps keys such as "m31" to status
     * strings, and each opener below handles a missing key or a null object in its own way.
     */
    public static JSONObject userInfo, moduleConfig;

    private TestPaper testPaper;

    /**
     * Read for the title, the ownership check and the course id on click; nothing in this class
     * assigns it, and while it is null clicks end at the course picker and the title keeps its
     * placeholder.
     */
    public Course course;
    public GridView gridView;
    public SimpleAdapter menuAdapter;
    /**
     * Backing list of the grid adapter; each map holds itemImage (a drawable id), itemText and
     * learnType, and click positions index straight into it, so it must be the same list last
     * handed to the adapter.
     */
    private ArrayList<HashMap<String, Object>> menuItems;

    private MainAct mainAct;
    public TextView titleView;
    private ImageView menuButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cast once and kept; the click listeners and refreshCourse depend on it, and Android runs
        // onCreate before onCreateView, so it is set by the time the views are built.
        mainAct = (MainAct) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_home, null);

        //顶部
        titleView = (TextView) v.findViewById(R.id.title_bar_name);
        // Placeholder title, kept until refreshMenu receives a non-null course.
        titleView.setText("请选择课程");
        v.findViewById(R.id.title_bar_menu_btn).setOnClickListener(this);
        menuButton = (ImageView) v.findViewById(R.id.btn_home_menu);
        menuButton.setOnClickListener(this);
        gridView = (GridView) v.findViewById(R.id.homegGridView);
        // Not focusable and given a transparent selector, so the grid draws no highlight of its
        // own on touch.
        gridView.setFocusable(false);
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gridView.setOnItemClickListener(new MenuItemClickListener());

        // Runs only after the title and grid exist, because refreshMenu writes to both; a null
        // course builds the menu at once, otherwise it is built when the course check returns.
        refreshCourse(course);
        ((TextView) v.findViewById(R.id.eight_exam_function_introduce)).setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        ((TextView) v.findViewById(R.id.eight_exam_function_introduce)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                NBSEventTraceEngine.onClickEventEnter(view, this);
                // Opens the feature-introduction screen; the trace enter/exit calls bracket the
                // click handlers in this class and must stay paired.
                mainAct.startActivity(new Intent(context, EightExamFunction.class));
                NBSEventTraceEngine.onClickEventExit();
            }
        });
        v.findViewById(R.id.eight_exam_function_introduce).setVisibility(View.VISIBLE);

        return v;
    }

    //图标
    private final String[] moduleIds = new String[]{"31", "16", "2", "3", "7", "5", "11", "6", "14", "23", "18", "17", "25", "26", "30"};
    /**
     * moduleIds, moduleTitles and moduleIcons are parallel arrays of 15 entries each; index j of
     * each array describes one module, and "m" + moduleIds[j] is its moduleConfig key, so keep all
     * three aligned when editing.
     */
    private final String[] moduleTitles = new String[]{"智能刷题", "随手练一练", "章节练习", "章节测试", "错题回顾", "模拟测试", "历年真题", "考前押题", "考点精讲", "习题精讲", "考前串讲", "考点精解", "公开课", "直播课程", "猜你会错"};
    /**
     * Ids 31 and 16 share the practice selector, so the click switch cannot tell them apart by
     * icon and sends both to checkMembership with their own learnType.
     */
    private final int[] moduleIcons = new int[]{R.drawable.main_menu_practice_selector, R.drawable.main_menu_practice_selector, R.drawable.main_menu_mode_selector, R.drawable.main_menu_self_test_selector, R.drawable.main_menu_question_selector, R.drawable.main_menu_simulation_test_selector, R.drawable.main_menu_test_selector, R.drawable.main_menu_inscribe_selector, R.drawable.main_menu_video_selector, R.drawable.main_menu_practice_point_selector, R.drawable.main_menu_before_test_selector, R.drawable.main_menu_knowledge_selector, R.drawable.main_menu_live_public_selector, R.drawable.main_menu_live_selector, R.drawable.main_menu_guess_wrong_selector};
    private final static int[] iconIds = new int[]{R.drawable.main_menu_freepractice_selector, R.drawable.main_menu_video_selector, R.drawable.main_menu_before_test_selector, R.drawable.main_menu_practice_point_selector, R.drawable.main_menu_test_selector, R.drawable.main_menu_live_public_selector, R.drawable.main_menu_live_selector};

    /**
     * Set to the title of the module last opened by openModule or openPredictPapers.
     */
    public static String lastTitle = "";
    /**
     * When true, clicks skip the CourseManager access check, and empty paper responses show no
     * tip.
     */
    public static boolean suppressEmptyTip = false;


    private final int defaultMode = 1;
    public static boolean hasShownTip = false;

    /**
     * A non-null course starts a CourseManager course check, unless one is still loading, in which
     * case it only logs. The callback rebuilds the menu from the field course, not the argument,
     * and only while the fragment is still attached, since its views are needed. A null course
     * rebuilds the menu at once with no request.
     */
    public void refreshCourse(Course course) {
        if (course != null) {
            // A loading check is left alone; starting a second one would overwrite the field and
            // lose the handle that onStop needs to cancel the first.
            if(null != courseRequest && courseRequest.isLoading()) {
                System.out.println("executeUpdate========== "+course.getCourseName());
            } else{
                // A new manager per check; onStop and onDestroy cancel it and clear the field, so
                // the next call starts fresh.
                courseRequest = new CourseManager(mainAct);
                courseRequest.checkCourse(
                        new Response.Listener<String>() {

                            @Override
                            public void onResponse(String json) {
                                if (isAdded()) {
                                    refreshMenu(HomeFragment.this.course);
                                }
                            }
                        }, null);
            }
        } else {
            refreshMenu(course);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on every resume so a moduleConfig that changed while another screen was on top
        // shows up in the grid.
        refreshMenu(course);
    }

    //根据moduleConfig初始化menu
    public void refreshMenu(Course course) {
        //设置课程名称
        if (course != null && new LeftMenuFragment().isPurchased(course)) {
            // Purchased or not, a non-null course puts its name in the title; a null course leaves
            // whatever title is showing, at first the placeholder.
            titleView.setText(course.getCourseName());

        } else if (course != null) {
            titleView.setText(course.getCourseName());
        }
        //设置菜单按钮
        menuItems = new ArrayList<HashMap<String, Object>>();
        // A fresh list is built on every call, so a null moduleConfig leaves the grid empty.
        // Otherwise modules are tested in array order, and after the skips below only ids 31, 7, 5
        // and 30 can reach addMenuItem, each when its key exists and its value is not "0".
        // Example: {"m31":"1","m7":"0","m5":"2","m14":"1"} gives two cells, first 31 and then 5.
        if (moduleConfig != null) {
            //模拟测试是否显示标志
            boolean showMnToShow = false;
            for (int j = 0; j < moduleIds.length; j++) {
                String learnType = moduleIds[j];
                String menuName = moduleTitles[j];
                int icon = moduleIcons[j];
                String key = String.format("m%s", learnType);
                if (!moduleConfig.has(key)) {
                    continue;
                }
                // optString turns a numeric 0 into "0", so a JSON number 0 is skipped the same as
                // the string.
                if (TextUtils.equals("0", moduleConfig.optString(key))) {
                    continue;
                }
                if (key.equals("m25")) {
                    continue;
                }
                //设置模拟测试显示标志
                if (key.equals("m31")) {
                    showMnToShow = true;
                }
                // Modules in this list never appear in the grid, whatever their status.
                if (key.equals("m16") || key.equals("m2") || key.equals("m3") || key.equals("21") || key.equals("m17") || key.equals("m11") || key.equals("m6") || key.equals("m14") || key.equals("m18") || key.equals("m23") || key.equals("m25") || key.equals("m26")) {
                    continue;
                }
                Log.d("HomeFragment", showMnToShow + " " + key);
                if (!showMnToShow) {
                    addMenuItem(icon, menuName, learnType);
                    continue;
                } else {
                    if (showMnToShow && !key.equals("m2") && !key.equals("m16") && !key.equals("m3")) {
                        addMenuItem(icon, menuName, learnType);
                        continue;
                    } else {
                        continue;
                    }

                }


            }
        }
        // Binds itemImage and itemText to the cell views; learnType stays in the map unbound and
        // is read back on click. A new adapter over the new list replaces the old one, which keeps
        // grid positions in step with menuItems.
        menuAdapter = new SimpleAdapter(context, menuItems,
                R.layout.item_homebtn, new String[]{"itemImage", "itemText"},
                new int[]{R.id.itemImage, R.id.itemText});
        gridView.setAdapter(menuAdapter);
        menuAdapter.notifyDataSetChanged();
    }

    /**
     * Appends to the list created by the current refreshMenu call; the icon is stored as an
     * Integer so the click handler can parse it back.
     */
    private void addMenuItem(int icon, String menuName, String learnType) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("itemImage", icon);
        map.put("itemText", menuName);
        map.put("learnType", learnType);
        menuItems.add(map);
    }

    /**
     * Checks run in a fixed order before any module opens. First comes the CourseManager access
     * check, unless suppressEmptyTip is set. Next is course ownership, for every type except 31,
     * 30, 7 and 5. Last, a null course brings up the course picker. Each early return calls the
     * trace exit so every enter is matched.
     */
    class MenuItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            NBSEventTraceEngine.onItemClickEnter(view, position, this);
            if (!suppressEmptyTip) {
                if (!CourseManager.hasAccess(mainAct)) {
                    NBSEventTraceEngine.onItemClickExit();
                    return;
                }
            }
            HashMap map = menuItems.get(position);
            // The map is raw, so values go through toString; this one is the Integer stored by
            // addMenuItem, and the switch below dispatches on it rather than on learnType.
            int image = Integer.valueOf(map.get("itemImage").toString());
            String title = map.get("itemText").toString();
            String learnType = map.get("learnType").toString();
            Arrays.sort(iconIds);

            //其他模式下面的则先购买课程
            // 31智能刷题
            // 30猜你会错
            // 7错题回顾
            // 5模拟测试
            if (!(learnType.equals("31") || learnType.equals("30") || learnType.equals("7") || learnType.equals("5"))) {
                // Users without the course get a dialog whose buy button opens the purchase screen
                // with isBuy set; cancel does nothing.
                if (!mainAct.isCourseOwned(course)) {
                    mainAct.showTwoButtonDialog("提示", "您尚未购买课程，无法使用此功能", "购买课程", new OnDialogButtonClickListener() {

                        @Override
                        public void onButtonClick(int button, View view) {
                            startActivity(new Intent(context, EightExamVip.class).putExtra("isBuy", true));
                        }
                    }, "取消", null);
                    NBSEventTraceEngine.onItemClickExit();
                    return;
                }

            }
            //未选择课程则直接显示可选课程框
            if (course == null) {
                showCoursePicker();
                NBSEventTraceEngine.onItemClickExit();
                return;
            }
            // Dispatch is by icon drawable, so cells that share an icon share a handler; the four
            // ids refreshMenu can show (31, 7, 5 and 30) all land on checkMembership.
            switch (image) {

                case R.drawable.main_menu_video_selector: // 考点精讲
                    openVideoLesson(title, learnType);
                    break;
                case R.drawable.main_menu_freepractice_selector:
                    showAlert("请先购买课程\n（公测阶段，价格为0元）");
                    break;
                case R.drawable.main_menu_before_test_selector: // 考前串讲
                    openVideoLesson(title, learnType);
                    break;
                case R.drawable.main_menu_practice_point_selector: // 习题精讲
                    openVideoLesson(title, learnType);
                    break;
                case R.drawable.main_menu_test_selector: // 历年真题
                    openModule(title, learnType);
                    break;
                case R.drawable.main_menu_practice_selector: // 智能刷题、随手练一练
                    checkMembership(title, learnType);
                    break;
                case R.drawable.main_menu_mode_selector: // 章节练习
                    openModule(title, learnType);
                    break;
                case R.drawable.main_menu_self_test_selector: // 章节测试
                    openModule(title, learnType);
                    break;
                case R.drawable.main_menu_question_selector: // 错题回顾
                    checkMembership(title, learnType);
                    break;
                case R.drawable.main_menu_simulation_test_selector: // 模拟测试
                    checkMembership(title, learnType);
                    break;
                case R.drawable.main_menu_knowledge_selector: // 考点精解
                    openModule(title, learnType);
                    break;
                case R.drawable.main_menu_inscribe_selector: // 考前押题
                    openPredictPapers(title, learnType);
                    break;

                case R.drawable.main_menu_guess_wrong_selector: // 猜你会错
                    checkMembership(title, learnType);
                    break;
                case R.drawable.main_menu_live_public_selector: // 公开课
                    // Opens with a fixed title and learn type 25, not the cell's own values.
                    Intent intent = new Intent(context, PublicCourseLive.class);
                    intent.putExtra("title", "公开课");
                    intent.putExtra("LearnType", "25");
                    intent.putExtra("fromHomeLive", false);
                    startActivity(intent);
                    break;
                case R.drawable.main_menu_live_selector: // 直播课程
                    openLive(learnType);
                    break;
            }
            NBSEventTraceEngine.onItemClickExit();
        }
    }


    /**
     * Always reads the m6 status, whatever learnType is passed, and uses "0" when the key is
     * absent. Status "1" opens the unit list with learn type 6. Status "2" offers an upgrade, with
     * request code 4 only when learnType is "6" and -1 otherwise. Any other value, including the
     * absent-key "0", shows the expired-course dialog with code 99.
     */
    private void openPredictPapers(String title, String learnType) {
        String status = "0";
        String key = String.format("m%s", "6");
        if (moduleConfig.has(key)) {
            status = moduleConfig.optString(key);
        }

        // 状态3：考前押题尚未开放
        if (TextUtils.equals(status, "3")) {
            mainAct.showTwoButtonDialog(null, "考前押题在您当次考试前20天推出，请先完成其它模块的学习",
                    "修改考试时间", new OnDialogButtonClickListener() {

                        @Override
                        public void onButtonClick(int button, View view) {
                            //如果没更改过考期
                            if (moduleConfig != null && moduleConfig.optInt("changekaoqitimes") == 0) {
                                Intent intent = new Intent(mainAct, ChangeTimeAct.class);
                                startActivityForResult(intent, 1);
                            } else {
                                mainAct.showToast("您已更换过考期了");
                            }
                        }
                    }, "取消",null);
        } else if (TextUtils.equals(status, "1")) {
            Intent intent = new Intent(context, SelectUnitAct.class);
            intent.putExtra("title", title);
            intent.putExtra("LearnType", "6");
            lastTitle = title;
            startActivity(intent);
        } else if (TextUtils.equals(status, "2")) {
            int requestCode = -1;
            if(TextUtils.equals(learnType, "6")) {
                requestCode = 4;
            }
            mainAct.showConfirmDialog(requestCode, "您所在的班型没有考前押题，建议升级班型", "马上升级", "下次再说");
        } else {
            mainAct.showConfirmDialog(99, "您的课程已过期！", "申请重学", "取消");

        }
    }

    /**
     * Status defaults to "2" when the key is absent, so a module missing from moduleConfig still
     * opens the video list. Status "1" and "2" both open ViewVideoAct1 with the same extras, "-1"
     * shows the expired dialog, and any other value does nothing.
     */
    private void openVideoLesson(String title, String learnType) {
        String status = "2";
        String key = String.format("m%s", learnType);
        if (moduleConfig == null) {
            //系统发生未知异常，建议您更换课程后再试
            showAlert("未知错误，建议更换课程后刷新");
            return;
        }
        if (moduleConfig.has(key)) {
            status = moduleConfig.optString(key);
        }
        if (TextUtils.equals(status, "1")) {
            // 打开视频章节列表
            Intent intent = new Intent(context, ViewVideoAct1.class);
            intent.putExtra("title", title);
            intent.putExtra("LearnType", learnType);
            startActivity(intent);
        } else if (TextUtils.equals(status, "-1")) {
            mainAct.showConfirmDialog(99, "您的课程已过期！", "申请重学", "取消");
        } else if (TextUtils.equals(status, "2")) {
            // 打开视频章节列表
            Intent intent = new Intent(context, ViewVideoAct1.class);
            intent.putExtra("title", title);
            intent.putExtra("LearnType", learnType);
            startActivity(intent);
        }
    }


    /**
     * Status comes from "m" + learnType and defaults to "2"; a null moduleConfig stops with an
     * alert before any status is read.
     */
    private void openModule(final String title, final String learnType) {
        String status = "2";
        String key = String.format("m%s", learnType);
        if (moduleConfig == null) {
            showAlert("未知错误，建议更换课程后刷新");
            return;
        }
        if (moduleConfig.has(key)) {
            status = moduleConfig.optString(key);
        }
        String note = "您未购买该班型，详情请咨询您的私人学习顾问";
        Class<?> classz = SelectUnitAct.class;
        int requestCode = -1;
        // Learn type 17 opens the knowledge-point list instead and puts request code 4 and its own
        // note in the upgrade dialog; every other type uses SelectUnitAct and -1.
        if (TextUtils.equals(learnType, "17")) {
            classz = KnowledgePointUnitAct.class;
            note = "您购买的班型没有此功能，建议您升级为无忧班";
            requestCode = 4;
        }

        // buyChecked, set by checkMembership, overrides the status so a confirmed member always
        // gets in; it is cleared here once used, so the next call goes by status again.
        if (TextUtils.equals(status, "1") || buyChecked) {
            if (TextUtils.equals(learnType, "30")) {
                // Type 30 downloads a paper instead of opening a list; its question screen opens
                // later from onJsonResponse case 30.
                loadPaper(learnType, title);
                lastTitle = title;
            } else {
                lastTitle = title;
                Intent intent = new Intent(context, classz);
                intent.putExtra("title", title);
                intent.putExtra("LearnType", learnType);
                startActivity(intent);
            }
            buyChecked = false;
        } else if (TextUtils.equals(status, "-1")) {
            mainAct.showConfirmDialog(99, "您的课程已过期！",
                    "申请重学", "取消");
        } else if (TextUtils.equals(status, "2")) {
            // Shown for status "2", which is also the absent-key default; other values such as "0"
            // or "3" do nothing when buyChecked is false.
            mainAct.showConfirmDialog(requestCode, note, "立即升级", "下次再说");

        }
    }

    /**
     * Asks the server about membership for the current course, then decides from errcode and
     * remainingtime in seconds. Errcode 0 opens the module. Errcode 1 with 1 to 120 seconds left
     * offers buying or a free trial. More than 120 seconds opens it whatever the errcode;
     * otherwise the server message is shown with a buy button. Example: errcode 1 with 90 shows
     * the trial dialog, and 300 opens directly.
     */
    private void checkMembership(final String title, final String learnType) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sessionid", App.getAccount(context).getSessionid());
        params.put("uid", App.getAccount(context).getUid());
        params.put("market", App.channel);
        // Reads course without a null test; the click handler only gets here after its null-course
        // check has passed.
        params.put("courseid", course.getCourseId() + "");
        // The loading view is dismissed on every exit path below: success, JSON failure and
        // network error.
        showLoading(false);
        HttpUtil.postString("http://api3.example:8080/member/isbuymember",
                params, new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            dismissLoading();
                            // optInt yields 0 for a missing field, so a reply without errcode
                            // counts as success.
                            JSONObject json = NBSJSONObjectInstrumentation.init(response);
                            int errCode = json.optInt("errcode");
                            String errMsg = json.optString("errmsg");
                            int remainingTime = json.optInt("remainingtime");
                            if (errCode == 0) {
                                // Set just before openModule so the status check there is
                                // bypassed; openModule clears it again.
                                buyChecked = true;
                                openModule(title, learnType);
                            } else if (errCode == 1 && remainingTime <= 120 && remainingTime > 0) {
                                mainAct.showTwoButtonDialog("提示", errMsg + "时间还剩" + remainingTime + "秒", "购买课程", new OnDialogButtonClickListener() {

                                    @Override
                                    public void onButtonClick(int button, View view) {
                                        startActivity(new Intent(context, EightExamVip.class).putExtra("isBuy", true));
                                    }
                                }, "免费试用", new OnDialogButtonClickListener() {

                                    @Override
                                    public void onButtonClick(int button, View view) {
                                        buyChecked = true;
                                        openModule(title, learnType);
                                    }
                                });
                            } else if (remainingTime > 120) {
                                buyChecked = true;
                                openModule(title, learnType);
                            } else {
                                mainAct.showTwoButtonDialog("提示", errMsg, "购买课程", new OnDialogButtonClickListener() {

                                    @Override
                                    public void onButtonClick(int button, View view) {
                                        startActivity(new Intent(context, EightExamVip.class).putExtra("isBuy", true));
                                    }
                                }, "取消", null);
                            }

                        }
                        catch (JSONException e) {
                            dismissLoading();
                            e.printStackTrace();

                        }
                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissLoading();
                        error.printStackTrace();
                    }
                });

    }

    /**
     * One-shot pass from checkMembership to openModule, true only between the two calls.
     */
    private boolean buyChecked = false;


    /**
     * Status "1" opens the live home. Status "2", also the default for an absent key, opens it
     * with needCheckFree set. Status "-1" shows the expired dialog, and any other value does
     * nothing.
     */
    private void openLive(String learnType) {
        String status = "2";
        String key = String.format("m%s", learnType);
        if (moduleConfig == null) {
            showAlert("未知错误，建议更换课程后刷新");
            return;
        }
        if (moduleConfig.has(key)) {
            status = moduleConfig.optString(key);
        }
        if (TextUtils.equals(status, "1")) {
            // 打开直播底下的子模块
            Intent intent = new Intent(context, LiveHomeAct.class);
            startActivity(intent);
        } else if (TextUtils.equals(status, "-1")) {
            mainAct.showConfirmDialog(99, "您的课程已过期！", "申请重学", "取消");
        } else if (TextUtils.equals(status, "2")) {
            Intent intent = new Intent(context, LiveHomeAct.class);
            intent.putExtra("needCheckFree", true);
            startActivity(intent);
        }
    }

    /**
     * Only OK results matter. Request code 32767 and Activity.RESULT_FIRST_USER (1, the code used
     * for ChangeTimeAct) start a fresh course check and rebuild the menu if the fragment is still
     * attached. The check is kept in refreshRequest so onStop and onDestroy can cancel it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 32767:
                case Activity.RESULT_FIRST_USER:
                    refreshRequest = new CourseManager(mainAct);
                    refreshRequest.checkCourse(new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            if (isAdded()) {
                                refreshMenu(course);
                            }

                        }
                    }, null);
                    break;
                default :
                    break;
            }
        }
    }

    /**
     * Outstanding CourseManager requests; each is cancelled and nulled in onStop and again in
     * onDestroy, so no callback rebuilds the menu after the fragment has stopped.
     */
    private CourseManager courseRequest,priceRequest,refreshRequest;


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Repeats the onStop cleanup for requests started after the last stop; fields already
        // cleared there are null and skipped.
        if (courseRequest != null) {
            courseRequest.cancelRequests();
            courseRequest = null;
        }

        if (priceRequest != null) {
            priceRequest.cancelRequests();
            priceRequest = null;
        }
        if (refreshRequest != null) {
            refreshRequest.cancelRequests();
            refreshRequest = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        System.out.println("HomeFragment onStop=========================");
        // Clearing courseRequest also lets refreshCourse start a new check later instead of
        // treating the cancelled one as still loading.
        if (courseRequest != null) {
            courseRequest.cancelRequests();
            courseRequest = null;
        }

        if (priceRequest != null) {
            priceRequest.cancelRequests();
            priceRequest = null;
        }
        if (refreshRequest != null) {
            refreshRequest.cancelRequests();
            refreshRequest = null;
        }
    }

    /**
     * Requests the paper for the given type with unit id -5, taking the course id from the App
     * instance rather than the fragment field. MainAct.initialized picks one of two endpoints, and
     * onJsonResponse reads the same flag to pick the parser, so the flag must not change while a
     * request is out. Request code 30 routes the answer to the matching case there.
     */
    private void loadPaper(String learnType, String title) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sessionid", App.getAccount(context).getSessionid());
        params.put("uid", App.getAccount(context).getUid());
        params.put("courseid", App.getInstance().course.getCourseId() + "");
        params.put("unitid", "-5");
        // 章节类型
        params.put("type", learnType);
        params.put("videosource", "aly");
        if (MainAct.initialized) {
            requestWithId("https://api.example/App/loadpaper/loadnewpaper.ashx", params, 30);
        } else {
            requestWithId("https://api.example/App/loadpaper/loadinit_v3.2.ashx", params, 30);
        }
    }

    /**
     * Shows msg.obj as an alert for message 1000 and ignores other codes; the no-argument Handler
     * binds to the looper of the thread that creates the fragment.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler10 = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {

            switch (msg.what) {
                case 1000:
                    showAlert(String.valueOf(msg.obj));
                    break;

            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onJsonResponse(JSONObject response, int requstCode)
            throws Exception {
        // Skipped entirely once the fragment is detached, since every branch starts an activity or
        // shows an alert.
        if (isAdded()) {
            switch (requstCode) {
                case 30:
                    if (MainAct.initialized) {
                        // The parsed paper and a unit with id -5 are stored on the App instance
                        // before QuestionActNew starts. A null or empty paper gives the
                        // no-questions tip instead, unless suppressEmptyTip is set.
                        TestPaperNew testPaperNew = App.getInstance().testPaperNew = TestPaperNew.parse(response);
                        if (testPaperNew != null && testPaperNew.getQuestionList().size() > 0) {
                            Intent intent = new Intent(context, QuestionActNew.class);
                            Unit unit = new Unit();
                            unit.setUnitid(-5);
                            App.getInstance().unit = unit;
                            intent.putExtra("learnType", "30");
                            startActivity(intent);
                        } else if (!suppressEmptyTip) {
                            showAlert("当前章节暂无试题");
                        }
                    } else {
                        // Older format: a TestPaper opened in QuestionAct, with the same unit id
                        // and learn type.
                        testPaper = App.getInstance().testPaper = TestPaper.parse(response);
                        if (testPaper.getQuestionList().size() > 0) {
                            Intent intent = new Intent(context, QuestionAct.class);
                            Unit unit = new Unit();
                            unit.setUnitid(-5);
                            App.getInstance().unit = unit;
                            intent.putExtra("learnType", "30");
                            startActivity(intent);
                        } else if (!suppressEmptyTip) {
                            showAlert("当前章节暂无试题");
                        }
                    }
                    break;
                case 0:
                	// Request code 0 opens a paper as the simulation test: unit id -1 and learn
                	// type 5, shown in QuestionAct.
                	testPaper = App.getInstance().testPaper = TestPaper
							.parse(response);
					if (testPaper.getQuestionList().size() > 0) {

						Intent intent = new Intent(context, QuestionAct.class);
						Unit unit = new Unit();
						unit.setUnitid(-1);
						App.getInstance().unit = unit;
						intent.putExtra("learnType", "5");
						startActivity(intent);

					} else {
						if (!suppressEmptyTip) {
							showAlert("当前章节暂无试题");
						}
					}
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Prompts the user to choose a course; pressing the dialog button toggles the main activity's
     * sliding menu.
     */
    private void showCoursePicker() {
        showAlertWithCallback("请选择要学习的课程", new OnDialogButtonClickListener() {

            @Override
            public void onButtonClick(int button, View view) {
                mainAct.slidingMenu.toggle();
            }
        });
    }

    @Override
    public void onClick(View v) {
        NBSEventTraceEngine.onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.title_bar_menu_btn:
                mainAct.slidingMenu.toggle();
                break;
            case R.id.btn_home_menu:
                // The course popup needs a course; without one, the picker prompt is shown
                // instead. The popup is anchored below menuButton.
                if (course != null) {
                    CoursePopupWindow popArea = new CoursePopupWindow(getActivity());
                    popArea.course = course;
                    popArea.showAsDropDown(menuButton);
                } else {
                    showCoursePicker();
                }
                break;
        }
        NBSEventTraceEngine.onClickEventExit();
    }

}
