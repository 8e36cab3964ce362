/*
 * Home screen: a content area switched among the home, live and personal-centre fragments by the
 * bottom tab bar, with a course-list menu behind it. onCreate caches screen metrics and video
 * preferences in static fields, restores or adds the home and menu fragments, and wires the tabs.
 * The live and personal fragments are created on first use in switchTab. Static flags set
 * elsewhere are acted on in onCreate and onResume, and results for request codes 9 and 32767 are
 * handed to the fragment that owns them.
 */
package cn.selvenor.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.View;

import slidingmenu.SlidingMenu;

import util.CourseListParser;
import util.RequestParams2;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.course.SelectExamAct;
import cn.selvenor.domain.Exam;
import cn.selvenor.pc.PersonalCenterFragment;

import org.json.JSONObject;

/**
 * 首页：内容区为首页/直播/个人中心（底部标签栏切换），侧滑菜单为课程列表
 */
public class MainAct extends BaseActivity {

	/** 使用新题库框架 */
	public static boolean initialized = false;
	/** 从侧边栏进入了个人中心 */
	public static boolean menuPending = false;
	/** 夜间模式已切换 */
	public static boolean nightModeChanged = false;
	/** 考试类别已切换，需要刷新侧边栏 */
	public static boolean menuRefreshPending = false;

	/** 允许使用移动网络缓存视频 */
	public static boolean noWifiDownload = false;
	/** 移动网络播放时每次都提醒 */
	public static boolean noWifiAlert = true;
	public static int pendingSwitchCount = 0;
	/** 缓存清晰度 0普清 1标清 2高清 */
	public static int downloadDefinition = 1;
	public static int brushQuestionNumber;
	public static int brushQuestionMode;

	public static int screenWidth, screenHeight;
	public static int screenWidthDp, screenHeightDp;
	public static float density;

	private static final int TAB_HOME = 1;
	private static final int TAB_LIVE = 2;
	private static final int TAB_PERSONAL_CENTER = 3;
	/** 底部标签栏，依次对应 1首页 2直播 3个人中心 */
	private static final int[] TAB_IDS = { R.id.main_tab_home, R.id.main_tab_live, R.id.main_tab_personal };
	private static final int REQUEST_MY_COURSE = 1;

	public HomeFragment homeFragment;
	/** 当前课程未购买 */
	public boolean homeFlag = false;
	public SlidingMenu slidingMenu;

	private LeftMenuFragment leftMenuFragment;
	private PersonalCenterFragment personalCenterFragment;
	private PublicCourseFragment publicCourseFragment;
	private int currentTab = TAB_HOME;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		App.initPush(this);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		density = dm.density;
		// Dividing pixels by density gives dp: a 1080 by 1920 screen at density 3.0 gives 360 by
		// 640.
		screenWidthDp = (int) (dm.widthPixels / dm.density);
		screenHeightDp = (int) (dm.heightPixels / dm.density);

		// 视频设置
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		noWifiDownload = prefs.getBoolean("nowifidownload", false);
		noWifiAlert = prefs.getBoolean("nowifiAlertFrequency", true);
		downloadDefinition = prefs.getInt("downloadDefinition", 1);
		// 夜间模式切换后重新打开首页，保存当前模式
		if (nightModeChanged) {
			// commit writes synchronously, so the saved mode is stored before the flag is cleared.
			prefs.edit().putInt("inNight", BaseActivity.inNight).commit();
			nightModeChanged = false;
		}
		initialized = true;

		setContentView(R.layout.act_main);
		setBehindContentView(R.layout.act_main_menu);
		slidingMenu = getSlidingMenu();

		FragmentManager fm = getSupportFragmentManager();
		// After a recreation the fragment manager has already restored the fragments. They are
		// therefore looked up by tag, and only the missing ones are added, which avoids
		// duplicates.
		homeFragment = (HomeFragment) fm.findFragmentByTag("home");
		leftMenuFragment = (LeftMenuFragment) fm.findFragmentByTag("menu");
		personalCenterFragment = (PersonalCenterFragment) fm.findFragmentByTag("personal");
		publicCourseFragment = (PublicCourseFragment) fm.findFragmentByTag("live");
		FragmentTransaction ft = fm.beginTransaction();
		// 首页需先于侧边栏创建，侧边栏初始化时会设置首页的课程
		if (homeFragment == null) {
			homeFragment = new HomeFragment();
			ft.add(R.id.main_content, homeFragment, "home");
		}
		if (leftMenuFragment == null) {
			leftMenuFragment = new LeftMenuFragment();
			ft.add(R.id.main_menu_frame, leftMenuFragment, "menu");
		}
		ft.commit();

