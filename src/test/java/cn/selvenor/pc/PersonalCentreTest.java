/*
 * Robolectric tests of the personal centre tab reached from the side menu, and of the screens its
 * rows open: settings, feedback, study history, the performance report, pushed messages, and text
 * size and night mode. openPersonalCentre opens the tab and waits until it has requested mcinfo
 * and mybalance once each and the account shows its figures. The tests check the screens and,
 * through the fake backend, the records those screens write. The last test sets BaseActivity's
 * statics to zero to imitate a new process, then sets them to zero again at the end.
 */
package cn.selvenor.pc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;


import java.text.SimpleDateFormat;
import java.util.Date;

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;

import java.util.List;

import org.junit.Test;

import cn.selvenor.App;
import cn.selvenor.BackendTestCase;
import cn.selvenor.R;
import cn.selvenor.main.MainAct;
import cn.selvenor.main.StudyHistoryAct;
import cn.selvenor.question.PerformanceReportAct;

/** The personal centre tab and the screens its rows open. */
public class PersonalCentreTest extends MineTestCase {



	/** From the start: the side menu's personal centre row shows the tab, which loads the account's figures. */
	private View openPersonalCentre(MainAct main) throws Exception {
		// The course name on the main screen shows that the sign-in has finished before the menu
		// is used.
		waitForText(main, "建设工程经济");
		main.slidingMenu.findViewById(R.id.lbl_person_center).performClick();
		// Each count must be exactly one, so opening the tab sends each request once.
		waitUntil(() -> count("mcinfo") == 1 && count("mybalance") == 1);
		View centre = main.findViewById(R.id.settings_personal_center);
		// A bkgold of 20 shows that the balance reply has reached the account.
		waitUntil(() -> App.getAccount(main).getBkgold() == 20);
		return centre.getRootView();
	}

	@Test
	public void personalCentreLoadsTheAccountOpensItsRowsAndGoesBackHome() throws Exception {
		MainAct main = signIn();
		openPersonalCentre(main);
		waitUntil(() -> App.getAccount(main).getCoursecount() == 2);
		// each row opens its screen (the screens themselves are other jobs')
		String[][] rows = { { "lyt_account", "account.AccountInfoAct" }, { "fragment_personal_notice", "pc.MessageActivity" },
				{ "error_collect_note_personal_center", "question.SelectUnitAct" }, { "studyhistory_personal_center", "main.StudyHistoryAct" },
				{ "performance_personal_center", "question.PerformanceReportAct" }, { "personal_center_buy_vip", "pc.EightExamVip" },
				{ "personal_center_my_vip", "pc.EightExamVip" }, { "settings_function_introduce", "pc.EightExamFunction" },
				{ "settings_personal_center", "pc.PersonalSettings" } };
		for (String[] row : rows) {
			main.findViewById(main.getResources().getIdentifier(row[0], "id", main.getPackageName())).performClick();
			// getNextStartedActivity takes the most recent intent, so each click is checked on its
			// own.
			android.content.Intent next = org.robolectric.Shadows.shadowOf(main).getNextStartedActivity();
			assertEquals(row[0], "cn.selvenor." + row[1], next.getComponent().getClassName());
			if (row[0].startsWith("performance")) {
				// The performance row passes the current course's id, 1101.
				assertEquals("1101", next.getStringExtra("courseid"));
			}
		}

		// Going back shows the home fragment, and the logout button asks for confirmation.
		main.findViewById(R.id.bkw_login_back).performClick();
		advance(100);
		assertEquals(View.VISIBLE, main.homeFragment.getView().getVisibility());
		main.findViewById(R.id.btn_logout).performClick();
		waitForDialog("确认退出？");
	}

