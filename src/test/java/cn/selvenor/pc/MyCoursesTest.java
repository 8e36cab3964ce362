/*
 * Robolectric tests of my courses: the available, expired and frozen tabs, one course's detail
 * actions, and the restudy application against the fake backend. The tests change backend rows
 * (mycourse, restudy, users) before or while the screens run, and own() gives direct access to a
 * mycourse row. openMyCourses keeps the activity controller in a field, so that tests can pause
 * and resume the list to make it reload. Some tests also call backend endpoints directly with
 * session() to check rules that the screens never reach.
 */
package cn.selvenor.pc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import cn.selvenor.BackendTestCase;
import cn.selvenor.R;
import cn.selvenor.main.MainAct;
import cn.selvenor.account.ViewAgreementAct;
import cn.selvenor.course.SignAgreementAct;
import cn.selvenor.util.SizeBar.SelectProvince;

/** My courses: the three tabs, one course's actions, and the restudy application. */
public class MyCoursesTest extends MineTestCase {

	/**
	 * Returns the first mycourse row with this courseid, or null when there is none. Tests edit
	 * the returned row in place and expect later backend answers to reflect those edits.
	 */
	private JsonObject own(String courseid) {
		for (JsonObject row : backend.findAll("mycourse", "courseid", courseid)) {
			return row;
		}
		return null;
	}

