/*
 * Runs the new practice engine end to end under Robolectric against the backend of
 * BackendTestCase. Each test signs in and reaches a QuestionActNew, either from the home grid or
 * through the unit list. It taps answer options found by their view tags, then checks both the
 * screen and the rows stored in tables such as answersnew and papersnew. The overridden follow
 * records every question screen so that stopStudyLogs can halt its timer after the test. Helpers
 * share the unit-screen controller and the last answer-sheet intent as fields, so practiseUnit
 * must run before `units` is reused, and openSheet must run before returnResult.
 */
package cn.selvenor.questionnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.selvenor.BackendTestCase;
import cn.selvenor.R;
import cn.selvenor.main.MainAct;
import cn.selvenor.main.StudyHistoryAct;
import cn.selvenor.main.StudyHistoryFragment;
import cn.selvenor.question.SelectUnitAct;
import util.LogCollector;

/** Practice with the new engine: answering, answer sheet, hand in, self-scoring, report, analysis. */
public class NewPracticeTest extends BackendTestCase {

	/**
	 * Holds every QuestionActNew that follow returned during the current test, in the order they
	 * were reached. It is filled only by the override below and read only by stopStudyLogs.
	 */
	private final List<QuestionActNew> practices = new ArrayList<QuestionActNew>();

	@Override
	protected <T extends Activity> T follow(Activity from, Class<T> expected) throws Exception {
		T next = super.follow(from, expected);
		if (next instanceof QuestionActNew) {
			practices.add((QuestionActNew) next);
		}
		return next;
	}

	/** Stops the practices' study-log timers (a real thread each), which would outlive the test and log into the next. */
	@After
	public void stopStudyLogs() {
		// logCollector is read by reflection, so renaming that field in QuestionActNew breaks this
		// teardown at run time rather than at compile time.
		for (QuestionActNew q : practices) {
			((LogCollector) ReflectionHelpers.getField(q, "logCollector")).stopPeriodic();
		}
	}

