/*
 * Drives the signed-in home screen through its user-facing paths and checks each step against the
 * test backend's recorded requests and stored tables. Most tests start from home(), which signs in
 * and waits until the first course's supplement check has gone out, so later course changes start
 * from a settled state. The helpers tap list and grid rows, poll for a request by endpoint and
 * parameter, and capture the next started activity's intent without launching it. Screens opened
 * for a result are followed one by one, and their results are handed back by hand with
 * receiveResult, innermost first.
 */
package cn.selvenor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXStandIn;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.selvenor.BackendTestCase;
import cn.selvenor.R;
import cn.selvenor.course.SwitchClassAct;
import cn.selvenor.course.SwitchExamAct;
import cn.selvenor.domain.Course;
import cn.selvenor.pc.EightExamFunction;
import cn.selvenor.pc.EightExamVip;
import cn.selvenor.pc.MyCourseActivity;
import cn.selvenor.pc.PackageListAct;
import cn.selvenor.pc.SignAct;
import cn.selvenor.question.PerformanceReportAct;
import cn.selvenor.question.SelectUnitAct;
import util.CourseManager;
import util.ImageSaver;
import util.RemainderRequest;

/** Side menu, exam switch, home modules with the trial check, home menu, daily sign-in, exam-date change. */
public class HomeJobsTest extends BackendTestCase {

	/**
	 * Signs in, waits for the home grid's module label, then waits for the first
	 * checksupplement_v2 request of any course, so that a test's own course choice is not mixed
	 * with the start-up one.
	 */
	private MainAct home() throws Exception {
		MainAct main = signIn();
		waitForText(main, "智能刷题");
		// the first course is current once its check's reply is taken in
		waitForRequest("checksupplement_v2", null, null);
		return main;
	}

	/** Taps a course of the side menu. */
	private void chooseCourse(MainAct main, final String name) throws Exception {
		ListView list = (ListView) main.findViewById(R.id.course_list);
		// the side menu lists the course once the course list has come in
		final int[] at = { -1 };
		// Polls until the course list holds a Course with this exact name; if a name repeats, the
		// first row wins.
		waitUntil(() -> {
			for (int i = 0; i < list.getCount(); i++) {
				if (name.equals(((Course) list.getItemAtPosition(i)).getCourseName())) {
					at[0] = i;
					return true;
				}
			}
			return false;
		});
		// The Course is read before the tap so that its id can be matched against the parameters
		// of the requests that follow.
		Course c = (Course) list.getItemAtPosition(at[0]);
		// the home drops a choice while its last course check is still loading
		waitUntil(() -> {
			// Reads HomeFragment's private courseRequest field by reflection; null means no course
			// check has been made yet, so the tap cannot be dropped.
			CourseManager check = ReflectionHelpers.getField(main.homeFragment, "courseRequest");
			return check == null || !check.isLoading();
		});
		// The view argument is null; only the position and id, both set to the row index, reach
		// the item listener.
		list.performItemClick(null, at[0], at[0]);
		// The two waits follow the app's order: checkcourse_v7 for this course id first, then
		// checksupplement_v2 with the same id, which is sent only after the first reply is taken
		// in.
		waitForRequest("checkcourse_v7", "courseid", String.valueOf(c.getCourseId()));
		// sent once the check's reply (the module switches) is taken in
		waitForRequest("checksupplement_v2", "courseid", String.valueOf(c.getCourseId()));
		waitForText(main, name);
	}

	/** Taps a module of the home grid. */
	private void tapModule(MainAct main, String title) {
		// Each grid item is a Map whose "itemText" entry holds the module title; only the first
		// matching cell is clicked.
		AdapterView<?> grid = main.homeFragment.gridView;
		for (int i = 0; i < grid.getCount(); i++) {
			if (title.equals(((Map<?, ?>) grid.getItemAtPosition(i)).get("itemText"))) {
				grid.performItemClick(null, i, i);
				return;
			}
		}
		// Fails with the missing title at once, so a test does not go on to wait for a start that
		// can never come.
		throw new AssertionError("no module " + title);
	}