		for (int i = 0; i < TAB_IDS.length; i++) {
			// Tab index i maps to constant i + 1, matching TAB_HOME, TAB_LIVE and
			// TAB_PERSONAL_CENTER.
			final int tab = i + 1;
			findViewById(TAB_IDS[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switchTab(tab);
				}
			});
		}
		findViewById(R.id.main_tab_home).setSelected(true);

		// When the activity opens with menuPending set, the personal centre is shown at once.
		if (menuPending) {
			switchTab(TAB_PERSONAL_CENTER);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// 在其他页面切换了考试类别
		if (menuRefreshPending) {
			menuRefreshPending = false;
			Intent data = SelectExamAct.resultIntent;
			Exam exam = data != null ? (Exam) data.getSerializableExtra("exam") : null;
			// The menu gets the saved SelectExamAct result as if it were its own activity result,
			// but only when the menu is added, an exam was picked, and one of these holds: the
			// menu has no exam yet, the picked exam differs from the menu's, or
			// OptionFragment.selectedCourse is set.
			if (exam != null && leftMenuFragment != null && leftMenuFragment.isAdded()
					&& (LeftMenuFragment.exam == null || !TextUtils.equals(exam.getId(), LeftMenuFragment.exam.getId())
					|| cn.selvenor.pc.OptionFragment.selectedCourse != null)) {
				leftMenuFragment.onActivityResult(0, RESULT_OK, data);
			}
		}
	}

	/**
	 * 切换内容区：1首页 2直播 3个人中心
	 */
	public void switchTab(int tab) {
		// Any other value returns before a transaction starts, leaving the tab and its highlight
		// unchanged.
		if (tab != TAB_HOME && tab != TAB_LIVE && tab != TAB_PERSONAL_CENTER) {
			return;
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Every existing content fragment is hidden first, so only the chosen one is visible after
		// the commit.
		ft.hide(homeFragment);
		if (personalCenterFragment != null) {
			ft.hide(personalCenterFragment);
		}
		if (publicCourseFragment != null) {
			ft.hide(publicCourseFragment);
		}
		if (tab == TAB_PERSONAL_CENTER) {
			if (personalCenterFragment == null) {
				personalCenterFragment = new PersonalCenterFragment();
				ft.add(R.id.main_content, personalCenterFragment, "personal");
			} else {
				ft.show(personalCenterFragment);
			}
		} else if (tab == TAB_LIVE) {
			if (publicCourseFragment == null) {
				publicCourseFragment = new PublicCourseFragment();
				ft.add(R.id.main_content, publicCourseFragment, "live");
			} else {
				ft.show(publicCourseFragment);
			}
		} else {
			ft.show(homeFragment);
		}
		// commitAllowingStateLoss lets a switch go through even after the activity state has been
		// saved, where commit would throw.
		ft.commitAllowingStateLoss();
		currentTab = tab;
		for (int i = 0; i < TAB_IDS.length; i++) {
			// For example, tab 2 selects only TAB_IDS[1], the live tab.
			findViewById(TAB_IDS[i]).setSelected(i + 1 == tab);
		}
		if (tab == TAB_LIVE) {
			// 直播列表只在此加载（之后下拉刷新）
			getSupportFragmentManager().executePendingTransactions();
			publicCourseFragment.loadCourses();
		}
	}

	/**
	 * 加载已购买的课程
	 */
	public void loadMyCourses() {
		requestData("https://api2.exam-app.example/Api/mycourse.ashx", RequestParams2.buildCourseListParams(context),
				REQUEST_MY_COURSE, false, true);
	}

	@Override
	protected void onJsonResponse(JSONObject response, int actionCode) {
		super.onJsonResponse(response, actionCode);
		switch (actionCode) {
		case REQUEST_MY_COURSE:
			CourseListParser.parseAvailableCourses(context, response);
			// The menu list is refreshed only when its view exists; otherwise only the parsing
			// happens.
			if (leftMenuFragment != null && leftMenuFragment.getView() != null) {
				leftMenuFragment.refreshCourseList();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 由本Activity发起的请求，交给发起请求的Fragment处理
		Fragment target = null;
		// Only these two codes are forwarded, and only to a fragment that is still added.
		if (requestCode == 9) {
			target = personalCenterFragment;
		} else if (requestCode == 32767) {
			target = homeFragment;
		}
		if (target != null && target.isAdded()) {
			target.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		// Pressing back on the live or personal tab with the menu closed returns to home and
		// clears menuPending instead of leaving the activity; otherwise normal back handling
		// applies.
		if (currentTab != TAB_HOME && !slidingMenu.isMenuShowing()) {
			switchTab(TAB_HOME);
			slidingMenu.a();
			menuPending = false;
			return;
		}
		super.onBackPressed();
	}
}