	@Test
	public void settingsChangeTheQuestionCountThroughTheServer() throws Exception {
		MainAct main = signIn();
		openPersonalCentre(main);
		main.findViewById(R.id.settings_personal_center).performClick();
		PersonalSettings settings = follow(main, PersonalSettings.class);
		// The wait for 20 ensures the current setting has loaded before 30 is chosen and saved to
		// the user's row.
		waitUntil(() -> ((TextView) settings.findViewById(R.id.question_amount_settings)).getText().toString().equals("20"));
		settings.findViewById(R.id.settings_question_amount_layout).performClick();
		PersonalSettingsContent content = follow(settings, PersonalSettingsContent.class);
		MineTestCase.tapRow(content.getWindow().getDecorView(), "30");
		waitForDialog("更改成功");
		assertEquals(30, backend.find("users", "uid", "1001").get("brushquestion_number").getAsInt());
		java.util.Map<String, String> p = session();
		p.put("brushquestion_number", "25");
		p.put("brushquestion_mode", "1");
		// A direct save of 25 is answered with 设置无效.
		assertEquals("设置无效", backend.call("saveset", p).get("errmsg").getAsString());
	}

	@Test
	public void feedbackNeedsContentAndAPhoneOrQqNumber() throws Exception {
		MainAct main = signIn();
		openPersonalCentre(main);
		main.findViewById(R.id.settings_personal_center).performClick();
		PersonalSettings settings = follow(main, PersonalSettings.class);
		settings.findViewById(R.id.settings_feedback).performClick();
		FeedbackAct feedback = follow(settings, FeedbackAct.class);
		// Empty content is refused first, then the contact 12ab; neither reaches the backend. The
		// phone number 13800000001 is accepted, and the content is stored.
		feedback.findViewById(R.id.btn_submit).performClick();
		waitForDialog("反馈内容为空");
		MineTestCase.clickInDialog("确定");
		((EditText) feedback.findViewById(R.id.feedback_content)).setText("题目解析有错字");
		((EditText) feedback.findViewById(R.id.feedback_contact)).setText("12ab");
		feedback.findViewById(R.id.btn_submit).performClick();
		waitForDialog("联系方式格式不正确");
		MineTestCase.clickInDialog("确定");
		assertEquals(0, count("feedback"));
		((EditText) feedback.findViewById(R.id.feedback_contact)).setText("13800000001");
		feedback.findViewById(R.id.btn_submit).performClick();
		waitForDialog("意见反馈成功");
		assertEquals("题目解析有错字", backend.table("feedback").get(0).getAsJsonObject().get("content").getAsString());
	}

	@Test
	public void studyHistoryListsFinishedAndUnfinishedPapers() throws Exception {
		MainAct main = signIn();
		openPersonalCentre(main);
		main.findViewById(R.id.studyhistory_personal_center).performClick();
		StudyHistoryAct history = follow(main, StudyHistoryAct.class);
		waitForText(history, "第一章 资金时间价值");
		// a finished paper is reopened by its record (the paper endpoints belong to the question engine)
		MineTestCase.tapRow(history.getWindow().getDecorView(), "第一章 资金时间价值");
		waitUntil(() -> backend.requests.stream().anyMatch(r -> "loadrecordpaper".equals(r.get("@endpoint"))
				&& "6401".equals(r.get("paperid")) && "31".equals(r.get("type")) && "6001".equals(r.get("unitid"))));
		// The continue tab then lists the unfinished paper.
		history.findViewById(R.id.lbl_continue).performClick();
		waitForText(history, "第二章 财务分析");
	}