	/** Taps the row of a list or grid that shows the text. */
	private void tapItem(final AdapterView<?> list, final String text) throws Exception {
		// An AdapterView creates its children only during layout, so each poll measures and lays
		// the list out at 1080 wide before searching. Without this, getChildCount stays 0 and no
		// row is ever found. AT_MOST lets the height follow the content, up to 1920.
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
				list.layout(0, 0, 1080, 1920);
				return position(list, text) >= 0;
			}
		});
		// position gives an adapter position, but getChildAt needs an index among the visible
		// children, so the first visible position is subtracted. For example, if the first visible
		// row is 3 and the match is at position 5, the click goes to child 2.
		int i = position(list, text);
		list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
	}

	/**
	 * Returns the adapter position of the first laid-out child with a text equal to the string.
	 * `contains` here tests the list of texts, so one whole text must match, and "2" does not
	 * match "12". It returns -1 when no child matches, including when the list has not been laid
	 * out.
	 */
	private static int position(AdapterView<?> list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				return list.getFirstVisiblePosition() + i;
			}
		}
		return -1;
	}

	/**
	 * Holds the controller of the unit list opened by the latest practiseUnit. Later steps of the
	 * same test tap another unit on it or deliver a new intent to it. It is null until
	 * practiseUnit runs.
	 */
	private ActivityController<SelectUnitAct> units;

	/** From the home screen: a module, then a unit of the course, up to the question screen. */
	private QuestionActNew practiseUnit(MainAct main, String module, String unit) throws Exception {
		waitForText(main, module);
		// The grid tap only records the started intent. The intent is therefore polled from the
		// shadow, and the unit screen is built from it by hand. The unit tap then starts the
		// question screen, which follow picks up.
		tapItem(main.homeFragment.gridView, module);
		// A one-element array lets the lambda below store the intent it captures.
		final Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
		units = Robolectric.buildActivity(SelectUnitAct.class, next[0]).setup();
		tapItem((AdapterView<?>) units.get().findViewById(R.id.list_unit), unit);
		return follow(units.get(), QuestionActNew.class);
	}

	/** Hands the paper in from the question screen and waits for the report. */
	private ReportActNew handIn(QuestionActNew q) throws Exception {
		// This assumes that the quit dialog offers this button and that it leads straight to the
		// report. A paper with a subjective answer goes to ScoreSubjectActNew first, so the
		// mock-exam test does not use this helper.
		quit(q, "已经完成");
		return follow(q, ReportActNew.class);
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The view of question i once its detail is shown. */
	private View page(final QuestionActNew q, final int i, final String title) throws Exception {
		// The pager may not have created fragment i yet, so a null view means "not ready". Unlike
		// position, the title only has to be part of a text.
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				View v = q.fragments.get(i).getView();
				if (v == null) {
					return false;
				}
				for (String t : texts(v)) {
					if (t.contains(title)) {
						return true;
					}
				}
				return false;
			}
		});
		return q.fragments.get(i).getView();
	}

	private JsonObject savedAnswer(String qid) {
		// Takes the last row that findAll returns for the question, so a question saved twice
		// reads the later row. An empty result makes get(-1) throw, which is why the tests wait
		// for a row before calling this.
		return backend.findAll("answersnew", "qid", qid).get(backend.findAll("answersnew", "qid", qid).size() - 1);
	}

	/** Taps the button of the dialog shown last. */
	private static void tapDialog(String text) {
		// The dialog's buttons sit under its window's decor view, so the whole tree is searched.
		// It fails with a NullPointerException if no dialog has been shown.
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
	}

	/**
	 * Searches depth first. The first TextView (Buttons included) whose entire text equals the
	 * string is clicked. performClick returns false when the view has no click listener, and in
	 * that case the search goes on to later views.
	 */
	private static boolean click(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v.performClick();
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (click(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	private static String toast() {
		// Reads the first text in the latest toast's view. ShadowToast gives null when no toast
		// has been shown, so callers that might run early check for null first.
		return texts(ShadowToast.getLatestToast().getView()).get(0);
	}

	/** Whether a view that is shown (with all its parents under v) holds the text. */
	private static boolean shows(View v, String part) {
		// Visibility is checked at every level on the way down, so text under a GONE or INVISIBLE
		// parent counts as not shown. This is how the tests tell a hidden analysis from a shown
		// one. The match is on part of the text.
		if (v == null || v.getVisibility() != View.VISIBLE) {
			return false;
		}
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(part)) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (shows(((ViewGroup) v).getChildAt(i), part)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the stored paper row itself. Tests both read it and change it in place, for example
	 * setting state to simulate a paper handed in elsewhere.
	 */
	private JsonObject paper(String paperid) {
		return backend.find("papersnew", "paperid", paperid);
	}

	/** Back, then one of the buttons of the quit dialog. */
	private void quit(QuestionActNew q, String button) throws Exception {
		// Goes through onBackPressed so that the activity's own quit dialog appears. The button
		// text then decides whether the paper is handed in or left midway.
		q.onBackPressed();
		waitForDialog(button);
		tapDialog(button);
	}

	@Test
	public void smartPracticeSavesEachAnswerWithItsTimeInExamMode() throws Exception {
		MainAct main = signIn();
		final QuestionActNew q = practiseUnit(main, "智能刷题", "第一章 资金时间价值");
		// Exam mode is why no analysis appears after answering; the check below asserts that.
		assertEquals(QuestionActNew.StudyMode.EnumStudyMode_Exam, q.studyMode);
		String paperid = q.testPaper.getPaperid();
		View single = page(q, 0, "1000元存2年");
		// After four seconds of clock, the label reads 00:04, and the same four seconds are stored
		// as the paper's wastetime when the answer is saved.
		advance(4000);
		assertEquals("00:04", ((TextView) q.findViewById(R.id.lbl_time)).getText().toString());
		single.findViewWithTag("71012").performClick();
		waitUntil(() -> !backend.findAll("answersnew", "qid", "7101").isEmpty());
		assertEquals(1, savedAnswer("7101").get("isright").getAsInt());
		assertEquals(4, paper(paperid).get("wastetime").getAsInt());
		assertFalse(shows(single, "正确答案是"));

		// pause: the clock stops while the pause dialog shows
		q.findViewById(R.id.lyt_time).performClick();
		advance(5000);
		assertEquals("00:04", ((TextView) q.findViewById(R.id.lbl_time)).getText().toString());
		// Five seconds pass while the pause dialog is open. After dismissing it, one more second
		// brings the label only to 00:05, so the paused time was not counted.
		ShadowDialog.getLatestDialog().dismiss();
		advance(0);
		advance(1000);
		assertEquals("00:05", ((TextView) q.findViewById(R.id.lbl_time)).getText().toString());

		q.viewPager.setCurrentItem(1);
		View multiple = page(q, 1, "影响资金时间价值");
		// The multiple-choice submit button is forced visible so the test can click it directly.
		// The first click, with nothing chosen, must only raise the toast.
		multiple.findViewById(R.id.btn_multi_submit).setVisibility(View.VISIBLE);
		multiple.findViewById(R.id.btn_multi_submit).performClick();
		assertEquals("答案不能为空，请先选择答案再提交！", toast());
		multiple.findViewWithTag("71021").performClick();
		multiple.findViewWithTag("71024").performClick();
		multiple.findViewById(R.id.btn_multi_submit).performClick();
		waitUntil(() -> !backend.findAll("answersnew", "qid", "7102").isEmpty());
		assertEquals("71021,71024", savedAnswer("7102").get("useranswer").getAsString());
		assertEquals(2, savedAnswer("7102").get("isright").getAsInt());

		q.viewPager.setCurrentItem(2);
		page(q, 2, "单利计息").findViewWithTag("71032").performClick();
		// Question 3's save is not waited for here. The final wait for four rows covers it: 7101,
		// 7102, 7103 and 7105 each save, while the subjective question 4 saves nothing.
		q.viewPager.setCurrentItem(3);
		// a subjective question is answered only in the score types (mock exams)
		assertTrue(shows(page(q, 3, "名义利率"), "本题为主观题，不能在此作答"));
		q.viewPager.setCurrentItem(4);
		View group = page(q, 4, "某项目借款100万元");
		assertTrue(shows(group, "问题2"));
		group.findViewWithTag("71051").performClick();
		waitUntil(() -> backend.findAll("answersnew", "paperid", paperid).size() == 4);
		assertEquals(1, savedAnswer("7105").get("isright").getAsInt());
	}

	@Test
	public void wrongBookPracticeShowsTheAnalysisCollectsAndTheMenuRemovesTheQuestion() throws Exception {
		MainAct main = signIn();
		final QuestionActNew q = practiseUnit(main, "错题回顾", "第二章 经济效果评价");
		// Practice mode is why the wrong-answer analysis appears right after answering.
		assertEquals(QuestionActNew.StudyMode.EnumStudyMode_Practice, q.studyMode);
		View v = page(q, 0, "投资回收期");
		v.findViewWithTag("72012").performClick();
		waitUntil(() -> shows(q.fragments.get(0).getView(), "很遗憾，回答错误"));
		assertTrue(shows(v, "正确答案是：A，您的答案是：B，很遗憾，回答错误"));

		// favourite
		q.findViewById(R.id.title_collect_btn).performClick();
		waitUntil(() -> backend.find("collectnew", "qid", "7201") != null);
		CheckBox box = (CheckBox) q.findViewById(R.id.title_collect_btn);
		assertTrue(box.isChecked());

		// the menu: 答案解析 hides the analysis, 移除错题 takes the question out of the wrong book once
		menu(q, "答案解析");
		waitUntil(() -> !shows(q.fragments.get(0).getView(), "很遗憾，回答错误"));
		menu(q, "移除错题");
		waitForDialog("移除错题成功");
		assertNull(backend.find("incorrectnew", "qid", "7201"));
		// The menu is opened again to check that the removal item has gone. popup() reads the most
		// recently shown PopupWindow, so this checks the fresh popup.
		q.findViewById(R.id.btn_question_menu).performClick();
		assertFalse(texts(popup().getContentView()).contains("移除错题"));
	}

	private static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private void menu(QuestionActNew q, String item) throws Exception {
		q.findViewById(R.id.btn_question_menu).performClick();
		tapItem((AdapterView<?>) popup().getContentView().findViewById(R.id.home_list_view), item);
	}

	@Test
	public void answerSheetJumpsBackToTheChosenQuestionAndSubQuestion() throws Exception {
		MainAct main = signIn();
		QuestionActNew q = practiseUnit(main, "智能刷题", "第一章 资金时间价值");
		page(q, 0, "1000元存2年");
		QuestionSelectActNew sheet = openSheet(q);
		// Sheet cells show question numbers starting at 1, so "3" should land on pager item 2.
		tapItem((AdapterView<?>) sheet.findViewById(R.id.select_grid_view), "3");
		returnResult(q, sheet);
		assertEquals(2, q.viewPager.getCurrentItem());

		// a group question: the dialog of its parts picks the second one
		sheet = openSheet(q);
		tapItem((AdapterView<?>) sheet.findViewById(R.id.select_grid_view), "5");
		// Tapping group question 5 opens a dialog listing its parts. Its "2" selects sub-question
		// index 1 inside that question's own pager.
		tapItem((AdapterView<?>) ShadowDialog.getLatestDialog().findViewById(R.id.select_grid_view), "2");
		returnResult(q, sheet);
		assertEquals(4, q.viewPager.getCurrentItem());
		View group = page(q, 4, "某项目借款100万元");
		assertEquals(1, ((android.support.v4.view.ViewPager) group.findViewById(R.id.vp_subquestion_pager)).getCurrentItem());
	}

	private Intent sheetIntent;

	private QuestionSelectActNew openSheet(QuestionActNew q) {
		q.findViewById(R.id.title_select_question_btn).performClick();
		// The sheet is started for result. Its intent is kept so that receiveResult can be given
		// the same request and match it.
		sheetIntent = shadowOf(q).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(QuestionSelectActNew.class, sheetIntent).setup().get();
	}

	private void returnResult(QuestionActNew q, QuestionSelectActNew sheet) {
		assertTrue(sheet.isFinishing());
		// The sheet was built as a separate activity, so its recorded result is delivered to q by
		// hand. The main looper is then idled so that work queued by the result runs before the
		// pager position is asserted.
		shadowOf(q).receiveResult(sheetIntent, shadowOf(sheet).getResultCode(), shadowOf(sheet).getResultIntent());
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void mockExamHandInLetsTheUserScoreTheSubjectiveAnswerThenReportsTheScore() throws Exception {
		MainAct main = signIn();
		QuestionActNew q = practiseUnit(main, "模拟测试", "模拟测试卷一");
		final String paperid = q.testPaper.getPaperid();
		page(q, 0, "1000元存2年").findViewWithTag("71012").performClick();
		q.viewPager.setCurrentItem(3);
		View subject = page(q, 3, "名义利率");
		((EditText) subject.findViewById(R.id.txt_answer)).setText("有效利率大于名义利率");
		subject.findViewById(R.id.submitbut).performClick();
		// Two rows are expected: the objective answer 7101 and the subjective answer 7104.
		waitUntil(() -> backend.findAll("answersnew", "paperid", paperid).size() == 2);

		quit(q, "已经完成");
		ScoreSubjectActNew score = follow(q, ScoreSubjectActNew.class);
		assertEquals("有效利率大于名义利率", text(score, R.id.score_user_answer));
		// The maximum shown for the subjective question is 10.0. The three saves that follow try
		// 11, which is above it, then ".", which is not a number, and then 8, which is accepted.
		assertEquals("10.0", text(score, R.id.score));
		((EditText) score.findViewById(R.id.score_edit_text)).setText("11");
		score.findViewById(R.id.score_save).performClick();
		waitForDialog("输入的分值过大");
		((EditText) score.findViewById(R.id.score_edit_text)).setText(".");
		score.findViewById(R.id.score_save).performClick();
		waitForDialog("请输入评分");
		((EditText) score.findViewById(R.id.score_edit_text)).setText("8");
		score.findViewById(R.id.score_save).performClick();
		// Only the accepted score moves on to the report. The rejected attempts stay on the
		// scoring screen and show dialogs.
		ReportActNew report = follow(score, ReportActNew.class);
		waitForText(report, "答对1道 错误0道");
		assertEquals(8.0, savedAnswer("7104").get("score").getAsDouble(), 0);
		// the objective score (1 point) plus the self-given 8
		assertEquals("9", ReflectionHelpers.getField(report.findViewById(R.id.report_circle_progress_view), "centerText"));
	}

	@Test
	public void quittingMidwayKeepsThePaperWhichTheUnitOffersAgain() throws Exception {
		MainAct main = signIn();
		final QuestionActNew q = practiseUnit(main, "智能刷题", "第一章 资金时间价值");
		String paperid = q.testPaper.getPaperid();
		page(q, 0, "1000元存2年").findViewWithTag("71011").performClick();
		waitUntil(() -> !backend.findAll("answersnew", "qid", "7101").isEmpty());
		quit(q, "中途退出");
		waitUntil(() -> q.isFinishing());
		// Quitting midway keeps the paper stored rather than finishing it, with these state and
		// lastqid values.
		assertEquals("2", paper(paperid).get("state").getAsString());
		assertEquals(0, paper(paperid).get("lastqid").getAsInt());

		// This reuses the unit screen kept from practiseUnit. Tapping the same unit again offers
		// to import the kept paper, and confirming reopens the same paperid with the earlier
		// answer restored.
		tapItem((AdapterView<?>) units.get().findViewById(R.id.list_unit), "第一章 资金时间价值");
		waitForDialog("是否导入最近一次的学习记录？");
		tapDialog("确定");
		QuestionActNew again = follow(units.get(), QuestionActNew.class);
		assertEquals(paperid, again.testPaper.getPaperid());
		assertEquals("71011", again.testPaper.getQuestionList().get(0).getUseranswer());

		// study history lists it among the unfinished papers and opens it again
		StudyHistoryAct history = Robolectric.buildActivity(StudyHistoryAct.class).setup().get();
		// Fragment index 1 is taken to be the unfinished list, so this depends on the order in
		// which StudyHistoryAct adds its fragments.
		StudyHistoryFragment unfinished = (StudyHistoryFragment) history.getSupportFragmentManager().getFragments().get(1);
		unfinished.onRefresh(); // the list's pull to refresh
		tapItem((AdapterView<?>) unfinished.getView().findViewById(R.id.list), "第一章 资金时间价值");
		assertEquals(paperid, follow(history, QuestionActNew.class).testPaper.getPaperid());
	}

	@Test
	public void guessWrongPractisesTheQuestionsOftenAnsweredWrong() throws Exception {
		MainAct main = signIn();
		waitForText(main, "猜你会错");
		tapItem(main.homeFragment.gridView, "猜你会错");
		// This module has no unit screen: the grid starts the question screen directly, so
		// practiseUnit is not used.
		final QuestionActNew q = follow(main, QuestionActNew.class);
		assertEquals("30", q.learnType);
		assertEquals(1, q.testPaper.getQuestionList().size());
		page(q, 0, "投资回收期").findViewWithTag("72011").performClick();
		waitUntil(() -> !backend.findAll("answersnew", "paperid", q.testPaper.getPaperid()).isEmpty());
		ReportActNew report = handIn(q);
		waitForText(report, "答对1道 错误0道");
		// The stored paper of this practice type carries unitid -5.
		assertEquals("-5", paper(q.testPaper.getPaperid()).get("unitid").getAsString());
	}

	@Test
	public void theReportOpensTheAnalysisOfTheWrongOnesAllOrATappedQuestion() throws Exception {
		MainAct main = signIn();
		QuestionActNew q = practiseUnit(main, "智能刷题", "第一章 资金时间价值");
		page(q, 0, "1000元存2年").findViewWithTag("71012").performClick();
		q.viewPager.setCurrentItem(2);
		page(q, 2, "单利计息").findViewWithTag("71031").performClick();
		waitUntil(() -> !backend.findAll("answersnew", "qid", "7103").isEmpty());
		ReportActNew report = handIn(q);
		waitForText(report, "答对1道 错误1道");
		// Two questions are answered and one of them is right, so the report circle shows 50.0.
		assertEquals("50.0", ReflectionHelpers.getField(report.findViewById(R.id.report_circle_progress_view), "centerText"));

		report.findViewById(R.id.view_error_explain).performClick();
		QuestionActNew wrong = follow(report, QuestionActNew.class);
		assertEquals(QuestionActNew.StudyMode.EnumStudyMode_Analysis, wrong.studyMode);
		// The wrong-answer analysis holds only question 3, which was answered A where B was right.
		assertEquals(1, wrong.testPaper.getQuestionList().size());
		assertTrue(shows(page(wrong, 0, "单利计息"), "正确答案是：B，您的答案是：A，很遗憾，回答错误"));

		report.findViewById(R.id.view_all_explain).performClick();
		// The full analysis holds all five questions of the paper.
		assertEquals(5, follow(report, QuestionActNew.class).testPaper.getQuestionList().size());

		// Report grid cells are also numbered from 1, so "1" opens the analysis at pager item 0.
		tapItem((AdapterView<?>) report.findViewById(R.id.reportGridView), "1");
		QuestionActNew one = follow(report, QuestionActNew.class);
		assertEquals(0, one.viewPager.getCurrentItem());
		View analysis = page(one, 0, "1000元存2年");
		assertTrue(shows(analysis, "恭喜您，回答正确"));
		// the knowledge point's video
		analysis.findViewById(R.id.explain_knowledge_img).performClick();
		Intent video = shadowOf(one).getNextStartedActivity();
		assertEquals("http://api.video-host.example/media/kp8205-ld.mp4", video.getStringExtra("vid"));
		assertEquals("复利终值", video.getStringExtra("title"));
	}

	@Test
	public void theReportContinuesWithAnotherUnit() throws Exception {
		MainAct main = signIn();
		QuestionActNew q = practiseUnit(main, "智能刷题", "第一章 资金时间价值");
		page(q, 0, "1000元存2年");
		ReportActNew report = handIn(q);
		// When nothing is answered, the report counts 0 right and 0 wrong.
		waitForText(report, "答对0道 错误0道");
		tapItem((AdapterView<?>) report.findViewById(R.id.listView_activity_question_report), "第二章 经济效果评价");
		Intent next = shadowOf(report).getNextStartedActivity();
		// Choosing another unit on the report starts a new intent carrying that unit's id and
		// finishes the report.
		assertEquals(7002, next.getIntExtra("unitid", 0));
		assertTrue(report.isFinishing());
		// the unit screen (single task) gets the intent and starts that unit
		units.newIntent(next);
		QuestionActNew second = follow(units.get(), QuestionActNew.class);
		assertEquals("第二章 经济效果评价", second.testPaper.getUnitname());
	}

	@Test
	public void aRefusedAnswerMustBeRedoneAndTheMembershipCheckEndsPracticeWhenTheCourseExpires() throws Exception {
		MainAct main = signIn();
		final QuestionActNew q = practiseUnit(main, "智能刷题", "第一章 资金时间价值");
		View v = page(q, 0, "1000元存2年");
		// the paper was handed in meanwhile (another device): the answer is refused
		paper(q.testPaper.getPaperid()).addProperty("state", "1");
		v.findViewWithTag("71012").performClick();
		waitUntil(() -> ShadowToast.getLatestToast() != null && toast().contains("您第1题答案保存失败！请重做！"));
		// A refused answer is cleared from the question model, so the user must answer again.
		assertNull(q.testPaper.getQuestionList().get(0).getUseranswer());

		backend.find("mycourse", "courseid", "1101").addProperty("endtime", "2020-01-01");
		// With the course end time in the past, one minute of clock is enough for the membership
		// check to run and show the expiry dialog. Confirming it finishes the practice.
		advance(60000);
		waitForDialog("您的课程已过期，可申请重学");
		tapDialog("确定");
		assertTrue(q.isFinishing());
	}
}