	/**
	 * Signs in, then opens my courses as CourseManager does for 申请重学 (type 1: the expired tab).
	 */
	private MyCourseActivity openMyCourses(int type) throws Exception {
		signIn();
		// The controller is stored so that later pause().resume() calls make the list fetch its
		// courses again.
		myCourses = Robolectric.buildActivity(MyCourseActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MyCourseActivity.class).putExtra("type", type)).setup();
		return myCourses.get();
	}

	private ActivityController<MyCourseActivity> myCourses;

	private MyCourseAvailable openAvailable(MyCourseActivity my, String name) throws Exception {
		// The list fills from a request, so tapping waits until some visible list contains the
		// course name.
		waitUntil(() -> findList(my.getWindow().getDecorView(), name) != null);
		tapRow(my.getWindow().getDecorView(), name);
		return follow(my, MyCourseAvailable.class);
	}

	@Test
	public void typeOnePicksTheExpiredTabAndEachTabListsItsCourses() throws Exception {
		// Type 1 starts on the expired tab, which lists 建设工程项目管理 but not the available 建设工程经济.
		MyCourseActivity my = openMyCourses(1);
		waitForText(my, "建设工程项目管理");
		assertFalse(texts(my.getWindow().getDecorView()).contains("建设工程经济"));
		my.findViewById(R.id.rbAvailable_act_my_course).performClick();
		waitForText(my, "建设工程经济");
	}

	@Test
	public void freezingMovesTheCourseToTheFrozenTabWhereOnlyUnfreezingWorks() throws Exception {
		MyCourseActivity my = openMyCourses(0);
		MyCourseAvailable detail = openAvailable(my, "建设工程经济");
		List<String> shown = texts(detail.getWindow().getDecorView());
		// These are the fixture course's end date, product, time studied, time left and agreement
		// state as the detail renders them.
		assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("2027-12-31", "商品名称：基础班", "学习时间：2分", "剩余时间：6分20秒", "培训协议：已签署")));

		detail.findViewById(R.id.act_course_available_freeze).performClick();
		// The freeze button inside the dialog confirms the freeze, and the backend row must then
		// be marked frozen.
		ShadowDialog.getLatestDialog().findViewById(R.id.freeze_btn_course).performClick();
		waitForDialog("课程冻结成功");
		assertTrue(own("1101").get("frozen").getAsBoolean());
		clickInDialog("确定");
		assertTrue(detail.isFinishing());
		// back on the list, the available tab reloads and is empty now
		myCourses.pause().resume();
		View none = my.findViewById(R.id.course_noexpired_none_img);
		waitUntil(() -> none.getVisibility() == View.VISIBLE);

		my.findViewById(R.id.rbFreeze_act_my_course).performClick();
		MyCourseAvailable frozen = openAvailable(my, "建设工程经济");
		// On a frozen course the update action is refused until the course is unfrozen, while the
		// start action unfreezes it after 确认.
		frozen.findViewById(R.id.act_course_available_update).performClick();
		waitForDialog("请先解冻课程");
		clickInDialog("确定");
		frozen.findViewById(R.id.act_course_available_start).performClick();
		clickInDialog("确认");
		waitForDialog("课程解冻成功");
		assertFalse(own("1101").get("frozen").getAsBoolean());
	}

	@Test
	public void startStudyingMakesTheCourseCurrentInTheMenuAndHome() throws Exception {
		// A second owned course is added by copying 1101's row with courseid 1102.
		JsonObject second = own("1101").deepCopy();
		second.addProperty("courseid", 1102);
		backend.table("mycourse").add(second);
		MainAct main = signIn();
		waitUntil(() -> ((TextView) main.homeFragment.titleView).getText().toString().equals("建设工程经济"));
		MyCourseActivity my = Robolectric.buildActivity(MyCourseActivity.class, new Intent(main, MyCourseActivity.class)).setup().get();
		MyCourseAvailable detail = openAvailable(my, "建设工程法规");
		detail.findViewById(R.id.act_course_available_start).performClick();
		waitUntil(detail::isFinishing);
		// The detail's result is handed to the list by hand; receiving it makes the list finish.
		shadowOf(my).receiveResult(new Intent(my, MyCourseAvailable.class), shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		assertTrue(my.isFinishing());
		// Resuming the main screen must reload the current course, so both the home title and
		// App's course id become 1102.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		waitUntil(() -> ((TextView) main.homeFragment.titleView).getText().toString().equals("建设工程法规"));
		assertEquals(1102, cn.selvenor.App.getInstance().course.getCourseId());
	}

	@Test
	public void anExpiredCourseCannotBeFrozen() throws Exception {
		// The future end date makes the course list as available. Moving it into the past before
		// the detail opens makes the backend refuse the freeze, so no frozen flag is ever written.
		own("1103").addProperty("endtime", "2099-01-01");
		MyCourseActivity my = openMyCourses(0);
		waitForText(my, "建设工程项目管理");
		own("1103").addProperty("endtime", "2020-01-01");
		MyCourseAvailable detail = openAvailable(my, "建设工程项目管理");
		detail.findViewById(R.id.act_course_available_freeze).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.freeze_btn_course).performClick();
		waitForDialog("课程已过期，不能冻结");
		assertFalse(own("1103").has("frozen"));
	}

	@Test
	public void aSignedAgreementIsShownAndAnUnsignedOneOpensTheSigning() throws Exception {
		MyCourseActivity my = openMyCourses(0);
		MyCourseAvailable detail = openAvailable(my, "建设工程经济");
		detail.findViewById(R.id.act_course_available_content).performClick();
		ViewAgreementAct view = follow(detail, ViewAgreementAct.class);
		assertTrue(view.getIntent().getStringExtra("agreement").contains("甲方为学员提供题库与辅导服务"));

		// An empty agreement id together with needxieyi 1 makes the agreement unsigned. The wait
		// ensures the account's cached course carries the empty id before the detail is reopened.
		own("1101").addProperty("agreementid", "");
		own("1101").addProperty("needxieyi", "1");
		myCourses.pause().resume();
		waitUntil(() -> cn.selvenor.App.getAccount(my).getAvailableCourses().get(0).getAgreementId().isEmpty());
		detail = openAvailable(my, "建设工程经济");
		assertTrue(texts(detail.getWindow().getDecorView()).contains("培训协议：未签署"));
		detail.findViewById(R.id.act_course_available_content).performClick();
		// the signing screen itself belongs to the purchase flow: check what it is handed
		final MyCourseAvailable from = detail;
		// The one-element array carries the intent out of the lambda. Polling is needed because
		// the signing screen starts only after a request.
		final Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(SignAgreementAct.class.getName(), next[0].getComponent().getClassName());
		assertTrue(next[0].getStringExtra("jsonObject").contains("建设工程经济"));
	}

	@Test
	public void restudyApplicationIsSentAndThenShownInReview() throws Exception {
		// With an id card on the user, the application form shows it prefilled; the last test
		// covers a user without one.
		backend.find("users", "uid", "1001").addProperty("idcard", "110101199001011234");
		MyCourseActivity my = openMyCourses(1);
		waitForText(my, "建设工程项目管理");
		// The row is tapped only after the applications list was requested, so the row's state is
		// known.
		waitUntil(() -> backend.requests.stream().anyMatch(r -> "restudylist".equals(r.get("@endpoint"))));
		tapRow(my.getWindow().getDecorView(), "建设工程项目管理");
		SubmitRestudy restudy = follow(my, SubmitRestudy.class);
		assertTrue(texts(restudy.getWindow().getDecorView()).contains("申请状态：未申请重学"));
		// the signed agreement's row offers its text
		assertEquals("查看详情", ((TextView) restudy.findViewById(R.id.act_submit_restudy_content)).getText().toString());
		restudy.findViewById(R.id.act_submit_restudy_btn).performClick();
		SubmitRestudyInfo info = follow(restudy, SubmitRestudyInfo.class);
		assertTrue(texts(info.getWindow().getDecorView()).contains("110101199001011234"));

		info.findViewById(R.id.act_submit_restudy_info_adress).performClick();
		SelectProvince province = follow(info, SelectProvince.class);
		tapRow(province.getWindow().getDecorView(), "北京");
		// The chosen province is handed back to the form by hand.
		shadowOf(info).receiveResult(new Intent(info, SelectProvince.class), shadowOf(province).getResultCode(), shadowOf(province).getResultIntent());
		info.findViewById(R.id.act_submit_restudy_info_nexttime).performClick();
		// The date dialog must offer 2027-09-18, which is then picked as the next exam date.
		waitForDialog("2027-09-18");
		tapRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "2027-09-18");
		((EditText) info.findViewById(R.id.act_submit_restudy_info_account)).setText("ks001");
		((EditText) info.findViewById(R.id.act_submit_restudy_info_pwd)).setText("pw001");
		info.findViewById(R.id.act_submit_restudy_info_btn).performClick();
		waitForDialog("重学申请已提交，请等待审核");
		clickInDialog("确定");
		assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());

		myCourses.pause().resume();
		// A count of two means the initial load plus the one triggered by the resume.
		waitUntil(() -> backend.requests.stream().filter(r -> "restudylist".equals(r.get("@endpoint"))).count() == 2);
		// the list takes the new state once its reply has arrived
		final SubmitRestudy[] reopened = new SubmitRestudy[1];
		// Until the reply arrives the list can still show the old state, so each attempt taps
		// again and opens a fresh SubmitRestudy.
		waitUntil(() -> {
			tapRow(my.getWindow().getDecorView(), "建设工程项目管理");
			reopened[0] = follow(my, SubmitRestudy.class);
			return texts(reopened[0].getWindow().getDecorView()).contains("申请状态：审核中");
		});
		restudy = reopened[0];
		assertEquals("申请详情", ((TextView) restudy.findViewById(R.id.act_submit_restudy_submitstate_content)).getText().toString());
		restudy.findViewById(R.id.act_submit_restudy_btn).performClick();
		waitForDialog("您的申请正在审核，请耐心等待！");
		restudy.findViewById(R.id.act_submit_restudy_submitstate_content).performClick();
		SubmitRestudyContent content = follow(restudy, SubmitRestudyContent.class);
		// The application's detail must echo the entered province, account, password and exam
		// date, along with 2025-06-30.
		assertTrue(texts(content.getWindow().getDecorView()).containsAll(java.util.Arrays.asList("北京", "ks001", "pw001", "2027-09-18", "2025-06-30")));
	}

	@Test
	public void provinceSideBarJumpsToTheFirstProvinceOfTheTouchedLetter() throws Exception {
		signIn();
		SelectProvince select = Robolectric.buildActivity(SelectProvince.class,
				new Intent(RuntimeEnvironment.getApplication(), SelectProvince.class)).setup().get();
		advance(100);
		View bar = select.findViewById(R.id.sidrbar);
		android.widget.ListView list = (android.widget.ListView) select.findViewById(R.id.country_lvcountry);
		// a touch half-way down the bar shows its letter and scrolls to the first province filed under it
		bar.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, bar.getHeight() / 2, 0));
		String letter = ((TextView) select.findViewById(R.id.dialog)).getText().toString();
		advance(100);
		int first = list.getFirstVisiblePosition();
		assertTrue(first > 0);
		assertEquals(letter, ((cn.selvenor.util.SizeBar.City) list.getItemAtPosition(first)).getCategory());
		assertFalse(letter.equals(((cn.selvenor.util.SizeBar.City) list.getItemAtPosition(first - 1)).getCategory()));
		// 重庆 is filed under C by its pinyin's special case
		for (int i = 0; i < list.getCount(); i++) {
			cn.selvenor.util.SizeBar.City city = (cn.selvenor.util.SizeBar.City) list.getItemAtPosition(i);
			if (city.getName().equals("重庆")) {
				assertEquals("C", city.getCategory());
			}
		}
	}

	@Test
	public void anApprovedApplicationRefusesANewOne() throws Exception {
		// An approved restudy row for course 1103 exists before the list opens.
		JsonObject approved = new JsonObject();
		approved.addProperty("uid", "1001");
		approved.addProperty("courseid", "1103");
		approved.addProperty("curstate", "已通过");
		approved.addProperty("remark", "");
		backend.table("restudy").add(approved);
		MyCourseActivity my = openMyCourses(1);
		// the row is tapped once the applications have arrived
		waitUntil(() -> findList(my.getWindow().getDecorView(), "建设工程项目管理") != null && my.getSupportFragmentManager()
				.getFragments().stream().anyMatch(f -> f instanceof ExpiredCourseFragment
						&& !ReflectionHelpers.<List<?>>getField(f, "restudyCourses").isEmpty()));
		tapRow(my.getWindow().getDecorView(), "建设工程项目管理");
		SubmitRestudy restudy = follow(my, SubmitRestudy.class);
		assertTrue(texts(restudy.getWindow().getDecorView()).contains("申请状态：已通过"));
		restudy.findViewById(R.id.act_submit_restudy_btn).performClick();
		waitForDialog("您的申请已通过，请勿重复提交");
	}

	@Test
	public void withoutAnIdTheFormClosesAndASecondApplicationIsRefused() throws Exception {
		MyCourseActivity my = openMyCourses(1);
		waitForText(my, "建设工程项目管理");
		tapRow(my.getWindow().getDecorView(), "建设工程项目管理");
		SubmitRestudy restudy = follow(my, SubmitRestudy.class);
		// With no id card, the form shows the reminder and closes when it is confirmed.
		restudy.findViewById(R.id.act_submit_restudy_btn).performClick();
		SubmitRestudyInfo info = follow(restudy, SubmitRestudyInfo.class);
		waitForDialog("您的个人信息中尚未填写身份证号码，请去完善个人信息");
		clickInDialog("确定");
		assertTrue(info.isFinishing());

		// These direct calls fill every required field with "x". The first submit for 1103
		// succeeds with errcode 0, a repeat is refused, and 1101 is refused because it has not
		// expired.
		java.util.Map<String, String> p = session();
		for (String k : new String[] { "linkman", "idcard", "tel", "nextexamtime", "ksac", "ksacpassword" }) {
			p.put(k, "x");
		}
		p.put("courseid", "1103");
		assertEquals(0, backend.call("submitrestudy", p).get("errcode").getAsInt());
		assertEquals("该课程已申请重学", backend.call("submitrestudy", p).get("errmsg").getAsString());
		p.put("courseid", "1101");
		assertEquals("只有已过期的课程可以申请重学", backend.call("submitrestudy", p).get("errmsg").getAsString());
	}
}