	@Test
	public void performanceReportCountsWhatWasPractisedInTheLastThirtyDays() throws Exception {
		// the finished paper was practised today (6 of its 8 marks), the one left midway long ago
		backend.find("papersnew", "paperid", "6401").addProperty("createtime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		backend.find("papersnew", "paperid", "6402").addProperty("createtime", "2020-01-02 08:00:00");
		MainAct main = signIn();
		openPersonalCentre(main);
		main.findViewById(R.id.performance_personal_center).performClick();
		PerformanceReportAct report = follow(main, PerformanceReportAct.class);
		waitUntil(() -> ((TextView) report.findViewById(R.id.performance_text_rank)).getText().toString().equals("1/1"));
		assertEquals("75", ((TextView) report.findViewById(R.id.performance_text_rate)).getText().toString());
	}

	private static boolean redPoint(View view) throws Exception {
		// showRedPoint is private to RedPointTextView, so it is read by reflection.
		java.lang.reflect.Field f = cn.selvenor.view.RedPointTextView.class.getDeclaredField("showRedPoint");
		f.setAccessible(true);
		return f.getBoolean(view);
	}

	@Test
	public void pushedMessagesShowNewestFirstUnreadUntilOpenedAndCanBeDeleted() throws Exception {
		MainAct main = signIn();
		// Two pushes are sent; the second one, 考试通知, must appear above the first.
		assertTrue(PushServiceFactory.send("开课提醒", "今晚八点直播"));
		assertTrue(PushServiceFactory.send("考试通知", "报名下周截止"));
		advance(100);
		openPersonalCentre(main);
		advance(100);
		assertTrue(redPoint(main.findViewById(R.id.fragment_personal_notice)));
		main.findViewById(R.id.fragment_personal_notice).performClick();
		MessageActivity messages = follow(main, MessageActivity.class);
		waitForText(messages, "考试通知");
		List<String> shown = texts(messages.findViewById(R.id.act_message_listview));
		assertTrue(shown.toString(), shown.indexOf("考试通知") < shown.indexOf("开课提醒"));

		MineTestCase.tapRow(messages.getWindow().getDecorView(), "开课提醒");
		MessageActivityContent content = follow(messages, MessageActivityContent.class);
		waitForText(content, "今晚八点直播");
		// After one message is opened, every stored message must count as read.
		assertTrue(new cn.selvenor.alipush.MessageDao(main).getAll().stream().allMatch(m -> m.isRead()));

		// Edit mode, select-all and delete must together empty the message store.
		MineTestCase.click(messages.getWindow().getDecorView(), "编辑");
		messages.findViewById(R.id.act_message_btn_all_select).performClick();
		messages.findViewById(R.id.act_message_btn_delete).performClick();
		advance(100);
		assertEquals(0, new cn.selvenor.alipush.MessageDao(main).getAll().size());
	}

	/**
	 * Reads the theme's textSize and converts it to sp by dividing by scaledDensity; for example,
	 * 36 px at a scaled density of 2 gives 18.
	 */
	private static float themeTextSize(android.app.Activity activity) {
		android.content.res.TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] { android.R.attr.textSize });
		float size = a.getDimension(0, 0) / activity.getResources().getDisplayMetrics().scaledDensity;
		a.recycle();
		return size;
	}

	@Test
	public void textSizeAndNightModeApplyToEveryScreenAndAreKeptForTheNextStart() throws Exception {
		MainAct main = signIn();
		openPersonalCentre(main);
		main.findViewById(R.id.settings_personal_center).performClick();
		PersonalSettings settings = follow(main, PersonalSettings.class);
		settings.findViewById(R.id.settings_text_size_layout).performClick();
		cn.selvenor.main.TextSizeSetting size = follow(settings, cn.selvenor.main.TextSizeSetting.class);
		size.findViewById(R.id.textsize_settings_big).performClick();
		MineTestCase.clickInDialog("确定");
		// The big setting must give the restarted main screen an 18 sp theme text size.
		assertEquals(18f, themeTextSize(follow(size, MainAct.class)), 0.01);

		((android.widget.CompoundButton) settings.findViewById(R.id.night_model_settings)).setChecked(true);
		settings.onBackPressed();
		follow(settings, MainAct.class);
		// a new start (fresh process): the statics are read again from the preferences
		cn.selvenor.main.BaseActivity.textSize = 0;
		cn.selvenor.main.BaseActivity.inNight = 0;
		cn.selvenor.main.SplashAct splash = org.robolectric.Robolectric.buildActivity(cn.selvenor.main.SplashAct.class).setup().get();
		assertEquals(18f, themeTextSize(splash), 0.01);
		android.content.res.TypedArray a = splash.getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
		// Night mode must give the theme the night background colour.
		assertEquals(splash.getResources().getColor(R.color.act_bg_night), ((android.graphics.drawable.ColorDrawable) a.getDrawable(0)).getColor());
		// The statics are set back to zero so that later tests start without these settings.
		cn.selvenor.main.BaseActivity.textSize = 0;
		cn.selvenor.main.BaseActivity.inNight = 0;
	}
}