	/**
	 * Matches any request recorded so far, not only new ones, so waiting for an endpoint already
	 * seen returns at once. When param is null, any request to the endpoint counts; otherwise
	 * value must be non-null and equal to that parameter.
	 */
	private void waitForRequest(final String endpoint, final String param, final String value) throws Exception {
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				synchronized (backend) {
					for (Map<String, String> r : backend.requests) {
						if (endpoint.equals(r.get("@endpoint")) && (param == null || value.equals(r.get(param)))) {
							return true;
						}
					}
				}
				return false;
			}
		});
	}

	/** Waits for the activity `from` starts next and returns its intent (not started). */
	private Intent started(final Activity from, Class<?> expected) throws Exception {
		// getNextStartedActivity removes the intent from Robolectric's queue, so each call
		// consumes one start and the activity itself is never created.
		final Intent[] next = new Intent[1];
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				next[0] = shadowOf(from).getNextStartedActivity();
				return next[0] != null;
			}
		});
		// If the app started a different activity first, this fails on the class name instead of
		// skipping ahead to the expected one.
		assertEquals(expected.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	/**
	 * Acts on whichever dialog Robolectric saw last, so it must come after the waitForDialog for
	 * the intended dialog.
	 */
	private static void clickDialog(int button) {
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
	}

	/** Like waitForText, letting the app's clock run so that lists filled later are laid out. */
	private void waitShown(final Activity activity, final String text) throws Exception {
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Moves the app's clock 20 ms on every poll, so that posted work such as filling
				// and laying out a list gets to run between checks.
				advance(20);
				return texts(activity.getWindow().getDecorView()).contains(text);
			}
		});
	}

	/**
	 * The users-table row with uid 1001; the tests read its fields to see what the server stored
	 * after the app's requests.
	 */
	private JsonObject user() {
		return backend.find("users", "uid", "1001");
	}

	@Test
	public void aChosenCourseBecomesCurrentAndIsRememberedOnTheNextStart() throws Exception {
		MainAct main = home();
		// Row 0 of the side menu is the exam header, not a course.
		assertEquals("一建亿题库", texts(main.findViewById(R.id.course_list)).get(0));
		// until an exam is chosen, each start reloads the default exam's courses and makes the first owned one current
		switchExam(main, 0, "一建亿题库");
		// Waits until MainAct's private loadingDialog, read by reflection, is closed, so the
		// course tap below lands after the exam switch's loading has ended.
		waitUntil(() -> !((Dialog) ReflectionHelpers.getField(main, "loadingDialog")).isShowing());
		chooseCourse(main, "建设工程法规");
		assertEquals("建设工程法规", main.homeFragment.titleView.getText().toString());
		assertEquals("2", HomeFragment.moduleConfig.getString("m31")); // not bought: nothing granted
		waitForRequest("checksupplement_v2", "courseid", "1102");

		// A fresh SplashAct in the same test keeps this run's saved state; the clock is advanced
		// 1000 ms before following the splash on to MainAct.
		SplashAct splash = Robolectric.buildActivity(SplashAct.class).setup().get();
		advance(1000);
		MainAct again = follow(splash, MainAct.class);
		waitForText(again, "智能刷题");
		assertEquals("建设工程法规", again.homeFragment.titleView.getText().toString());
		// Both the title and the id 1102 are checked, so the restored course is the one that was
		// chosen, not only a course with the same name.
		assertEquals(1102, again.homeFragment.course.getCourseId());
	}

	/** Chooses an exam of the first big class through the side menu's exam switch. */
	private void switchExam(MainAct main, int row, String exam) throws Exception {
		((ListView) main.findViewById(R.id.course_list)).getChildAt(0).findViewById(R.id.image_switch).performClick();
		// The request intent is peeked before follow, because receiveResult below needs the
		// original request intent to match the result to its request.
		Intent toClasses = shadowOf(main).peekNextStartedActivityForResult().intent;
		SwitchClassAct classes = follow(main, SwitchClassAct.class);
		waitShown(classes, "建筑工程");
		ListView bigClasses = (ListView) classes.findViewById(R.id.list_exam);
		// Always picks the first big class; the row parameter selects the exam in the next list.
		bigClasses.performItemClick(null, 0, 0);
		Intent toExams = shadowOf(classes).peekNextStartedActivityForResult().intent;
		SwitchExamAct exams = follow(classes, SwitchExamAct.class);
		waitShown(exams, exam);
		((ListView) exams.findViewById(R.id.list_exam)).performItemClick(null, row, row);
		// Picking an exam finishes the screen at once; the setproject request and the stored
		// project are checked after that.
		assertTrue(exams.isFinishing());
		waitForRequest("setproject", "project", exam);
		assertEquals(exam, user().get("project").getAsString());

		// Results are passed up innermost first, exams to classes and then classes to main. The
		// classes screen sets its own result only on receiving one, so main reads it only after
		// that.
		shadowOf(classes).receiveResult(toExams, Activity.RESULT_OK, shadowOf(exams).getResultIntent());
		assertTrue(classes.isFinishing());
		shadowOf(main).receiveResult(toClasses, Activity.RESULT_OK, shadowOf(classes).getResultIntent());
	}

	@Test
	public void switchingTheExamShowsTheNewExamsCourses() throws Exception {
		MainAct main = home();
		// Row 1 of the exam list is the second exam, whose header then replaces the first exam's
		// at row 0.
		switchExam(main, 1, "二建亿题库");
		waitShown(main, "建筑工程管理与实务");
		assertEquals("二建亿题库", texts(main.findViewById(R.id.course_list)).get(0));
		assertFalse(texts(main.findViewById(R.id.course_list)).contains("建设工程法规"));
		// none of its courses is owned: no course is chosen for the user
		assertEquals("您尚未选择课程，请选择课程！", main.homeFragment.titleView.getText().toString());
	}

	@Test
	public void aModuleOpensForAnOwnerAndForATrialUserUntilTheReportedTimeUsesTheTrialUp() throws Exception {
		MainAct main = home();
		// The current course is the owned one, so the module opens directly with learn type 31.
		tapModule(main, "智能刷题");
		assertEquals("31", started(main, SelectUnitAct.class).getStringExtra("LearnType"));
		main.findViewById(R.id.eight_exam_function_introduce).performClick();
		follow(main, EightExamFunction.class);

		// Switches to course 1102, which is not bought, so the trial rules below apply.
		chooseCourse(main, "建设工程法规");
		tapModule(main, "错题回顾"); // 300 s of trial left: opens straight away
		assertEquals("7", started(main, SelectUnitAct.class).getStringExtra("LearnType"));

		// Reports time used for learn type "31" directly. 200 s reported against a 300 s trial
		// leaves 100 s, which the dialog then shows.
		RemainderRequest report = new RemainderRequest(main, "31");
		report.setForced(true);
		report.sendRemainder(200);
		waitForRequest("setremainder", "times", "200");
		tapModule(main, "智能刷题");
		waitForDialog("您尚未购买该课程，免费试用时间还剩100秒");
		clickDialog(R.id.dialog_button_cancel); // 免费试用
		assertEquals("31", started(main, SelectUnitAct.class).getStringExtra("LearnType"));

		// Another 100 s uses the trial up: 300 − 200 − 100 = 0, which the users row confirms.
		report.sendRemainder(100);
		waitForRequest("setremainder", "times", "100");
		assertEquals(0, user().get("trialseconds").getAsInt());
		// the report's answer (-1) offers to buy; then the module is tapped again
		waitForDialog("您的免费试用时间已用完，请购买课程");
		ShadowDialog.getLatestDialog().dismiss();
		tapModule(main, "智能刷题");
		waitForDialog("您尚未购买该课程，免费试用");
		clickDialog(R.id.dialog_button_confirm); // 购买课程
		// Opening the buy screen grants nothing: m31 stays "2", and no mycourse row exists for
		// 1102.
		assertTrue(started(main, EightExamVip.class).getBooleanExtra("isBuy", false));
		assertEquals("2", HomeFragment.moduleConfig.getString("m31"));
		assertTrue(backend.findAll("mycourse", "courseid", "1102").isEmpty());
	}

	@Test
	public void theUpgradePromptOffersTheCurrentCoursesPackages() throws Exception {
		MainAct main = home();
		chooseCourse(main, "建设工程法规");
		main.showUpgradeDialog(3);
		waitForDialog("您尚未购买此课程，马上购买？");
		clickDialog(R.id.dialog_button_confirm);
		Intent buy = started(main, PackageListAct.class);
		// The package list is fetched with coursetype "2,6" before the intent's data is checked.
		waitForRequest("getcoursebycategory_v3", "coursetype", "2,6");
		// The "exam" extra is JSON whose courselist holds only the current course, 1102.
		JSONObject exam = new JSONObject(buy.getStringExtra("exam"));
		assertEquals(1, exam.getJSONArray("courselist").length());
		assertEquals(1102, exam.getJSONArray("courselist").getJSONObject(0).getInt("id"));
	}

	private PopupWindow homeMenu(MainAct main) {
		main.findViewById(R.id.btn_home_menu).performClick();
		// Reads the popup most recently shown in the application and asserts it is open, so a tap
		// cannot go to a stale, closed popup.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup;
	}

	private void tapMenuItem(PopupWindow popup, int position) {
		ListView list = (ListView) popup.getContentView().findViewById(R.id.home_list_view);
		list.performItemClick(null, position, position);
	}

	@Test
	public void theHomeMenuOpensFavouritesNotesHistoryAndReport() throws Exception {
		MainAct main = home();
		// Menu rows 0 to 3 map to these screens in order. The first two both open SelectUnitAct
		// and differ only by learn type, 12 and 13. The menu is reopened on each pass.
		Class<?>[] screens = { SelectUnitAct.class, SelectUnitAct.class, StudyHistoryAct.class, PerformanceReportAct.class };
		for (int i = 0; i < screens.length; i++) {
			tapMenuItem(homeMenu(main), i);
			Intent intent = started(main, screens[i]);
			if (i < 2) {
				assertEquals(i == 0 ? "12" : "13", intent.getStringExtra("LearnType"));
			}
		}
	}

	@Test
	public void theHomeMenuOfAnExpiredCourseOffersARestudy() throws Exception {
		MainAct main = home();
		chooseCourse(main, "建设工程项目管理");
		tapMenuItem(homeMenu(main), 0);
		waitForDialog("您的课程已过期，可申请重学");
		clickDialog(R.id.dialog_button_confirm); // 申请重学
		assertEquals(1, started(main, MyCourseActivity.class).getIntExtra("type", 0));
	}

	@Test
	public void theSignInCardShowsTheDaysRankAndStudyAndIsSavedAndShared() throws Exception {
		MainAct main = home();
		main.findViewById(R.id.lbl_sign_act).performClick();
		SignAct sign = follow(main, SignAct.class);
		waitForText(sign, "我在一建亿题库《建设工程经济》备考路上已经坚持了3天，超越50%的同学");
		// "01:06:40" is 4000 seconds written as hh:mm:ss (3600 + 360 + 40).
		assertTrue(texts(sign.getWindow().getDecorView()).contains("35"));
		assertTrue(texts(sign.getWindow().getDecorView()).contains("01:06:40"));

		sign.findViewById(R.id.base_view).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.save_to_album).performClick();
		// The long-press dialog's save writes the card image into ImageSaver's share directory;
		// only the first file's size is checked.
		File[] saved = new File(ImageSaver.getShareDir()).listFiles();
		assertNotNull(saved);
		assertTrue(saved.length > 0 && saved[0].length() > 0);

		// Clears the last recorded request, so the instanceof check below can only see this share.
		WXStandIn.reset();
		sign.findViewById(R.id.share_img).performClick();
		PopupWindow share = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(share.isShowing());
		share.getContentView().findViewById(R.id.share_WXFriend).performClick();
		assertTrue(WXStandIn.getLastRequest() instanceof SendMessageToWX.Req);
		share.getContentView().findViewById(R.id.share_QQFriend).performClick();
		// Polls, since the toast for the second share target is not shown synchronously with the
		// click.
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				View toast = ShadowToast.getLatestToast().getView();
				return toast != null && "取消分享".equals(((TextView) toast.findViewById(R.id.my_toast_text)).getText().toString());
			}
		});

		// a second sign-in the same day counts once
		main.findViewById(R.id.lbl_sign_act).performClick();
		// The same streak text after a second sign-in shows the day count is still 3.
		SignAct again = follow(main, SignAct.class);
		waitForText(again, "我在一建亿题库《建设工程经济》备考路上已经坚持了3天，超越50%的同学");
	}

	@Test
	public void signingInNeedsAnOwnedUnexpiredCourse() throws Exception {
		MainAct main = home();
		// the course ran out after the app loaded the user's courses: the server refuses, the buy prompt shows
		backend.find("mycourse", "courseid", "1101").addProperty("endtime", "2020-01-01");
		main.findViewById(R.id.lbl_sign_act).performClick();
		waitForDialog("您的课程已过期，无法签到");
		clickDialog(R.id.dialog_button_confirm); // 立即购买
		started(main, PackageListAct.class);

		chooseCourse(main, "建设工程法规");
		main.findViewById(R.id.lbl_sign_act).performClick();
		waitForDialog("您尚未购买课程");
		// The refused attempts leave exactly two sign-in rows for the user.
		assertEquals(2, backend.findAll("signins", "uid", "1001").size());
	}

	/**
	 * Waits until the date list shows the title, checks each row equal to it, confirms, and
	 * follows on to the code screen.
	 */
	private ValidateCodeAct validateFor(ChangeTimeAct change, String dateTitle) throws Exception {
		ListView dates = (ListView) change.findViewById(R.id.list_change_time);
		waitShown(change, dateTitle);
		for (int i = 0; i < dates.getCount(); i++) {
			if (dateTitle.equals(dates.getItemAtPosition(i))) {
				dates.setItemChecked(i, true);
			}
		}
		change.findViewById(R.id.btn_change_time_sure).performClick();
		return follow(change, ValidateCodeAct.class);
	}

	@Test
	public void theExamDateChangesAfterTheSmsCodeIsConfirmed() throws Exception {
		home();
		ChangeTimeAct change = Robolectric.buildActivity(ChangeTimeAct.class).setup().get();
		waitForText(change, "当前考期：2027年9月考期");
		ValidateCodeAct validate = validateFor(change, "2028年9月考期");
		assertTrue(texts(validate.getWindow().getDecorView()).contains("您的手机号码： 138****0001"));
		validate.findViewById(R.id.btnValidate_act_sms_verification).performClick();
		waitForRequest("sendyzm", "token", "5002");
		// The code is read from the smscodes table only after the sendyzm request has been seen,
		// so the row exists.
		String code = backend.find("smscodes", "uid", "1001").get("code").getAsString();

		((EditText) validate.findViewById(R.id.etCode_act_sms_verification)).setText("12345");
		validate.findViewById(R.id.btnSure_act_sms_verification).performClick();
		waitForDialog("验证码错误");
		clickDialog(R.id.dialog_button_confirm);
		// The failed code leaves the stored exam date unchanged.
		assertEquals("2027-09-20", user().get("examination").getAsString());

		((EditText) validate.findViewById(R.id.etCode_act_sms_verification)).setText(code);
		validate.findViewById(R.id.btnSure_act_sms_verification).performClick();
		waitForDialog("更换考期成功");
		assertEquals(Activity.RESULT_OK, shadowOf(validate).getResultCode());
		assertEquals("2028-09-16", user().get("examination").getAsString());
		// ValidateCodeAct's RESULT_OK is handed back to ChangeTimeAct, which then sets its own
		// RESULT_OK and finishes.
		shadowOf(change).receiveResult(new Intent(change, ValidateCodeAct.class), Activity.RESULT_OK, null);
		assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
		assertTrue(change.isFinishing());

		// the date can be changed once
		ChangeTimeAct second = Robolectric.buildActivity(ChangeTimeAct.class).setup().get();
		waitForText(second, "当前考期：2028年9月考期");
		// A second change, back to the earlier date, is refused after the code is requested.
		ValidateCodeAct again = validateFor(second, "2027年9月考期");
		again.findViewById(R.id.btnValidate_act_sms_verification).performClick();
		waitForDialog("您已更换过考期了");
	}
}
